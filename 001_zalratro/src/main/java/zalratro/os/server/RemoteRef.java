package zalratro.os.server;

import zalratro.os.server.rintf.RemoteInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ссылка на объект сессии, по идентификатору которой можно
 * обращаться к экземпляру. При создании сохраняется в контексте сессии объекта.
 */

public class RemoteRef {
	private final static Logger logger = LoggerFactory.getLogger(RemoteRef.class);
	
	private int handle;
	private Object impl;
	
	public RemoteRef(Object implobj) {
		impl = implobj;
		// The handle is the object's hashCode. Distinct objects with equal hash codes share a
		// handle, and the later saveRef replaces the earlier reference.
		handle = makeHandle(implobj);
		
		// The object must implement RemoteInterface, otherwise ClassCastException is thrown.
		// Creating a reference registers it with the session.
		SessionContext context = ((RemoteInterface)implobj).getSessionContext();
        context.saveRef(this);
	}

	/**
	 * возвращает идентификатор, по которому в дальнейшем можно обращаться к экземпляру 
	 * @return handle
	 */
	public int getHandle() {
		return handle;
	}

	/**
	 * возвращает объект, который находится в сессии
	 * @return объект
	 */
	public Object getImpl() {
		return impl;
	}
	
	/**
	 * Возвращает  идентификатор, по которому можно обращаться к экземпляру
	 * @param implobj - object
	 * @return int - идентификатор
	 */
	static int makeHandle(Object implobj) {
		return implobj.hashCode();
	}
	
	@Override
	public String toString() {
		return impl.getClass().getSimpleName() + " [" + handle + "]";
	}

	/**
	 * Вывод информационной строки об уничтожении объекта.
	 */
	@Override  
	public void finalize() {
		logger.debug("Object reference destroyed [ref="+toString()+"]");  
	}
}
