package zalratro.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** Простой HTTP-клиент: POST строки и чтение ответа строкой.
 */
public class HttpClient {
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String requestCharset = "utf-8";

	public void setRequestHeader(String name, String value) {
		headers.put(name, value);
	}

	/** Кодировка тела запроса и ответа. */
	public void setRequestCharset(String charset) {
		requestCharset = charset;
	}

	/** POST данных по адресу url, возвращает тело ответа. */
	public String doRequest(URL url, String data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			for (Map.Entry<String, String> e : headers.entrySet())
				c.setRequestProperty(e.getKey(), e.getValue());
			try (OutputStream out = c.getOutputStream()) {
				out.write(data.getBytes(requestCharset));
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), requestCharset);
			}
		} finally {
			c.disconnect();
		}
	}
}
