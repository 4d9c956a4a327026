package zalratro.os.server.rintf;

import zalratro.os.server.SessionContext;

/**
 * activate binds the object to a session before use. release frees its server-side data.
 */
public interface RemoteInterface {

	/**
	 * Активирует серверную функцию для пользователя.
	 *
	 * @param sessionContext SessionContext
	 */
	void activate(SessionContext sessionContext);
	
    /**
     * Возвращает контекст запроса
     * @return контекст
     */
    SessionContext getSessionContext();

	/**
	 * Освобождает данные на сервере
	 */
	void release();
}
