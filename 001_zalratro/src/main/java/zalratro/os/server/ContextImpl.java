package zalratro.os.server;

import java.io.Closeable;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextImpl implements Context {
	private static final Logger logger = LoggerFactory.getLogger(ContextImpl.class);
	
	/**
	 * This is a Hashtable, so a null key or value makes put throw NullPointerException.
	 */
	private final Hashtable<Object, Object> attrs = new Hashtable<Object, Object>();

	/**
	 * Устанавливает значение ключа
	 * @param key - ключ
	 * @param value - значение поля
	 */
	@Override
	public void setAttribute(Object key, Object value) {
		attrs.put(key, value);
	}

	/**
	 * Возвращает значение ключа
	 * @param key - ключ
	 */
	@Override
	public Object getAttribute(Object key) {
		return attrs.get(key);
	}

	/**
	 * Удаляет значение по ключу и закрывает его, если оно Closeable
	 * @param key - ключ
	 */
	@Override
	public void removeAttribute(Object key) {
		// Closeable values are closed on removal. Use detachAttribute to keep a value open.
		Object value = attrs.remove(key);
		if( value instanceof Closeable ) {
			try {
				((Closeable)value).close();
			}
			catch(Exception e) {
				logger.debug( String.format("ContextImpl.removeAttribute: exception [%s]", e.getMessage()) );
			}
		}
	}

	/**
	 * Удаляет значение по ключу без закрытия
	 * @param key - ключ
	 */
	@Override
	public void detachAttribute(Object key) {
		attrs.remove(key);
	}

	/**
	 * Закрывает Closeable-значения и очищает всю хешированную таблицу
	 */
	@Override
	public void clearAttributes() {
		// Every Closeable is closed before the table is emptied. A failed close is logged at debug
		// level only and does not stop the others.
		for(Object item : attrs.values()){
			if( item instanceof Closeable ) {
				try{
					((Closeable)item).close();
				}
				catch(Exception e) {
					logger.debug( String.format("ContextImpl.clearAttributes: exception [%s]", e.getMessage()) );
				}
			}
		}
		attrs.clear();
	}
	
}
