package zalratro.os;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Сервер GeliOS, запущенный в процессе тестов на свободном порту, с базой gelios_test,
 * в которую загружена схема Capital. Один на JVM: GeliOSFace хранит состояние в статических полях.
 */
public final class TestServer {

	/** база тестов; -Dgelios.test.db задает другое имя */
	public static final String DB_NAME = System.getProperty("gelios.test.db", "gelios_test");
	public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/" + DB_NAME + "?stringtype=unspecified";
	private static int port;
	/** свободные порты заглушек тестов (SMTP, LDAP), подставленные в конфигурацию вместо ${port.ИМЯ} */
	public static final Map<String, Integer> PORTS = new HashMap<>();

	private TestServer() {
	}

	public static synchronized int port() throws Exception {
		if (port == 0) {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
					Statement st = c.createStatement()) {
				st.execute("DROP DATABASE IF EXISTS " + DB_NAME + " WITH (FORCE)");
				st.execute("CREATE DATABASE " + DB_NAME);
			}
			try (Connection c = db(); Statement st = c.createStatement()) {
				st.execute(resource("/sql/capital-postgresql.sql"));
			}
			int p = freePort();
			System.setProperty("zalratro.os.config", config(p, "<C-UNIT/>").getPath());
			Thread t = new Thread(() -> GeliOSFace.start(), "GeliOSFace");
			t.setDaemon(true);
			t.start();
			awaitPort(p);
			port = p;
		}
		return port;
	}

	/** Ждет (до 30 с), пока check не выполнится без исключения */
	public static void await(Callable<?> check) throws Exception {
		for (int i = 0; ; i++)
			try {
				check.call();
				return;
			} catch (Exception ex) {
				if (i > 300)
					throw ex;
				Thread.sleep(100);
			}
	}

	/** Ждет, пока порт p этой машины не начнет принимать соединения */
	public static void awaitPort(int p) throws Exception {
		await(() -> {
			new Socket("127.0.0.1", p).close();
			return null;
		});
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Файл конфигурации тестов для сервера на порту p с вычислительным узлом unit (элемент C-UNIT) */
	public static File config(int p, String unit) throws Exception {
		String config = resource("/gelios_test_config.xml").replace("<C-UNIT/>", unit)
				.replace("${port}", String.valueOf(p)).replace("${db}", DB_URL);
		Matcher m = Pattern.compile("\\$\\{port\\.(\\w+)}").matcher(config);
		while (m.find())
			if (!PORTS.containsKey(m.group(1)))
				PORTS.put(m.group(1), freePort());
		for (Map.Entry<String, Integer> e : PORTS.entrySet())
			config = config.replace("${port." + e.getKey() + "}", e.getValue().toString());
		File f = File.createTempFile("gelios_test_config", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), config.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String resource(String name) throws Exception {
		try (InputStream in = TestServer.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection(DB_URL, "postgres", "");
	}

	/** Число соединений с базой тестов: по нему видно, что сервер вернул взятые соединения */
	public static int backends() throws Exception {
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(
				"SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	public static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
	}
}
