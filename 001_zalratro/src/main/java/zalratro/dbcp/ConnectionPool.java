package zalratro.dbcp;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Пул соединений
 *
 * Закрытое пользователем соединение возвращается в пул,
 * соединение, закрытое в обход пула, заменяется новым
 */
public class ConnectionPool implements ConnectionFactory, Closeable {
	private static final Logger logger = LoggerFactory.getLogger(ConnectionPool.class);
	private static final Executor executor = Executors.newCachedThreadPool();

	private final ConnectionFactory factory;
	// минимальное и максимальное число свободных соединений
	private final int min;
	private final int max;
	// свободные соединения
	private final LinkedList<Connection> free = new LinkedList<>();
	// кодировка clob и blob для выдаваемых соединений
	private String blobCharset;
	private boolean closed = false;

	/**
	 * Создание пула
	 *
	 * @param factory фабрика соединений
	 * @param min минимальное число свободных соединений
	 * @param max максимальное число свободных соединений
	 */
	public ConnectionPool(ConnectionFactory factory, int min, int max) {
		this.factory = factory;
		this.min = min;
		this.max = max;
	}

	/**
	 * Открывает соединения до минимального числа свободных
	 */
	private void fill() {
		try {
			for (int n = min - getPoolSize(); n > 0; n--) {
				release(factory.createConnection());
			}
		} catch (SQLException ex) {
			logger.warn("Не удалось открыть соединение", ex);
		}
	}

	/**
	 * Выдает свободное соединение из пула или открывает новое,
	 * в фоне пополняет пул до <code>min</code> свободных
	 *
	 * @return соединение, при закрытии возвращается в пул
	 * @throws <code>java.sql.SQLException</code>
	 */
	public PoolableConnection getConnection() throws SQLException {
		Connection c = null;
		synchronized (free) {
			while (c == null && !free.isEmpty()) {
				c = free.removeFirst();
				if (c.isClosed()) {
					c = null;
				}
			}
		}
		if (c == null) {
			c = factory.createConnection();
		}
		if (getPoolSize() < min) {
			executor.execute(this::fill);
		}
		PoolableConnection ret = new PoolableConnection(c) {
			@Override
			protected void release(Connection connection) throws SQLException {
				ConnectionPool.this.release(connection);
			}
		};
		ret.setBlobCharset(blobCharset);
		return ret;
	}

	@Override
	public Connection createConnection() throws SQLException {
		return getConnection();
	}

	/**
	 * Возвращает соединение в пул, лишнее или закрытое закрывает
	 */
	private void release(Connection c) throws SQLException {
		synchronized (free) {
			if (!closed && free.size() < max && !c.isClosed()) {
				free.add(c);
				return;
			}
		}
		c.close();
	}

	/**
	 * Закрывает свободные соединения, выданные закроются при возврате
	 */
	@Override
	public void close() {
		synchronized (free) {
			closed = true;
			for (Connection c : free) {
				try {
					c.close();
				} catch (SQLException ex) {
					logger.warn("close failed", ex);
				}
			}
			free.clear();
		}
	}

	/**
	 * Число свободных соединений в пуле
	 */
	public int getPoolSize() {
		synchronized (free) {
			return free.size();
		}
	}

	public void setBlobCharset(String blobCharset) {
		this.blobCharset = blobCharset;
	}

	public String displayInfo() {
		return "ConnectionPool (" + getClass().getName() + ")\r\n" +
				"Min: " + min + "\r\n" +
				"Max: " + max + "\r\n" +
				"Free: " + getPoolSize() + "\r\n" +
				factory;
	}
}
