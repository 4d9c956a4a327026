package zalratro.http.servlet.gwas;

import zalratro.http.servlet.ServletConfigImpl;
import zalratro.os.server.ServerImpl;
import zalratro.xml.XmlHandler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandardContext extends AppContextImpl {
	private String contextPath = "";

	public StandardContext(File docbase) {
		super(docbase);
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void load(WebAppManager appManager) throws Exception {
		ClassLoader classLoader = getClass().getClassLoader();
		boolean defaultServletExists = false;
		File dir = new File(docbase, "WEB-INF");
		if (dir.exists() && dir.isDirectory()) {
			// creating class loader
			URL[] cp = getClassPath(dir);
			// The child loader delegates to this class's loader first, so server classes take
			// precedence over WEB-INF classes.
			if (cp != null && cp.length > 0)
				classLoader = new URLClassLoader(cp, classLoader);
			// loading web application
			File webxml = new File(dir, "web.xml");
			if (webxml.exists() && webxml.isFile())
				defaultServletExists	|= loadWebApps(webxml, classLoader, appManager);
		}
		// создаем дефалтовый матчинг
		if (!defaultServletExists) {
			DefaultWebApp wa = new DefaultWebApp(this, contextPath);
			String name = getServletContextName();
			if (name != null)
				wa.setName(name);
			appManager.addWebApp(contextPath, wa);
		}
	}

	// jar-файлы из WEB-INF/lib и каталог WEB-INF/classes
	private URL[] getClassPath(File webInf) {
		List<URL> data = new ArrayList<URL>();
		File dir = new File(webInf, "lib");
		if (dir.exists() && dir.isDirectory())
			for (File f : dir.listFiles())
				if (f.getName().toLowerCase().endsWith(".jar"))
					try {
						data.add(f.toURI().toURL());
					} catch (MalformedURLException ex) {
						logger.error("Unexpected error", ex);
					}
		dir = new File(webInf, "classes");
		if (dir.exists() && dir.isDirectory())
			try {
				data.add(dir.toURI().toURL());
			} catch (MalformedURLException ex) {
				logger.error("Unexpected error", ex);
			}
		return data.toArray(new URL[data.size()]);
	}

	private boolean loadWebApps(File webxml, ClassLoader classLoader, WebAppManager appManager) throws Exception {
		boolean defaultServletExists = false;
		XmlHandler xml = new XmlHandler();
		xml.readXml(webxml);
		xml.openTag("/.");
		Element root = (Element)xml.getCurrent();
		NodeList ml = root.getElementsByTagName("servlet-mapping");
		// A web.xml with no servlet-mapping elements at all fails the whole context load.
		if (ml.getLength() == 0)
			throw new Exception("Error: section servlet-mapping/servlet-name not fond");
		for (int m = 0; m < ml.getLength(); m++) {
		xml.setCurrent(ml.item(m));
		// servlet name
		if (!xml.openTag("servlet-name"))
			throw new Exception("Error: section servlet-mapping/servlet-name not fond");
		String servlet = xml.getCurrentText();
		xml.openTag("..");
		// url pattern
		if (!xml.openTag("url-pattern"))
			throw new Exception("Error: section servlet-mapping/url-pattern not fond");
		String url = xml.getCurrentText();
		// Servlet names are compared without regard to case, and every servlet element with the
		// mapped name is registered.
		NodeList nl = root.getElementsByTagName("servlet");
		for (int i = 0; i < nl.getLength(); i++) {
			xml.setCurrent(nl.item(i));
			if (!xml.openTag("servlet-name") || !xml.getCurrentText().equalsIgnoreCase(servlet))
				continue;
			xml.openTag("..");
			// читаем атрибуты сервлета
			ServletConfigImpl config = new ServletConfigImpl(this);
			Properties params = new Properties();
			NodeList parnl = ((Element)xml.getCurrent()).getElementsByTagName("init-param");
			for (int j = 0; j < parnl.getLength(); j++) {
				String key = null;
				String val = null;
				xml.setCurrent(parnl.item(j));
				if (xml.openTag("param-name")) {
					key = xml.getCurrentText();
					xml.openTag("..");
					if (xml.openTag("param-value"))
						val = xml.getCurrentText();
					// Each init-param is copied into the servlet config under its param-name.
					params.setProperty(key, val);
					config.setInitParameter(key, val);
				}
			}
			String uripath = url;
			// create resource locator
			ResourceLocator locator = new ResourceLocator();
			locator.setDatabaseManager(ServerImpl.databaseManager);
			// create web app
			WebAppImpl w = new WebAppImpl(this, locator, config);
			w.setContextPath(contextPath);
			w.setServletPath(uripath);
			// регистрируем приложение
			appManager.addWebApp(contextPath + uripath, w);
			defaultServletExists = defaultServletExists || (uripath.equals("/") || uripath.equalsIgnoreCase("/*"));
		}
		}
		return defaultServletExists;
	}
}
