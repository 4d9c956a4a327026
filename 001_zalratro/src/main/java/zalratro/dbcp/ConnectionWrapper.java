package zalratro.dbcp;

import java.sql.Connection;

/**
 * Обертка соединения
 *
 */
public class ConnectionWrapper extends zalratro.db.ConnectionWrapper {

	/**
	 * Создание обертки
	 *
	 * @param c коннекция
	 */
	public ConnectionWrapper(Connection c) {
		// Adds nothing to the parent wrapper; it only gives it a name in this package.
		super(c);
	}
}
