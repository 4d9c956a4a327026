package zalratro.http.servlet.gwas;

import zalratro.http.HttpRequest;
import zalratro.http.HttpSessionImpl;
import zalratro.http.servlet.HttpServletRequestImpl;
import zalratro.http.servlet.ServletContextImpl;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * Контекст веб приложения
 */
public class AppContextImpl extends ServletContextImpl implements AppContext {
	
	/** Список активных сессий */
	private final Hashtable<String, HttpSessionImpl> sessions = new Hashtable<String, HttpSessionImpl>();
	
	/**
	 * Конструктор
	 * @param docbase корень виртуальной папки
	 */
	public AppContextImpl(File docbase) {
		super(docbase);
	}
	
	/**
	 * Получить активную сессию по ее идентификатору
	 * @param sessionId идентификатор сессии
	 * @param create false=не создавать если нет сессии
	 * @return сессия или null если нет
	 */
	@Override
	public HttpSessionImpl getSession(String sessionId, boolean create) {
		// Sessions are keyed by the given id. With create=true, an unknown id gets a new session
		// registered under that same id.
		HttpSessionImpl session = sessions.get(sessionId);
		if (session == null && create) {
			// When the session calls dropSession, it is removed from this context's table.
			session = new HttpSessionImpl(sessionId) {
				@Override
				protected void dropSession(String id) {
					AppContextImpl.this.removeSession(id);
				}
			};
			sessions.put(sessionId, session);
		}
		return session;
	}

	/**
	 * Удалить сессию
	 * @param sessionId идентификатор сессии
	 */
	@Override
	public void removeSession(String sessionId) {
		sessions.remove(sessionId);
	}
	
	/**
	 * Получить сервлет запрос
	 * @param req запрос HTTP
	 * @param sessionId идентификатор сессии
	 * @return запрос сервлета
	 */
	public HttpServletRequestImpl createServletRequest(HttpRequest req, final String sessionId) throws Exception {
		// The session id is fixed when the request is created. Every getSession call goes through
		// the context, so all requests with one id share one session.
		return new HttpServletRequestImpl(req) {
			@Override
			public HttpSession getSession(boolean create) {
				return AppContextImpl.this.getSession(sessionId, create);
			}
		};
	} 
	
}
