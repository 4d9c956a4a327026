package zalratro.os;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * SOAP 1.1 rpc/encoded клиент тестов: держит cookie своей сессии GeliOS.
 */
public class SoapClient {

	public String cookie;
	public int status;
	/** порт другого сервера; 0 - сервер TestServer */
	public int port;

	/** Аргумент метода: &lt;name xsi:type="type"&gt;value&lt;/name&gt; */
	public static String arg(String name, String type, Object value) {
		return "<" + name + " xsi:type=\"" + type + "\">" + value + "</" + name + ">";
	}

	/** Вызывает метод интерфейса; ref - ссылка на объект, полученный ранее (или null) */
	public String call(String intf, String method, Object ref, String... args) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:tns=\"http://www.zalratro.biz/cbos/ns\">");
		if (ref != null)
			sb.append("<soap:Header><tns:reference>").append(ref).append("</tns:reference></soap:Header>");
		sb.append("<soap:Body><tns:").append(method).append('>');
		for (String a : args)
			sb.append(a);
		sb.append("</tns:").append(method).append("></soap:Body></soap:Envelope>");
		return send("/" + intf, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Отправляет запрос (GET при body == null) в сессии клиента и возвращает ответ */
	public String send(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = port == 0 ? TestServer.open(path)
				: (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		status = c.getResponseCode();
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.split(";")[0];
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
