package zalratro.http.servlet.gwas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import zalratro.os.TestServer;

/**
 * Пример веб-приложения webapps/sample (/sample), приложение из базы (/dbsample) и FILELIST (/sample-files)
 * через запущенный сервер.
 */
class WebAppTest {

	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	/** Запрос: GET или POST формы (form != null); headers - пары имя, значение */
	private HttpResponse<byte[]> send(String path, String form, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.port() + path));
		for (int i = 0; i < headers.length; i += 2)
			b.header(headers[i], headers[i + 1]);
		if (form != null)
			b.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form));
		return http.send(b.build(), BodyHandlers.ofByteArray());
	}

	private String text(String path, String form, String... headers) throws Exception {
		return new String(send(path, form, headers).body(), StandardCharsets.UTF_8);
	}

	private static String type(HttpResponse<?> r) {
		return r.headers().firstValue("Content-Type").orElse("");
	}

	@Test
	void fileResources() throws Exception {
		HttpResponse<byte[]> r = send("/sample/index", null);
		assertTrue(type(r).startsWith("text/html") && new String(r.body(), "UTF-8").contains("Пример веб-приложения"));
		r = send("/sample/logo", null);
		assertTrue(type(r).startsWith("image/png"));
		assertArrayEquals(Files.readAllBytes(Path.of("webapps/sample/index/logo.png")), r.body());
		assertTrue(text("/sample/list", null).contains("<td>Красный квадрат</td>"));
		assertTrue(text("/sample/list?command=getXML&name=list", null).contains("<name>Красный квадрат</name>"));
		try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery(
				"select samplepicture_data from samplepicture where samplepicture_id = 1")) {
			rs.next();
			assertArrayEquals(rs.getBytes(1), send("/sample/photo?id=1", null).body());
		}
		assertTrue(text("/sample/files", null).contains("<li>readme.txt ("));
		assertEquals("OK: Ivan", text("/sample/send", "name=Ivan"));
		assertTrue(text("/sample/hello?wsdl", null).contains("<wsdl:operation name=\"hello\""));
		assertTrue(text("/sample/hello?method=hello&in0=World", null).contains(">Hello, World</helloReturn>"));
		assertTrue(text("/sample/nosuch", null).contains("Ресурс не найден: nosuch"));
		try (Socket raw = new Socket("127.0.0.1", TestServer.port())) {
			raw.getOutputStream().write("GET /sample-files/readme.txt HTTP/1.1\r\nRange: bytes=7-12\r\nConnection: close\r\n\r\n".getBytes());
			String range = new String(raw.getInputStream().readAllBytes());
			assertTrue(range.startsWith("HTTP/1.1 206") && range.endsWith("\r\n\r\nsample"), range);
		}
		// приложение из базы: статическая страница и динамическая с XML-ресурсом
		assertTrue(text("/dbsample/index", null).contains("Приложение из базы"));
		String s = text("/dbsample/list", null);
		assertTrue(s.contains("таблицах capresource*") && s.contains("Красный квадрат"), s);
	}

	@Test
	void loginAndCommands() throws Exception {
		String form = "authorization=hform";
		assertTrue(text("/sample/private", null).contains(form));
		assertTrue(text("/sample/index?authorization=html", null).contains(form));
		assertTrue(text("/sample/private?" + form, "login=demo&password=bad").contains(form));
		assertTrue(text("/sample/private?" + form, "login=demo&password=demo").contains("Закрытая страница"));
		assertTrue(text("/sample/?command=resourcelist", null).contains("name=\"send\""));
		assertTrue(text("/sample/?command=webapplist", null).contains("uripath=\"/dbsample/\""));
		assertTrue(text("/sample/?command=info", null).contains("threads:"));
		assertTrue(text("/sample/?command=reload", null).contains("Перегрузка конфигурации выполнена"));
		assertTrue(text("/sample/?command=compile&name=hello", null).contains("Компиляция выполнена успешно"));
		for (String pwd : new String[] {"bad", "demo"}) {
			String auth = "Basic " + Base64.getEncoder().encodeToString(("demo:" + pwd).getBytes());
			assertEquals(pwd.equals("demo") ? 200 : 401,
					new WebAppTest().send("/sample/?command=reload", null, "Authorization", auth).statusCode());
		}
		// пароль пользователя приложения из базы хранится хэшем PasswordHash
		String admin = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
		assertEquals(200, new WebAppTest().send("/dbsample/?command=reload", null, "Authorization", admin).statusCode());
	}

	@Test
	void captcha() throws Exception {
		String fvid = "0123456789abcdef0123456789abcdef";
		HttpResponse<byte[]> r = send("/sample/captcha?image&fvid=" + fvid, null);
		assertEquals("image/jpeg", type(r).split(";")[0]);
		assertEquals("false", text("/sample/captcha?validate&fvid=" + fvid + "&captcha=0000", null));
		assertTrue(text("/sample/captcha?script", null).contains("Captcha"));
	}
}
