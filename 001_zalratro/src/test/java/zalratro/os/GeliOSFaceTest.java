package zalratro.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class GeliOSFaceTest {

	private static String raw(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestServer.port())) {
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void twoRequestsOnOneSession() throws Exception {
		HttpURLConnection c = TestServer.open("/x");
		assertEquals(404, c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		assertTrue(GeliOSFace.getSessionlist().containsKey(cookie.substring("SESSIONID=".length())));
		c = TestServer.open("/x");
		c.setRequestProperty("Cookie", cookie);
		assertEquals(404, c.getResponseCode());
		assertNull(c.getHeaderField("Set-Cookie"));
	}

	@Test
	void bodyAndGzipResponse() throws Exception {
		String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><getVersion/></soap:Body></soap:Envelope>";
		GeliOSFace.SO_ARCHIVE_ON = true;
		try {
			HttpURLConnection c = TestServer.open("/ConnectionManager");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("Accept-Encoding", "gzip");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			assertEquals(200, c.getResponseCode());
			assertEquals("gzip", c.getHeaderField("Content-Encoding"));
			byte[] xml;
			try (InputStream in = new GZIPInputStream(c.getInputStream())) {
				xml = in.readAllBytes();
			}
			String version = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml)).getDocumentElement().getTextContent();
			assertTrue(Integer.parseInt(version) > 0, version);
		} finally {
			GeliOSFace.SO_ARCHIVE_ON = false;
		}
	}

	@Test
	void unknownSessionAndNonHttpRequest() throws Exception {
		String r = raw("GET /x HTTP/1.1\r\nHost: x\r\nCookie: SESSIONID=unknown\r\nConnection: close\r\n\r\n");
		assertTrue(r.startsWith("HTTP/1.1 500") && r.contains("Сессия закрыта"), r);
		assertTrue(raw("GARBAGE\r\n\r\n").startsWith("HTTP/1.1 400"));
		assertEquals(404, TestServer.open("/x").getResponseCode());
	}
}
