package ServiceClass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class PasswordHashTest {

	/** Один экземпляр на сервер (как в ConnectionManagerImpl): одновременные входы проверяются верно */
	@Test
	void sharedInstanceChecksConcurrentLogins() throws Exception {
		PasswordHash hash = new PasswordHash(16, 128);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<Integer>> failed = new ArrayList<>();
			for (int t = 0; t < 8; t++) {
				String password = "пароль" + t;
				String stored = hash.hashPassword(password);
				failed.add(pool.submit(() -> {
					int n = 0;
					for (int i = 0; i < 2000; i++)
						if (!hash.checkPassword(password, stored)) n++;
					return n;
				}));
			}
			for (Future<Integer> f : failed)
				assertEquals(0, f.get());
		} finally {
			pool.shutdown();
		}
	}
}
