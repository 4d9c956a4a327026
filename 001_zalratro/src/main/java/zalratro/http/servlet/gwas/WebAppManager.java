package zalratro.http.servlet.gwas;

import zalratro.os.server.ServerImpl;
import zalratro.os.server.config.WebappsElement;
import zalratro.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Реестр веб-приложений по путям URI; передаёт запросы найденному приложению.
 */
public class WebAppManager implements RequestDispatcher {

	private static final Logger logger = LoggerFactory.getLogger(WebAppManager.class);
	private final Hashtable<String, WebApp> webapps = new Hashtable<>();
	private final Set<AppContext> contexts = new HashSet<>();
	
	/**
	 * Request attribute key shared with WebAppImpl: entryPoint stores the params table under it,
	 * and include and doCommand read it back.
	 */
	public static final String ENTRY_POINT_PARAMS_ATTR = 
			"006b7e1c-c53b-4bbd-8d6d-36ae2aff2264";
	
	public WebAppManager() {
	}
	
	public void removeSession(String sessionId) {
		// Fans out to every context registered through addWebApp.
		for (AppContext t : contexts)
			t.removeSession(sessionId);
	}
	
	public void addWebApp(String uripath, WebApp webapp) {
		// A duplicate path throws before anything is stored. Apps with a null context are stored
		// but get no removeSession calls.
		if (webapps.containsKey(uripath))
			throw new IllegalArgumentException(String.format(
					"Веб-приложение \"%s\" уже существует.", uripath));
		webapps.put(uripath, webapp);
		AppContext context = webapp.getContext();
		if (context == null)
			return;
		contexts.add(context);
	}
	
	private static String fixPath(String path)
	{
		// Adds a trailing slash, so "/app" is compared as "/app/".
		if (!path.endsWith("/"))
			path += "/";
		return path;
	}
	
	public static String findUriPath(Collection<String> paths, String path)
	{
		path = fixPath(path);
		int len = -1;
		String ret = null;
		for (String t : paths)
		{
			if ((!t.endsWith("/*")) && (path.equals(t)))
				return t;
			String tmp=t;
			if (tmp.endsWith("/*")){
				tmp=tmp.substring(0, tmp.length()-1);
			}
			int len1 = t.length();
			if ((len1 > len) && (path.startsWith(tmp)))
			{
				ret = t;
				len = len1;
			}
		}
		return ret;
	}
	
	public void removeWebApp(String uripath) {
		webapps.remove(uripath);
	}
	
	public WebApp getWebApp(String uripath) {
		uripath = findUriPath(webapps.keySet(), uripath);
		if (uripath == null)
			return null;
		return webapps.get(uripath);
	}
	
	public Hashtable<String, WebApp> getWebApplications() {
		// Returns the live table, not a copy; getWebAppsXML iterates it directly.
		return webapps;
	}
	
	/**
	 * Загружает веб-приложения из всех элементов "WEBAPPS" документа, которому принадлежит options.
	 */
	public void loadWebApplications(ServerImpl server, Node options) throws Exception 
	{
		JAXBContext jc;
		jc = JAXBContext.newInstance(WebappsElement.class,WebappsElement.FileListElement.class,
					WebappsElement.ApplicationElement.class);	
		Unmarshaller um = jc.createUnmarshaller();
		// Searches the whole owner document, so WEBAPPS elements outside the options node are
		// loaded too.
		NodeList list = options.getOwnerDocument().getElementsByTagName("WEBAPPS");
		for (int i = 0; i < list.getLength(); i++) {
			WebappsElement wa=(WebappsElement)um.unmarshal(list.item(i));
			loadWebapps(server, wa);
		}
	}
	
	private void loadWebapps(ServerImpl server, WebappsElement wa)
	{
		try
		{
			if (wa.elements != null)
				for (Object t : wa.elements)
				{
					// A FileListElement is converted into an ApplicationElement, and entries of
					// any other type are skipped.
					WebappsElement.ApplicationElement app = 
							t instanceof WebappsElement.ApplicationElement ?
							(WebappsElement.ApplicationElement)t : (t instanceof WebappsElement.FileListElement ?
							((WebappsElement.FileListElement)t).toApplication() : null);
					if (app == null)
						continue;
					// alias takes precedence over docBase, and docBase over path.
					if (app.alias != null)
					{
						DatabaseWebAppLoader loader = new DatabaseWebAppLoader(this, server, app);
						loader.load();
						loader.startupMonitor();
						continue;
					}
					if (app.docBase != null)
					{
						loadWebapps(server, app.docBase, app.contextPath, app.name);
						continue;
					}
					if (app.path != null)
					{
						loadWebapps(server, app.path, app.contextPath, app.name);
						continue;
					}
					throw new Exception("Ожидается атрибут @alias или @docBase(@path)");
				}
		}
		catch (Exception ex)
		{
			// The first failing entry stops the rest of this WEBAPPS element, but the exception is
			// only logged, so other WEBAPPS elements still load.
			logger.error("", ex);
		}
	}
	
	public static String extractPath(String url) throws MalformedURLException {
		// "file:/srv/app" yields "/srv/app"; strings without "://" are returned unchanged.
		return url.indexOf("://") != -1 ? new URL(url).getPath() : url;
	}
	
	private void loadWebapps(ServerImpl server, String docBase, String contextPath, 
			String name) {
		logger.info("loading webapp from "+docBase+" ...");
		try {
			File dir = new File(docBase);
			if (!dir.exists() || !dir.isDirectory())
				throw new Exception("unable to load webapp from "+docBase);
			StandardContext context = new StandardContext(dir);
			context.setRequestDispatcher(this);
			if (!Utils.empty(contextPath))
			{
				if (!contextPath.startsWith("/"))
					contextPath = "/"+contextPath;
				contextPath = contextPath.replaceAll("/\\*?$", "");
				context.setContextPath(contextPath);
			}
			if (name != null)
				context.setServletContextName(name);
			context.load(this);
		} catch (Exception ex) {   
			logger.error("", ex);
		}
	}
	
	@Override
	public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// forward behaves exactly like include.
		include(req, res);
	}
	
	@Override
	public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		this.include( (HttpServletRequest)req, (HttpServletResponse)res );
	}
	
	public void include(HttpServletRequest req, HttpServletResponse res) 
			throws ServletException, IOException {
		try {
			// If no key matches, app is null and the call fails. That failure and any other
			// exception reach the caller as a ServletException.
			WebAppImpl app = ( (WebAppImpl) getWebApp(req.getRequestURI()) );
			app.entryPoint(req, res, 
					(Hashtable)req.getAttribute(ENTRY_POINT_PARAMS_ATTR));
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}
}
