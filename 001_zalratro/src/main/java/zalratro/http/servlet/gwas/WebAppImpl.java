/*
 * Adapts the server's own request and response objects to the servlet API and runs them through an
 * inner GServlet bound to a resource locator. entryPoint with HttpRequest wraps the exchange, and
 * the servlet-API entryPoint then stores the params table as a request attribute so doCommand can
 * read it back for the authentication check. Administrative commands go through callCommand. Three
 * of them stream XML documents; the rest write a plain-text report in which errors are appended
 * rather than propagated.
 */
package zalratro.http.servlet.gwas;

import ServiceClass.DynamicHTMLResource;
import ServiceClass.GResource;
import ServiceClass.GResourceLocation;
import ServiceClass.GResourceLocator;
import ServiceClass.InitClass;
import ServiceClass.JavaResource;

import Servlets.GServlet;

import zalratro.http.HttpRequest;
import zalratro.http.HttpResponse;
import zalratro.http.HttpSessionImpl;
import zalratro.http.servlet.HttpServletRequestImpl;
import zalratro.http.servlet.HttpServletResponseImpl;
import zalratro.http.servlet.ServletConfigImpl;
import zalratro.os.QueueRequest;
import zalratro.os.server.ServerImpl;
import zalratro.utils.Utils;
import zalratro.xml.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Определяет контекст web-приложения. 
 * Обрабатывает запросы.
 */
public class WebAppImpl implements WebApp {
	
	/**
	 * Keyed on the WebApp interface rather than this class; the inner servlet's log overrides also
	 * write here.
	 */
	private static final Logger logger = LoggerFactory.getLogger(WebApp.class);
	private final AppContextImpl context;
	private final ResourceLocator locator;
	private final Servlet servlet;
	private String contextPath = "";
	private String servletPath = "/*";

	public WebAppImpl(AppContextImpl context, ResourceLocator locator, ServletConfigImpl config)
			throws RemoteException {
		this.context = context;
		this.locator = locator;
		try {
			// The init parameter is set before init so the servlet sees it during initialization;
			// ServletException is rethrown as RemoteException to fit the constructor's signature.
			config.setInitParameter("initclass", InitClass.class.getName());
			servlet = new Servlet(locator);
			servlet.init(config);
		} catch (ServletException ex) {
			throw new RemoteException(ex.getMessage(), ex);
		}
	}
	
	public ResourceLocator getLocator() {
		return locator;
	}
	
	public GServlet getServlet() {
		return servlet;
	}
	
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}
	
	public String getContextPath() {
		return contextPath;
	}
	
	public void setServletPath(String servletPath) {
		this.servletPath = servletPath;
	}
	
	public String getServletPath() {
		return servletPath;
	}
	
	@Override
	public AppContext getContext() {
		return context;
	}

	@Override
	public void entryPoint(HttpRequest req, HttpResponse res, Hashtable<?, ?> params) throws RemoteException 
	{
		try {
			// The session id comes from the params table under QueueRequest.SESSIONID and is
			// passed as-is to the context, which builds the servlet request.
			String sessionId = (String)params.get(QueueRequest.SESSIONID);
			HttpServletRequestImpl req1 = context.createServletRequest(req, sessionId);
			req1.setContextPath(contextPath);
			req1.setServletPath(servletPath);
			// The response wrapper uses the locator's response charset, the same one the command
			// responses declare in Content-Type.
			HttpServletResponseImpl res1 = new HttpServletResponseImpl(res, 
					locator.getResponseCharset());
			try
			{
				entryPoint(req1, res1, params);
			}
			finally
			{
				// Closed in finally so the wrapped response is finished even when processing
				// throws; any exception, including one from close, is then wrapped into a
				// RemoteException.
				res1.close();
			}
		} catch (Exception ex) {
			throw new RemoteException("Ошибка при выполнении запроса.", ex);
		}
	}
	
	/**
	 * Builds the params key read by hasDatabaseAuth, e.g. alias "main" gives "auth_main".
	 */
	public static String authKey(String alias) {
		return String.format("auth_%s", alias);
	}
	
	private static boolean hasDatabaseAuth(Hashtable<?, ?> params, String alias){
		Object x = params.get( authKey(alias) );
		// Counts only when the value is Boolean true; a missing key, a String "true" or Boolean
		// false all give false.
		return x != null && x instanceof Boolean && (Boolean)x;
	}
	
	public void entryPoint(HttpServletRequest req, HttpServletResponse res, Hashtable<?, ?> params) 
			throws Exception {
		// doCommand reads this attribute back, so the params table must be stored before doGet
		// runs.
		req.setAttribute(WebAppManager.ENTRY_POINT_PARAMS_ATTR, params);
		// The session must be an HttpSessionImpl or the cast throws ClassCastException; access()
		// is called on every request before dispatch.
		HttpSessionImpl session = (HttpSessionImpl)req.getSession();
		session.access();
		servlet.doGet(req, res);
	}

	private class Servlet extends GServlet {
		private static final long serialVersionUID = 1L;
		
		Servlet(GResourceLocator locator)
		{
			super(locator);
		}
		
		@Override
		public void log(String msg) {
			logger.info(msg);
		}

		@Override
		public void log(String message, Throwable t) {
			logger.info(message, t);
		}
		
		@Override
		protected void doCommand(String command, HttpServletRequest req, 
				HttpServletResponse res) throws Exception {
			// These are the params stored by entryPoint; commands that need authentication pass
			// them to hasDatabaseAuth, so they must be present.
			Hashtable<?, ?> params = (Hashtable)
					req.getAttribute(WebAppManager.ENTRY_POINT_PARAMS_ATTR);
			// Checks run in order and stop at the first success: the auth flag for the locator's
			// root alias in params, then the current user, and only then www_authenticate.
			// Commands outside isAuthenticateNeeded skip all three.
			if (
				isAuthenticateNeeded(command) && 
				!hasDatabaseAuth(params, WebAppImpl.this.locator.getRootAlias()) &&
				!WebAppImpl.this.locator.isAuthenticateCurrentUser(req) && 
				!WebAppImpl.this.locator.www_authenticate(req)) {
				// reset clears any buffered headers and body before the 401 is written; the
				// WWW-Authenticate header asks the client for Basic credentials.
				res.reset();
				res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				res.setContentType("text/plain; charset="+
					WebAppImpl.this.locator.getResponseCharset());
				res.setHeader("WWW-Authenticate", "Basic realm=\"Gelios\"");
				res.setHeader("Cache-Control", "no-cache");
		        res.setHeader("Pragma", "no-cache");
		        PrintWriter out = res.getWriter();
		        try
		        {
			        out.println("401 unauthorized");
		        }
		        finally
		        {
		        	out.close();
		        }
			} else {
				callCommand(req, res, command, WebAppImpl.this.locator);
			}
		}
	}
	
	/**
	 * Matching is case-insensitive. getXML, webapplist, resourcelist and unknown commands are not
	 * in the list and run without a credentials check.
	 */
	private boolean isAuthenticateNeeded(String command) {
		return command.equalsIgnoreCase("reload") ||
				command.equalsIgnoreCase("reconnect") ||
				command.equalsIgnoreCase("compile") ||
				command.equalsIgnoreCase("environment") ||
				command.equalsIgnoreCase("headers") ||
				command.equalsIgnoreCase("info");
	}
	
	public static void callCommand(HttpServletRequest req, HttpServletResponse res, 
			String command, GResourceLocator locator) throws Exception
	{
		// XML commands return before the text response is prepared, and their exceptions propagate
		// to the caller instead of being appended to the report.
		if ("getXML".equals(command))
		{
			cmdGetXML(req, res, locator);
			return;
		}
		
		if ("webapplist".equals(command))
		{
			cmdWebAppList(req, res, locator);
			return;
		}
		
		if ("resourcelist".equals(command))
		{
			cmdResourceList(req, res, locator);
			return;
		}
		
		// From here the response is plain text collected in buf and written once at the end, so
		// headers such as GEL_ERRORFLAG can still be set while the command runs.
		res.reset();
		res.setContentType("text/plain; charset="+locator.getResponseCharset());
		res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
		
		StringBuffer buf = new StringBuffer();
		
		buf.append(String.format("Выполнение команды \"%s\" (IP=%s)\r\n\r\n",
			command, req.getRemoteAddr()));

		try
		{
			if ("compile".equals(command))
			{
				try
				{
					cmdCompile(req, locator);
					buf.append("Компиляция выполнена успешно");
				}
				catch (Exception ex)
				{
					// A failure without a message is rethrown unchanged, and the outer catch
					// reports its class name instead.
					String tmp = ex.getMessage();
					if (tmp == null)
						throw ex;
					String errorcount = "0";
					StringBuffer tbuf = new StringBuffer();
					// Delimiters are returned as tokens, so the line breaks are copied into tbuf
					// and the message keeps its layout.
					StringTokenizer st = new StringTokenizer(
						tmp,"\r\n",true);
					while (st.hasMoreTokens())
					{
						String t = st.nextToken();
						int p = t.indexOf(".java:");
						if (p != -1)
						{
							// Strips the directory before the file name. With separator "/", the
							// line "/src/a/B.java:12: x" becomes "B.java:12: x".
							p = t.lastIndexOf(
								System.getProperty("file.separator"),p);
							if (p != -1)
								t = t.substring(p+1); //убираем путь
						}
						// A line such as "1 error" sets errorcount to "1". "3 errors" does not end
						// with " error" and leaves the count unchanged.
						if (t.endsWith(" error"))
							errorcount = t.substring(0, t.indexOf(" error"));
						tbuf.append(t);
					}
					res.setHeader("GEL_ERRORCOUNT",errorcount);
					// The rebuilt message goes to the outer catch, which sets GEL_ERRORFLAG and
					// appends the message with a stack trace.
					throw new Exception(tbuf.toString());
				}
			}
			else if ("reload".equals(command))
			{
				locator.reload();
				buf.append("Перегрузка конфигурации выполнена");
			}
			else if("reconnect".equals(command))
			{
				locator.reconnect();
				buf.append("Перегрузка пула соединений выполнена");
			}
			else if("environment".equals(command))
			{
				// Properties.toString writes all system properties as a single {key=value, ...}
				// line.
				buf.append( System.getProperties() );
			}
			else if("headers".equals(command))
			{
				cmdHeaders(buf, req, res, locator);
			}
			else if("info".equals(command)) 
			{
				cmdInfo(buf, req, res, locator);
			} 
			else 
			{
				throw new Exception(String.format(
						"Неизвестная команда сервера \"%s\"", command));
			}
		}
		catch (Exception ex)
		{
			// Every failure in this block, including unknown commands and compile errors, becomes
			// the error section of a normal text response rather than an HTTP error status.
			res.setHeader("GEL_ERRORFLAG", "yes");
			String text = ex.getMessage();
			if (text == null)
				text = ex.getClass().getName();
			buf.append("Ошибка\r\n").append(text).
				append("\r\n\r\n").append(Utils.getStackTrace(ex));
		}
		// The whole report goes out in a single write after processing, and the writer is then
		// closed.
		PrintWriter out = res.getWriter();
		try
		{
			out.write(buf.toString());
		}
		finally
		{
			out.close();
		}
	}
	
	private static void cmdInfo(StringBuffer buf, HttpServletRequest req, 
			HttpServletResponse res, GResourceLocator locator)
	{
		// Appends the locator's toString, followed by the list of live threads from threadInfo.
		buf.append(locator);
		buf.append(threadInfo());
	}
	
	private static void cmdHeaders(StringBuffer buf, HttpServletRequest req, 
			HttpServletResponse res, GResourceLocator locator)
	{
		Enumeration<String> e = req.getHeaderNames();
		while (e.hasMoreElements()) {
			String header = e.nextElement();
			buf.append(header+"="+req.getHeader(header));
		}
	}
	
	private static void cmdResourceList(HttpServletRequest req, HttpServletResponse res, 
			GResourceLocator locator) throws Exception
	{
		Document doc = XmlUtils.newDocument();
		Element root = doc.createElement("resources");
		doc.appendChild(root);
		Enumeration<String> names = locator.getResourceAliases();
		while ( names.hasMoreElements() )
		{
			String name = names.nextElement();
			Element elem = doc.createElement("resource");
			root.appendChild(elem);
			elem.setAttribute("name", name);
			GResource r;
			GResourceLocation loc;
			try
			{
				r = locator.getResource(name, req, false);
				loc = r.getLocation();
			}
			catch (Exception e)
			{
				// A resource that fails to load gets only its name and loading-error, and the loop
				// moves on to the next alias.
				elem.setAttribute("loading-error", e.getMessage());
				continue;
			}
			elem.setAttribute("areas", loc.getAreas().toString());
			elem.setAttribute("class", loc.getClassName());
			elem.setAttribute("datalocation", loc.getDataLocation());
			elem.setAttribute("server-cache",String.valueOf(loc.getCache()));
			elem.setAttribute("client-cache",String.valueOf(loc.isClientCache()));
			elem.setAttribute("is-anonymous",String.valueOf(loc.isAnonymous()));
			// is-compile is written only for JavaResource instances; for other resources the
			// attribute is absent rather than "false".
			if (r instanceof JavaResource)
				elem.setAttribute("is-compile",String.valueOf(true));
		}
		sendDocument(doc, res, locator.getResponseCharset());
	}
	
	private static void cmdWebAppList(HttpServletRequest req, HttpServletResponse res, 
			GResourceLocator locator) throws Exception
	{
		sendDocument(getWebAppsXML(), res, locator.getResponseCharset());
	}
	
	public static Document getWebAppsXML() throws Exception {
		Document doc = XmlUtils.newDocument("webapplications");
		Element root=doc.getDocumentElement();
		Hashtable<String,WebApp> apps=ServerImpl.getServerInstance().getWebappManager().getWebApplications();
		for (Map.Entry<String, WebApp> e:apps.entrySet())
		{
			String uripath=e.getKey();
			if (uripath.endsWith("/*")){
				uripath=uripath.replaceAll("\\*$", "");
			}
			WebApp app=e.getValue();
			Element elem=doc.createElement("app");
			root.appendChild(elem);
			elem.setAttribute("uripath",uripath);
			// The three checks are independent, so an app matching several types takes its name
			// from the last matching check. An app of none of these types gets no name attribute.
			if (app instanceof WebAppImpl){
				WebAppImpl w=(WebAppImpl)app;
				elem.setAttribute("name", w.locator.getProjectName());
			}
			if (app instanceof DefaultWebApp){
				DefaultWebApp w=(DefaultWebApp)app;
				String name=w.getName();
				// A null name falls back to the listed uripath.
				if (name==null)
					name=uripath;
				elem.setAttribute("name", name);
			}
			if (app instanceof ResourceMapping){
				ResourceMapping w=(ResourceMapping)app;
				String name=w.getName();
				if (name==null)
					name=uripath;
				elem.setAttribute("name", name);
			}
		}
		return doc;
	}
		
	private static void cmdCompile(HttpServletRequest req, 
		GResourceLocator locator) throws Exception
	{
		// A missing or empty name fails before the locator is called, and the exception reaches
		// callCommand's compile handler.
		String name = req.getParameter("name");
		if (Utils.isNullOrEmptyString(name))
			throw new Exception("Отсутствует параметр \"name\"");
		locator.compile(name, req);
	}

	private static void cmdGetXML(HttpServletRequest req, HttpServletResponse res, 
			GResourceLocator locator) throws Exception, IOException
	{
		String name = req.getParameter("name");
		if (Utils.isNullOrEmptyString(name))
			throw new Exception("Отсутствует параметр \"name\"");
		// Each check throws its own message: missing name, unknown resource, a resource that is
		// not a DynamicHTMLResource, and a null document.
		GResource resource = locator.getResource(name, req);
		if (resource == null)
			throw new Exception("Ресурс \""+name+"\" не найден");
		if (!(resource instanceof DynamicHTMLResource))
			throw new Exception("Ресурс \""+name+"\" не имеет XML-документа");
		Document doc = ((DynamicHTMLResource)resource).getXML(req);
		if (doc == null)
			throw new Exception("XML-документ пуст");
		sendDocument(doc, res, locator.getResponseCharset());
	}
	
	private static void sendDocument(Document doc, HttpServletResponse res, String charcode) 
			throws Exception
	{
		// The same charset is declared in Content-Type and used for serialization, so the declared
		// and written encodings match.
		res.setContentType("text/xml; charset="+charcode);
		res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
		OutputStream out = res.getOutputStream();
		try
		{
			XmlUtils.documentToStream(doc, out, charcode);
		}
		finally
		{
			out.close();
		}
	}
	
	private static String threadInfo()
	{
		// activeCount is only an estimate. enumerate returns how many threads were actually
		// copied, and only those are listed, so threads that do not fit in the array are left out.
		Thread[] t = new Thread[Thread.activeCount()];
		int count = Thread.enumerate(t);
		
		String ret = "threads: ("+Integer.toString(count)+")\n";
		for (int i=0; i < count; i++)
			ret += t[i]+"\n";
		return ret;
	}
}
