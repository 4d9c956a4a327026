/*
 * Answers requests that need authentication: SOAP clients get a SOAP fault, and others get a small
 * HTML form that posts login and password back with ?authorization=hform. One instance per locator
 * is kept as a locator attribute.
 */
package ServiceClass;

import Servlets.WebServiceHandler;

import zalratro.utils.HttpRequestUtils;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultAuthorizationResource extends CharacterStreamResource {

	public DefaultAuthorizationResource() {
		setContentType("text/html");
	}

	public void writeToResponse(HttpServletRequest req, HttpServletResponse res) throws Exception {
		if (HttpRequestUtils.isSOAPRequest(req)) {
			WebServiceHandler.sendSOAPFault("Требуется авторизация.", res);
		} else {
			// Forces UTF-8 here, replacing the charset taken from the locator at init, so the
			// header and the writer agree.
			setContentType("text/html; charset=utf-8");
			Writer out = getWriter(getOutputStream(req, res));
			try {
				toWriter(req, out);
			} finally {
				out.close();
			}
		}
	}

	public void toWriter(HttpServletRequest req, Writer out) throws Exception {
		out.write("<html><body>");
		out.write("<form method=\"post\" action=\"?authorization=hform\">");
		out.write("<input type=\"text\" name=\"login\"/><br>");
		out.write("<input type=\"password\" name=\"password\"/><br>");
		out.write("<input type=\"submit\" value=\"Отправить\"/>");
		out.write("</form></body></html>");
	} 

	public void load() throws Exception {
	}
	
	private static String ATTR_NAME = "resource.defaultAuthorization";
	
	public static GResource getInstance(GResourceLocator locator) {
		Object t = locator.getAttribute(ATTR_NAME);
		// Anything other than a GResource under the attribute name is replaced by a new instance,
		// initialised with alias "authorization" and no data location.
		if ((t == null) || !(t instanceof GResource)) {
			t = new DefaultAuthorizationResource();
			((GResource)t).init("authorization", null, locator);

			locator.setAttribute(ATTR_NAME, t);
		}
		return (GResource)t;
	}
}
