package zalratro.utils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class HttpResponseUtils {
	/** Ответ простым текстом в кодировке charset. */
	public static void sendSimpleResponse(HttpServletResponse res, String text, String charset) throws Exception {
		res.setContentType("text/plain; charset=" + charset);
		PrintWriter out = res.getWriter();
		try {
			out.write(text);
		} finally {
			out.close();
		}
	}
}
