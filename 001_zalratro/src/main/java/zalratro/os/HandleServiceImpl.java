/*
 * Keeps one Engine per session id. It creates the engine from the computing units when a new
 * session's request is first checked, and routes later requests of that session to it. All engines
 * share one cached thread pool and one ServerContext that points back here. waitService and close
 * are empty, so the dispatch loop never blocks on them.
 */
package zalratro.os;

import zalratro.http.HttpSessionImpl;

import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HandleServiceImpl implements HandleService {
	private final static Logger logger = LoggerFactory
			.getLogger(HandleServiceImpl.class);
	private Hashtable<String, Engine> handlerList = new Hashtable<String, Engine>();
	private final ComputingUnits units = new ComputingUnits();
	private Hashtable<String, HttpSession> httpsessions;
	private Executor executor = Executors.newCachedThreadPool();
	private final ServerContext serverContext; 

	public HandleServiceImpl(Hashtable<String, HttpSession> aSessionlist) {
		try {
			// Exporting the remote context can throw RemoteException, which is rethrown unchecked.
			serverContext = new ServerContextImpl(this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		httpsessions = aSessionlist;
	}

	public void init(Node options) throws Exception {
		// Only the first C-UNITS element under options configures the units.
		units.init((Element)((Element)options).getElementsByTagName("C-UNITS").item(0));
	}

	public void close() {
	}

	public void waitService() throws Exception {
	}

	/**
	 * Has a side effect: a new session's engine is created and registered, and the request is
	 * accepted. A known session is accepted only while its engine is still registered, so after
	 * invalidateSession its requests are rejected.
	 */
	public boolean isHandle(QueueRequest req) throws Exception {
		HttpSessionImpl ses = req.getSession();
		if (ses.isNew()) {
			newEngine(ses);
			logger
					.debug("HandleServiceImpl: new engine for new session running(id = "
							+ ses.getId() + ")");
			return true;
		} else {
			logger.debug("HandleServiceImpl: find engine for session(id = "
					+ ses.getId() + ")");
			Object obj = findEngine(ses.getId());
			if (obj == null) {
				logger
						.info("HandleServiceImpl: engine not found for session(id = "
								+ ses.getId() + ")");
			}
			return obj != null;
		}
	}

	public void handle(QueueRequest req) throws Exception {
		// Assumes isHandle accepted this request first, so an engine exists for its session.
		Engine service = findEngine(req.getSession().getId());
		service.setRequest(req);
	}

	public void noRequest() {
		logger.info("Query skip!");
	}

	/**
	 * The engine is unmapped before it is interrupted, so a request checked meanwhile is already
	 * rejected. The HTTP session is invalidated only if still listed. Returns false when no engine
	 * exists for the id.
	 */
	public boolean invalidateSession(String session_id) throws Exception {
		Engine service = findEngine(session_id);
		if (service != null) {
			service.getServer().releaseSession();
			handlerList.remove(session_id);
			service.interrupt();
			service.notifyReleaseUnit();
			HttpSession s = httpsessions.get(session_id);
			if (s != null)
				s.invalidate();
			return true;
		}
		return false;
	}

	public Hashtable<String, Engine> getServices() {
		return handlerList;
	}

	public Hashtable<String, HttpSession> getHttpSessions() {
		return httpsessions;
	}

	public HttpSessionImpl getHttpSession(String id) {
		return (HttpSessionImpl) httpsessions.get(id);
	}

	public ComputingUnits getComputingUnits() {
		return units;
	}

	private void newEngine(HttpSessionImpl session) throws Exception {
		Engine service = units.newComputingUnit(session, this);
		service.setExecutor(executor);
		handlerList.put(session.getId(), service);
		Server server = service.getServer();
		// Each engine's server is bound to its session id and to the shared context.
		server.initSession(session.getId());
		server.setServerContext(serverContext);
	}

	private Engine findEngine(String aId) {
		return handlerList.get(aId);
	}
}
