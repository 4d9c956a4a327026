/*
 * Remote interface of a per-session server. The handle service calls initSession and
 * setServerContext when an engine is created, and releaseSession when the session is invalidated.
 * entryPoint serves requests through a RequestContext.
 */
package zalratro.os;

import java.io.Serializable;
import java.rmi.Remote;

import org.w3c.dom.Node;

public interface Server extends Remote {

    /**
     * Serializable so that getConnectList can return it across RMI.
     */
    public static class ConnectInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public ConnectInfo(int handle, String alias, String userName) {
			this.handle = handle;
			this.alias = alias;
			this.userName = userName;
		}
		public final int handle;
		public final String alias;
		public final String userName;
    }
    
    void init(Node options)
            throws Exception;

    void initSession(String sessionId)
            throws Exception;

    void releaseSession()
            throws Exception;

    void releaseObject(int handle) throws Exception;

    void entryPoint(RequestContext context)
            throws Exception;

    public static final int OUT_BUFSIZE = 4096;

    void reloadUserPriv(String alias, int handle) throws Exception;
    ConnectInfo[] getConnectList(String userName) throws Exception;
    String getUserName() throws Exception;
    String getRequestSql() throws Exception;
    Integer getRequestTime() throws Exception;
    void setServerContext(ServerContext sc) throws Exception;
}
