package zalratro.dbcp;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class ConnectionPoolTest {

	@Test
	void reusesReleasedAndReplacesClosed() throws Exception {
		ConnectionPool pool = new ConnectionPool(
				() -> DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", ""), 0, 2);
		PoolableConnection a = pool.getConnection();
		Connection first = a.getDelegateConnection();
		a.close();
		PoolableConnection b = pool.getConnection();
		assertSame(first, b.getDelegateConnection());
		b.close();
		first.close(); // закрыто в обход пула
		PoolableConnection c = pool.getConnection();
		assertNotSame(first, c.getDelegateConnection());
		assertTrue(c.isValid(1));
		c.close();
		pool.close();
	}
}
