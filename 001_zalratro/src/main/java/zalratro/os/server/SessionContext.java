/*
 * Per-session state: the attribute store is extended with a table of RemoteRef objects keyed by
 * handle, a lazily created temp directory named after the session id, and session flags. Lookup
 * helpers scan that table by type, and temp files get unique names from a counter. release tears
 * it all down in order: attributes are closed and cleared, the temp directory is deleted, each
 * referenced object is closed and dropped, and then SessionBinding aborts the session's
 * connections.
 */
package zalratro.os.server;

import zalratro.dbcp.SessionBinding;
import zalratro.os.Engine;
import zalratro.os.server.rintf.Connect;
import zalratro.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Временные файлы сессии размещаются в папке с именем sessionId
 * внутри каталога Utils.getTempDir()
 *
 */

public class SessionContext extends ContextImpl {
	private final static Logger logger = LoggerFactory.getLogger(SessionContext.class);

	private final ServerImpl server;
	private final String sessionId;
	/**
	 * Keyed by RemoteRef.getHandle(), which is the object's hashCode. A second object with the
	 * same hash code replaces the earlier entry.
	 */
	private final Hashtable<Integer, RemoteRef> objRefs = new Hashtable<Integer, RemoteRef>();
	private Hashtable<String, Engine> servicesList = null;

	private File tmpDir = null;
	
	private String deviceId = null;
	private boolean stringUni = false;
	
	protected SessionContext(ServerImpl server, String sessionId) {
		this.server = server;
		this.sessionId = sessionId;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public Connect getConnect() {
		// Returns the first Connect the loop meets. Hashtable order is not defined, so when there
		// are several, which one is returned is not fixed.
		for(RemoteRef t : objRefs.values()){
			Object x = t.getImpl();
			if(x!=null && x instanceof Connect ){
				return (Connect)x;
			}
		}
		return null;
	}
	
	public <T> List<T> getObjects(Class<T> clazz) {
		List<T> ret = new ArrayList<T>();
		for(RemoteRef t : listRefs(clazz)){
			ret.add( (T)t.getImpl() );
		}
		return ret;
	}
	
	public List<RemoteRef> listRefs(Class<?> clazz) {
		List<RemoteRef> ret = new ArrayList<RemoteRef>();
		List<RemoteRef> curr = new ArrayList<RemoteRef>();
		// The loop works on a snapshot, so it does not iterate the live table while refs are saved
		// or removed.
		curr.addAll( objRefs.values() );
		for(RemoteRef t : curr){
			Object x = t.getImpl();
			if(x!=null && clazz.isAssignableFrom(x.getClass()) ){
				ret.add(t);
			}
		}
		return ret;
	}
	
	/**
	 * возвращает идентификатор сессии
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * возвращает сервер, которому принадлежит сессия
	 */
	public ServerImpl getServer() {
		return server;
	}

	/**
	 * возвращает True - разрешена компрессия передаваемых данных
	 */
	public boolean isPackAllow() {
		return server.isPackAllow();
	}

	/**
	 * возвращает время ожидания бездействия между двумя вызовами сервисов
	 */
	public int getInactiveTimeout() {
		return server.getInactiveTimeout();
	}

	public void setStringUni(boolean stringUni) {
		this.stringUni = stringUni;
	}
	
	public boolean isStringUni() {
		return stringUni;
	}
	
	/**
	 * сохранение удаленной ссылки
	 * @param ref - удаленная ссылка
	 */
	public void saveRef(RemoteRef ref) {
		objRefs.put(ref.getHandle(), ref);
	}

	public RemoteRef loadRef(int handle) throws Exception {
		return objRefs.get(handle);
	}

	/**
	 * выгрузка ссылки
	 * @param obj - объект, на который указывает ссылка
	 */
	public RemoteRef removeRef(Object obj) {
		// The handle is rebuilt from obj.hashCode(). It matches only if that hash code has not
		// changed since saveRef.
		return objRefs.remove( RemoteRef.makeHandle(obj) );
	}

	/**
	 * выгрузка ссылки
	 * @param ref - идентификатор удаленного объекта
	 */
	public void removeRef(int ref) {
		objRefs.remove(ref);
	}
	
	/**
	 * Удаление ссылки из таблицы пар
	 * @param ref - удаленная ссылка
	 */
	public void removeRef(RemoteRef ref) {
		objRefs.remove( ref.getHandle() );
	}

	/**
	 * установка таблицы сервисов
	 * @param servicesList - таблица сервисов
	 */
	public void setServicesList(Hashtable<String, Engine> servicesList) {
		this.servicesList = servicesList;
	}

	/**
	 * Получение списка сервисов
	 * @return перечисление сервисов или null, если таблица не установлена
	 */
	public Enumeration<Engine> getServicesList() {
		return (servicesList != null) ? servicesList.elements() : null;
	}
	
	public File getTempFile(String name) {
		return new File(tmpDir(), name);
	}
	
	private volatile long fileIndex = 0;
	
	public File createTempFile() throws IOException {
		return createTempFile("");
	}
	
	public File createTempFile(String suffix) throws IOException {
		return createTempFile("z", suffix);
	}

	public File createTempFile(String prefix, String suffix) throws IOException {
		File f;
		do {
			// The counter is written in base 35; for example, index 36 becomes "11", so the
			// default name is "z11" plus the suffix. The loop keeps incrementing until
			// createNewFile succeeds on a name that is not yet taken.
			String s = Long.toString( ++fileIndex, 35);
			f = new File( tmpDir(), String.format("%s%s%s", prefix, s, suffix) );
		} while(!f.createNewFile());
		return f;
	}
	
	public File getTempFolder() {
		return tmpDir();
	}
	
	private File tmpDir() {
		// The directory is made only on first use, so a session that never asks for temp files
		// leaves nothing on disk.
		if( tmpDir == null ) {
			createTmpDir();
		}
		return tmpDir;
	}

	private void createTmpDir() {
		tmpDir = new File( Utils.getTempDir(), sessionId );
		if(!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
	}
	
	public void release() {
		clearAttributes();
		releaseTmpDir();
		clearRemoteRefObjects();
		
		SessionBinding.abortConnections( sessionId );
	}

	private void releaseObject(RemoteRef ref) {
		Object instance = ref.getImpl();
		logger.info( String.format("Dispose instance for class=[%s]", instance.getClass().getName()) );
		
		if( instance instanceof Closeable ) {
			try {
				((Closeable)instance).close();
			} catch (IOException e) {
				logger.error("Close error", e);
			}
		}
		// Removes the entry by its stored handle instead of recomputing the hash code.
		removeRef( ref.getHandle() );
	}
	
	public void releaseObject(int handle) throws Exception {
		RemoteRef ref = loadRef(handle);
		if(ref == null) {
			throw new Exception("Объект не найден.");
		}
		else {
			releaseObject(ref);
		}
	}

	private void clearRemoteRefObjects() {
		List<RemoteRef> items = new ArrayList<RemoteRef>();
		// A copy is needed because releaseObject removes each entry from objRefs during the loop.
		// The final clear drops anything left.
		items.addAll(objRefs.values());
		for(RemoteRef item : items) {
			releaseObject(item);
		}
		items.clear();
		objRefs.clear();
	}
	
	private void releaseTmpDir() {
		if( tmpDir != null && tmpDir.exists() ) {
			Utils.deleteDirectory( tmpDir );
		}
	}
}
