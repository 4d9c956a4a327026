package Servlets;

import javax.servlet.http.HttpServletRequest;

/**
 * Сведения о разборе пути запроса (имя ресурса и путь внутри него),
 * хранятся в атрибуте запроса
 */
public class RequestInfo
{
	private static final String ATTRIBUTE = RequestInfo.class.getName();

	private String resourceName;
	private String resourcePath;
	private String requestPath;

	public static RequestInfo getRequestInfo(HttpServletRequest req)
	{
		return (RequestInfo) req.getAttribute(ATTRIBUTE);
	}

	public static void setRequestInfo(HttpServletRequest req, RequestInfo info)
	{
		req.setAttribute(ATTRIBUTE, info);
	}

	public String getResourceName()
	{
		return resourceName;
	}

	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	/** путь внутри ресурса */
	public String getResourcePath()
	{
		return resourcePath;
	}

	public void setResourcePath(String resourcePath)
	{
		this.resourcePath = resourcePath;
	}

	/** путь запроса без начального '/' */
	public String getRequestPath()
	{
		return requestPath;
	}

	public void setRequestPath(String requestPath)
	{
		this.requestPath = requestPath;
	}
}
