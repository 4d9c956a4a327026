package zalratro.dbcp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Фабрика соединений с базами данных
 * Как правило соединения используют драйвер и используют
 * строку подключения и параметры, создание через <code>DriverManager</code>
 */
public interface ConnectionFactory {
	/**
	 * Each call hands the caller a connection that the caller must close.
	 */
	Connection createConnection() throws SQLException;
}
