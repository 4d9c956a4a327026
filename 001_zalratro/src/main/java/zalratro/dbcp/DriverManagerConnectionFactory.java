package zalratro.dbcp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Создание соединения по паспорту через
 * стандартную фабрику <code>DriverManager</code>
 *
 */
public class DriverManagerConnectionFactory implements ConnectionFactory {

	//---- Поля класса ---
    private final String driver;
	private final String url;
	private final Properties properties;

	/**
	 * Конструктор класс соединения
	 *
	 * @param driver драйвер
	 * @param url URL
	 * @param properties настройки
	 * @throws ClassNotFoundException
	 * @see <code>DriverManager</code>#getConnection(String, Properties)
	 */
	public DriverManagerConnectionFactory(final String driver, final String url, final Properties properties)
			throws ClassNotFoundException {
		this.driver = driver;
		this.url = url;
		this.properties = properties;
		// Loading the driver class here makes a bad driver name fail at construction, not at the
		// first connection.
		Class.forName(this.driver);
	}

	/**
	 * Создаем соединение по параметрам фабрики (url+properties)
	 *
	 * @return коннекция
	 * @throws <code>java.sql.SQLException</code>
	 */
	@Override
	public Connection createConnection() throws SQLException {
		// A new physical connection is opened on every call; nothing is pooled here.
		return DriverManager.getConnection(url, properties);
	}

	/**
	 * Возвращает описание фабрики
	 *
	 * @return описание фабрики
	 */
	@Override
	public String toString() {
		// Lines end in CRLF; the properties are printed through their own toString.
		return "DriverManagerConnectionFactory (" + getClass().getName() + ")\r\n" +
				"Driver: " + driver + "\r\n" +
				"Url: " + url + "\r\n" +
				"Properties: " + properties + "\r\n";
	}

}
