package zalratro.dbcp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Пулируемое соединение
 *
 * Позволяет привязывать соединения к сессии
 *
 * При закрытии не происходит высвобождения
 * ресурса коннекцию а происходит его возврат
 * в пулл
 *
 */
public class PoolableConnection extends zalratro.db.ConnectionWrapper {

    // Идентичность соединения (null если не привязано)
    private String sessionId;

	/**
	 * Создание обертки
	 *
	 * @param connection коннекция
	 * @throws <code>java.sql.SQLException</code>
	 */
	public PoolableConnection(Connection connection) throws SQLException {
		super(connection);
		// The wrapper joins the session current on the calling thread; with no session set nothing
		// is bound.
		SessionBinding.bind(this);
	}

	/**
	 * Привязывает коннекцию к сессии
	 *
	 * @param sessionId идентификатор сессии
	 */
	public void setSessionId(String sessionId) {
		// The delegate is unbound from its old session first, so it is listed under at most one
		// session.
		if (this.sessionId != null) {
            SessionBinding.unbind(this.sessionId, connection);
		}
		this.sessionId = sessionId;
		// The delegate, not this wrapper, is registered, so abortConnections acts on the raw
		// connection.
		SessionBinding.bind(sessionId, connection);
	}

	/**
	 * Возвращаем идентификатор сессии
	 *
	 * @return идентификатор сесии
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Возвращаем сохраненную коннекцию
	 *
	 * @return сохраненная коннекция
	 */
	public Connection getDelegateConnection() {
		return this.connection;
	}

	/**
	 * Действительно закрыть (не возвращая в пул)
	 *
	 * @throws <code>java.sql.SQLException</code>
	 */
	public void reallyClose() throws SQLException {
		if (sessionId != null) {
			SessionBinding.unbind(sessionId, connection);
		}
		connection.close();
		// With the delegate null, a later close() returns at once and isClosed() reports true.
		connection = null;
	}

	/**
	 * Закрывает коннекцию (возвращает в пулл)
	 *
	 * @see <code>Connection</code>#close
	 * @throws <code>java.sql.SQLException</code>
	 */
	@Override
	public void close() throws SQLException {
		// уже закрыто
		if (this.connection == null) {
			return;
		}
		if (sessionId != null) {
			SessionBinding.unbind(sessionId, connection);
		}
		// Subclasses can override release to return the delegate to a pool; the default closes it.
		release(this.connection);
		this.connection = null;
	}

	/**
	 * Освобождает коннекцию (по умолчанию закрывает)
	 * @param connection коннекция
	 * @throws <code>java.sql.SQLException</code>
	 */
	protected void release(Connection connection) throws SQLException {
		connection.close();
	}

	/**
	 * Проверка закрытости соединения
	 * @see <code>Connection</code>#isClosed()
	 *
	 * @return признак закрытия
	 * @throws <code>java.sql.SQLException</code>
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return this.connection == null || this.connection.isClosed();
	}

	/**
	 * Закрываем соединение при сборке мусора
	 *
	 * @exception Throwable ошибка
	 */
	@Override
	protected void finalize() throws Throwable {
		// Does nothing if the connection was already closed or released.
		close();
	}
}
