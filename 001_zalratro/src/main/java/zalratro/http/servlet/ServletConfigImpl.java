package zalratro.http.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Name and init parameters of one servlet, bound to the context it was created with.
 */
public class ServletConfigImpl implements ServletConfig {
	
	/** Контейнер сервлета */
	private final ServletContextImpl servletContext;
	/** Параметры инициализации */
	private final Hashtable<String, String> initParams = new Hashtable<String, String>();
	/** Имя сервлета */
	private String servletName;
	
	/**
	 * Конструктор.
	 * Задаем контейнер сервлета
	 * @param servletContext контейнер сервлета
	 */
	public ServletConfigImpl(ServletContextImpl servletContext) {
		this.servletContext = servletContext;
	}
	
	/**
	 * Задать параметр инициализации
	 * @param name имя
	 * @param value значение
	 */
	public void setInitParameter(String name, String value) {
		// Hashtable rejects null, so a null name or value throws NullPointerException.
		initParams.put(name, value);
	}
	
	/**
	 * Задать имя сервлета
	 * @param servletName имя сервлета
	 */
	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	/**
	 * Получить контейнер сервлета
	 */
	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * Получить имя сервлета
	 */
	@Override
	public String getServletName() {
		return servletName;
	}

	/**
	 * Получить значение параметра по его имени
	 */
	@Override
	public String getInitParameter(String name) {
		return initParams.get(name);
	}
	
	/**
	 * Получить имена всех параметров инициализации
	 */
	@Override
	public Enumeration<String> getInitParameterNames() {
		// Enumerates the keys of the live parameter table.
		return initParams.keys();
	}
}
