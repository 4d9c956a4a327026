/*
 * Base for resources that produce text: it tracks a character set, adds it to the Content-Type
 * header and encodes written characters with it, while subclasses supply the content through
 * toWriter.
 */
package ServiceClass;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CharacterStreamResource extends StreamResource {
	private String charset;

	public void init(String alias, String dataLocation, GResourceLocator locator, ClassLoader classLoader) {
		super.init(alias, dataLocation, locator, classLoader);
		// The charset defaults to the locator's response charset, so init replaces any charset
		// taken from an earlier setContentType call.
		charset = locator.getResponseCharset();
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}

	protected void setupResponse(HttpServletResponse response) { 
		super.setupResponse(response);
		if (hasContentType() && (charset != null)) {
			response.setContentType(getContentType() + "; charset=" + charset);
		}
	}

	protected Writer getWriter(OutputStream stream) throws Exception {
		return new OutputStreamWriter(stream, charset);
	}

	protected Writer getWriter(HttpServletRequest req, HttpServletResponse res) throws Exception {
		return getWriter(getOutputStream(req, res));
	}

	public void setContentType(String type) {
		if (type != null) {
			// A type such as "text/html; charset=UTF-8" splits into "text/html" and
			// "charset=utf-8" (lowercased), so the stored type is "text/html" and the charset
			// becomes "utf-8". Only the token right after the type is examined.
			StringTokenizer st = new StringTokenizer(type, "; ");
			type = st.nextToken();
			
			if (st.hasMoreTokens()) {
				String t = st.nextToken().toLowerCase();
				if (t.startsWith("charset=")) {
					setCharset(t.substring(8));
				}
			}
		}
		
		super.setContentType(type);
	}

	public abstract void toWriter(HttpServletRequest req, Writer out) throws Exception;
	
	public String toString(HttpServletRequest req) throws Exception {
		// Renders the whole output into memory and returns it as one string.
		StringWriter out = new StringWriter();
		toWriter(req, out);
		return out.toString();
	}
	
}
