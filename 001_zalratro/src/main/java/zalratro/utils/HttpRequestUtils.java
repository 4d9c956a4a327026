package zalratro.utils;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestUtils {
	/** Запрос SOAP (есть заголовок SOAPAction). */
	public static boolean isSOAPRequest(HttpServletRequest req) {
		return req.getHeader("SOAPAction") != null;
	}

	/** URI запроса со строкой параметров. */
	public static String getRequestURI(HttpServletRequest req) {
		return withQuery(req.getRequestURI(), req);
	}

	/** Полный URL запроса со строкой параметров. */
	public static String getRequestURL(HttpServletRequest req) {
		return withQuery(req.getRequestURL().toString(), req);
	}

	private static String withQuery(String s, HttpServletRequest req) {
		return req.getQueryString() != null ? s + "?" + req.getQueryString() : s;
	}
}
