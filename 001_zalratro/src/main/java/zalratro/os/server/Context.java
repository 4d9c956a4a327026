package zalratro.os.server;

/**
 * Хранилище атрибутов, где каждому ключу соответствует значение атрибута
 */
public interface Context {
	/**
	 * По значению ключа устанавливается атрибут контекста, если нужно
	 * установить несколько атрибутов в контексте, то используется методика
	 * составных ключей
	 * @param key - ключ
	 * @param value - значение
	 */
	void setAttribute(Object key, Object value);

	/**
	 * Возвращает значение атрибута по ключу
	 * @param key - ключ
	 * @return value - значение
	 */
	Object getAttribute(Object key);

	/**
	 * Удаляет из хешированной таблицы по указанному ключу значение
	 * @param key - ключ
	 */
	void removeAttribute(Object key);

	/**
	 * Отсоединяет данный ключ от значения
	 * @param key - ключ
	 */
	void detachAttribute(Object key);
	
	/**
	 * Очищает хранилище атрибутов
	 */
	void clearAttributes();
}
