/*
 * Contract the dispatch loop uses to route queued requests to per-session engines: isHandle
 * decides whether a request can be taken, handle delivers it, and invalidateSession tears a
 * session down. It also exposes the engine, HTTP session and computing-unit registries.
 */
package zalratro.os;

import zalratro.http.HttpSessionImpl;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

public interface HandleService {

    public void init(Node options) throws Exception;

    public void close();

    public void waitService() throws Exception;

    public boolean isHandle(QueueRequest req) throws Exception;

    public void handle(QueueRequest req) throws Exception;

    public boolean invalidateSession(String session_id) throws Exception;

    public void noRequest();

    Hashtable<String,Engine> getServices();

    Hashtable<String,HttpSession> getHttpSessions();

    HttpSessionImpl getHttpSession(String id);

    ComputingUnits getComputingUnits();
}
