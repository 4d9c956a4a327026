package pooledConnection;

import java.sql.Connection;

import zalratro.db.ConnectionWrapper;

/**
 * Соединение с БД для ресурсов веб-приложений
 * (обертка соединения из пула, закрытие возвращает его в пул)
 */
public class DBConnect extends ConnectionWrapper {

	public DBConnect(Connection connection) {
		super(connection);
	}
}
