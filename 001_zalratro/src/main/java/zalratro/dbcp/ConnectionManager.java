package zalratro.dbcp;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Универсальный менеджер соединений
 */
public class ConnectionManager {

	//----- Таблица зарегистрированных фабрик соединений ---
	private final Hashtable<String, ConnectionFactory> map = new Hashtable<>();

	/**
	 * Зарегистрировать псевдоним
	 *
	 * @param alias псевдоним
	 * @param cf фабрика
	 */
	public void registerAlias(String alias, ConnectionFactory cf) {
		// Re-registering an alias first releases the factory it replaces, under the same lock.
		synchronized (this) {
			unregisterAlias(alias);
			map.put(alias, cf);
		}
	}

	/**
	 * Отменяет регистрацию псевдонима и закрывает пулл
	 *
	 * @param alias психевдоним
	 */
	public void unregisterAlias(String alias) {
		synchronized (this) {
			final ConnectionFactory removed = map.remove(alias);
			release(removed);
		}
	}

	/**
	 * Освобождает ресурс
	 *
	 * @param cf фабрика соединений
	 */
	private void release(ConnectionFactory cf) {
		if (cf instanceof Closeable) {
			((ConnectionPool) cf).close();
		}
	}

	/**
	 * Возвращает соединение по псевдониму
	 *
	 * @param alias псевдоним
	 * @return коннекция
	 * @throws <code>java.sql.SQLException</code>
	 */
	public PoolableConnection getConnection(String alias) throws SQLException {
		final ConnectionFactory cf = map.get(alias);
		if (cf == null) {
			throw new SQLException(String.format("Псевдоним БД \"%s\" не найден", alias));
		}
		final Connection x = map.get(alias).createConnection();
		// Connections already wrapped are returned as is; plain ones are wrapped, which also binds
		// them to the calling thread's current session.
		if (x instanceof PoolableConnection) {
			return (PoolableConnection) x;
		} else {
			return new PoolableConnection(x);
		}
	}

	/**
	 * Закрываем соединение, но сохраняем псевдонимы
	 */
	public void close() {
		// Factories are released but stay registered, so getConnection still finds their aliases.
		close(false);
	}

	/**
	 * Закрываем соединения, псевдонимы удаляем
	 */
	public void clear() {
		close(true);
	}

	/**
	 * Закрываем набор соединений
	 *
	 * @param clear признак удаления псевдонимов
	 */
	private void close(boolean clear) {
		synchronized (this) {
			for (ConnectionFactory factory : map.values()) {
				release(factory);
			}
			if (clear) {
				map.clear();
			}
		}
	}
}
