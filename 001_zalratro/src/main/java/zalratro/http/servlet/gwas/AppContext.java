package zalratro.http.servlet.gwas;

import zalratro.http.HttpSessionImpl;

/**
 * Контекст веб приложения для связи с основной частью.
 * Содержит методы для работы с активной сессией.
 */
public interface AppContext {
	
	/**
	 * Получить активную сессию по ее идентификатору
	 * @param sessionId идентификатор сессии
	 * @param create false=не создавать если нет сессии
	 * @return сессия или null если нет
	 */
	public HttpSessionImpl getSession(String sessionId, boolean create);
	
	/**
	 * Удалить сессию
	 * @param sessionId идентификатор сессии
	 */
	public void removeSession(String sessionId);
	
}
