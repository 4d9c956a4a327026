package zalratro.http;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Сессия HTTP. Новая, пока к ней был не более чем один запрос (см. access()).
 */
public class HttpSessionImpl implements HttpSession {

	private final String id;
	/** Адрес клиента */
	private final InetAddress addr;
	private final long creationTime = System.currentTimeMillis();
	private long lastAccessedTime = creationTime;
	/** Число запросов к сессии */
	private int accessCount = 0;
	/** Время жизни без запросов (сек), < 0 - бессрочно */
	private int maxInactiveInterval = -1;
	private boolean invalid = false;
	private final Hashtable<String, Object> attrs = new Hashtable<String, Object>();

	public HttpSessionImpl(String id) {
		this(id, null);
	}

	public HttpSessionImpl(String id, InetAddress addr) {
		this.id = id;
		this.addr = addr;
	}

	/** Адрес клиента, открывшего сессию */
	public InetAddress getAddr() {
		return addr;
	}

	/** Отметить запрос к сессии */
	public void access() {
		lastAccessedTime = System.currentTimeMillis();
		accessCount++;
	}

	/** Время жизни без запросов истекло, сессию следует закрыть */
	public boolean isInvalidate() {
		return maxInactiveInterval >= 0 && System.currentTimeMillis() - lastAccessedTime > maxInactiveInterval * 1000L;
	}

	/** Вызывается при закрытии сессии (для удаления из списка сессий) */
	protected void dropSession(String id) {
	}

	@Override
	public void invalidate() {
		if (!invalid) {
			invalid = true;
			attrs.clear();
			dropSession(id);
		}
	}

	@Override
	public boolean isNew() {
		return accessCount <= 1;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		maxInactiveInterval = interval;
	}

	@Override
	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	@Override
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@Override
	public Object getAttribute(String name) {
		return attrs.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return attrs.keys();
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (value == null)
			attrs.remove(name);
		else
			attrs.put(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		attrs.remove(name);
	}

	@Override
	public Object getValue(String name) {
		return getAttribute(name);
	}

	@Override
	public String[] getValueNames() {
		return attrs.keySet().toArray(new String[0]);
	}

	@Override
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	@Override
	public void removeValue(String name) {
		removeAttribute(name);
	}
}
