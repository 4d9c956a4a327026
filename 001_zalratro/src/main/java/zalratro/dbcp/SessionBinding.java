/*
 * Keeps track of which JDBC connections belong to which user session so they can all be torn down
 * together. Each thread carries a current session id. A PoolableConnection built on that thread
 * picks the id up through bind and registers its underlying connection under it. abortConnections
 * later removes that session's list and ends every connection in it.
 */
package zalratro.dbcp;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Проброс соединений в локальных атрибутах потока
 *
 * Преимущества вспомогательности класса
 * он просто ничего не делает , когда ему не говорят
 *
 */
public class SessionBinding {
	private static final Logger logger = LoggerFactory.getLogger(SessionBinding.class);
	/**
	 * Maps a session id to its connections; the map is synchronized, but each list inside it is a
	 * plain ArrayList.
	 */
	private static final Map<String, List<Connection>> workc =
			Collections.synchronizedMap(new HashMap<String, List<Connection>>());

	// Текущая сессия пользователя
	private static final ThreadLocal<String> curSessionId = new ThreadLocal<>();

	/**
	 * On a thread with no current session this passes null, and a null id leaves the connection
	 * unregistered.
	 */
	public static void bind(PoolableConnection connection) {
		connection.setSessionId(SessionBinding.curSessionId.get());
	}

	public static void setCurrentSessionId(String sessionId) {
		curSessionId.set(sessionId);
	}

	public static String getCurrentSessionId() {
		return curSessionId.get();
	}

	private static List<Connection> getConnectionList(String sessionId) {

		List<Connection> connections = workc.get(sessionId);

		// The list is created lazily, so an unbind for an unknown session also leaves an empty
		// list behind.
		if (connections == null) {
			connections = new ArrayList();
			workc.put(sessionId, connections);
		}

		return connections;
	}

	public static void bind(String sessionId, Connection connection) {

		if (sessionId != null) {
			List<Connection> connections = getConnectionList(sessionId);
			if (connections != null && !connections.contains(connection)) {
				connections.add(connection);
			}
		}
	}

	public static void unbind(String sessionId, Connection connection)  {
		if (sessionId != null) {
			List<Connection> connections = getConnectionList(sessionId);
			if (connections != null) {
				connections.remove(connection);
			}
		} else {
			// With no session id, the connection is removed from every session's list.
			for (List<Connection> connections: workc.values()) {
				connections.remove(connection);
			}
		}
	}

	public static void abortConnections(String sessionId) {

		List<Connection> connections = workc.remove(sessionId);

		if (connections != null) {

			for (Connection c: connections) {
				try {
					// Oracle connections are aborted rather than closed; others are rolled back
					// first when not in auto-commit, and a failure on one is logged while the loop
					// goes on.
					if (c instanceof OracleConnection) {
						logger.info(String.format("Abort Oracle connection= %s", c));
						((OracleConnection) c).abort();
					} else {
						if (!c.isClosed()) {
							logger.info(String.format("Close connection= %s", c));
							if (!c.getAutoCommit()) {
								c.rollback();
							}
							c.close();
						}
					}
				} catch (Exception ex) {
					logger.info("close failed", ex);
				}
			}

			connections.clear();
		}
	}
}
