package zalratro.dbcp;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Создание соединения через <code>DataSource</code> (например, из JNDI)
 */
public class DataSourceConnectionFactory implements ConnectionFactory {

	private final DataSource dataSource;

	public DataSourceConnectionFactory(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Connection createConnection() throws SQLException {
		return dataSource.getConnection();
	}
}
