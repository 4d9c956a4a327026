package zalratro.http.servlet;

import zalratro.utils.MimeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Контейнер сервлетов. Задает окружение для сервлетов
 */

public class ServletContextImpl 
	implements ServletContext {
	
	/** Мажорная версия */
	private static final int MAJOR_VERSION = 2;
	/** Минорная версия */
	private static final int MINOR_VERSION = 4;
	
	/** Параметры инициализации */
	private final Hashtable<String, String> initParam = new Hashtable<String, String>();
	/** Аттрибуты */
	private final Hashtable<String, Object> attr = new Hashtable<String, Object>();
	/** Логгер */
	protected final Logger logger = LoggerFactory.getLogger(getClass().getName()); 
	/** Имя контекста сервлетов */
	private String servletContextName;
	/** Переадресатор запросов */
	private RequestDispatcher dispatcher;
	/** Корень всех путей файлов */
	protected final File docbase;
	
	/**
	 * Конструктор.
	 * Задаем путь всех файлов
	 * @param docbase путь корня веб проекта
	 */
	public ServletContextImpl(File docbase) {
		// docbase must be an existing directory, because every resource path below is resolved
		// against it.
		if (docbase == null || !docbase.exists() || !docbase.isDirectory()) {
			throw new IllegalArgumentException(
			    String.format("Путь \"%s\" не найден или не является директорией",  docbase != null ? docbase.getAbsolutePath() : null));
		}
		this.docbase = docbase;
	}
	
	/**
	 * Получить физический путь на диске где лежат ресурсы
	 * @return путь на диске
	 */
	public File getDocBase() {return docbase;}

	/**
	 * Получить контекст сервлета
	 * @param uripath путь
	 * @return контекст сервлета
	 */
	public ServletContext getContext(String uripath) {
		// Always null, so other contexts are never exposed.
		return null;
	}
	
	/**
	 * Получить основную версию сервлета
	 */
	public int getMajorVersion() {
		// Reports servlet API version 2.4.
		return MAJOR_VERSION;
	}
	
	/**
	 * Получить минорную версию сервлета
	 */
	public int getMinorVersion() {
		return MINOR_VERSION;
	}
	
	/**
	 * Определить content type для файла
	 * @param file путь к файлу
	 */
	public String getMimeType(String file) {
		return MimeMap.getContentTypeFor(file);
	}

	/**
	 * Путь допустим, если он абсолютный и не содержит компонентов, начинающихся с точки
	 */
	protected static boolean isValidPath(String path) {
		// Examples: "/img/a.png" passes, while "img/a.png", "/../x" and "/.hidden" fail. So ".."
		// segments and dot-named entries are rejected.
		return path != null && path.startsWith("/") && !path.contains("/.");
	}
	
	/**
	 * Получить пути ресурсов
	 * @param path путь
	 * @return набор путей для ресурса
	 */
	public Set<String> getResourcePaths(String path) {
		if (!isValidPath(path))
			return null;
		
		// Trailing slashes are stripped and one is added back for the listed entries. "/css//"
		// lists "/css/a.css" and "/css/sub/", and "/" lists entries as "/a.txt".
		path = path.replaceAll("/+$", "");
		File f = new File(docbase, path);
		if (f.exists() && f.isDirectory()) {
			path = path + "/";
			Set<String> ret = new HashSet<String>();
			// Directory entries end with "/" and files do not.
			for (String t : f.list()) {
				File f1 = new File(f, t);
				if (f1.isDirectory())
					t = t + "/";
				ret.add(path + t);
			}
			return ret;
		}
		// Files and missing paths give null; only directories are listed.
		return null;
	}

	/**
	 * Получить ресурс
	 * @param path путь
	 * @return ресурс
	 */
	public URL getResource(String path) throws MalformedURLException {
		if (!isValidPath(path))
			return null;
		
		File f = new File(docbase, path);
		// Only regular files resolve; a directory gives null.
		if (f.exists() && f.isFile())
			return f.toURI().toURL();
		
		return null;
	}

	/**
	 * Получить ресурс как поток чтения
	 * @param path путь
	 * @return ресурс как поток
	 */
	public InputStream getResourceAsStream(String path) {
		if (!isValidPath(path))
			return null;
		
		File f = new File(docbase, path);
		if (f.exists() && f.isFile())
			try {
				// The caller closes the stream. A file that vanishes after the check surfaces as
				// an unchecked exception.
				return new FileInputStream(f);
			} catch (FileNotFoundException ex) {
				throw new RuntimeException(ex);
			}
		
		return null;
	}
	
	/**
	 * Задать переадресатор запросов
	 * @param dispatcher переадресатор
	 */
	public void setRequestDispatcher(RequestDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	/**
	 * Получить переадресатор запросов
	 */
	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		if (!isValidPath(path))
			return null;
		
		// Every valid path gets the same dispatcher. The path only decides between it and null.
		return dispatcher;
	}

	/**
	 * Получить переадресатор запросов по имени
	 */
	@Override
	public RequestDispatcher getNamedDispatcher(String path) {
		if (!isValidPath(path))
			return null;
		
		return dispatcher;
	}

	/**
	 * Получить конкретный сервлет по его имени
	 * @param name имя сервлета
	 * @return сервлет
	 */
	public Servlet getServlet(String name) throws ServletException {
		// Always null, and getServlets and getServletNames are always empty.
		return null;
	}

	/**
	 * Получить все прописанные сервлеты
	 * @return перечисление сервлетов
	 */
	public Enumeration<Servlet> getServlets() {
	    return Collections.enumeration(Collections.<Servlet>emptyList());
	}

	/**
	 * Получить имена всех сервлетов
	 * @return перечисление имен
	 */
	public Enumeration<String> getServletNames() {
	    return Collections.enumeration(Collections.<String>emptyList());
	}

	/**
	 * Выполнить логгирование
	 * @param msg сообщение для лога
	 */
	public void log(String msg) {
		// Plain messages go to info, and messages with an exception go to error.
		logger.info(msg);
	}
	
	/**
	 * Выполнить логгирование исключения
	 * @param exception исключение
	 * @param message сообщение для лога
	 */
	public void log(Exception exception, String message) {
		// Swaps the arguments and delegates to the Throwable overload.
		log(message, (Throwable)exception);
	}

	/**
	 * Выполнить логгирование исключения
	 * @param message сообщение для лога
	 * @param exception исключение
	 */
	public void log(String message, Throwable exception) {
		logger.error(message, exception);
	}

	/**
	 * Получить настоящий путь до файла с учетом docbase
	 * @param path путь относительный
	 * @return абсолютный путь на диске
	 */
	public String getRealPath(String path) {
		if (!isValidPath(path))
			return null;
		
		// Example: "/WEB-INF/web.xml" gives the absolute docbase path followed by that path. The
		// file does not have to exist.
		return new File(docbase, path).getAbsolutePath();
	}

	/**
	 * Получить данные о сервере
	 */
	public String getServerInfo() {
		// Fixed string of the form name/1.0.
		return String.format("%s/%s.%s", 
			 "Gelios", 1, 0);
	}

	/**
	 * Задать параметр инициализации
	 * @param name имя параметра
	 * @param value значение
	 */
	public void setInitParameter(String name, String value) {
		// Hashtable rejects null, so a null name or value throws NullPointerException.
		initParam.put(name, value);
	}
	
	/**
	 * Получить значение параметра по его имени
	 */
	public String getInitParameter(String name) {
		return initParam.get(name);
	}

	/**
	 * Получить параметры инициализации
	 * @return перечисление всех параметров
	 */
	public Enumeration<String> getInitParameterNames() {
		return initParam.keys();
	}

	/**
	 * Получить аттрибут
	 * @param name имя аттрибута
	 * @return аттрибут
	 */
	@Override
	public Object getAttribute(String name) {
		return attr.get(name);
	}
	
	/**
	 * Получить имена аттрибутов
	 * @return набор имен
	 */
	public Enumeration<String> getAttributeNames() {
		return attr.keys();
	}
	
	/**
	 * Задать аттрибут
	 * @param name имя аттрибута
	 * @param object значение аттрибута
	 */
	@Override
	public void setAttribute(String name, Object object) {
		// A null name or value throws NullPointerException, because Hashtable rejects null.
		attr.put(name, object);
	}
	
	/**
	 * Удалить аттрибут
	 * @param name имя аттрибута
	 */
	public void removeAttribute(String name) {
		attr.remove(name);
	}
	
	/**
	 * Задать имя контекста сервлетов
	 * @param servletContextName имя контекста
	 */
	public void setServletContextName(String servletContextName) {
		this.servletContextName = servletContextName;
	}

	/**
	 * Получить имя контекста сервлетов
	 */
	public String getServletContextName() {
		return servletContextName;
	}

}
