/*
 * Adapts an HttpRequest to the servlet request interface. The constructor records the method, URI,
 * query string and cookies, then reads the headers to set the content type, charset, locale and
 * server host and port. Most other getters delegate to the wrapped request and rethrow its
 * RemoteException as RuntimeException. Parameters are parsed lazily on first access, from the
 * query string and, for form-encoded POST requests, from the body. The body is exposed through
 * either getInputStream or getReader but not both, and the path methods depend on contextPath and
 * servletPath, which callers set after construction.
 */
package zalratro.http.servlet;

import zalratro.http.HttpRequest;
import zalratro.http.HttpUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Реализация интерфейса javax.servlet.http.HttpServletRequest
 */
public class HttpServletRequestImpl implements HttpServletRequest
{
	private static final Logger logger = LoggerFactory.getLogger(HttpServletRequestImpl.class);

	private final HttpRequest req;

	private final String method;
	private final String requestURI;
	private final String queryString;
	private final Cookie[] cookies;

	private HttpSession session = null;
	private String contentType = null;
	private String charset = "UTF-8";
	private String contextPath = "";
	private String servletPath = "/";

	public HttpServletRequestImpl(HttpRequest req) throws Exception
	{
		this.req = req;

		this.method = req.getMethod();
		this.requestURI = req.getRequestURI();
		this.queryString = req.getQueryString();
		this.cookies = req.getCookies();

		// Replaces the UTF-8 default with the request's URI encoding; parseContentType then
		// overrides it when Content-Type carries a charset, so the header takes precedence.
		charset = req.getURIEncoding();

		parseContentType();
		parseLocale();
		parseHost();
	}

	public HttpRequest getRequest()
	{
		return req;
	}

	@Override
	public String getAuthType()
	{
		return null;
	}

	@Override
	public Cookie[] getCookies()
	{
		return cookies;
	}

	@Override
	public long getDateHeader(String name)
	{
		String t = getHeader(name);
		if (t == null)
		{
			return -1;
		}
		// HttpUtils.toDate reports an unparsable value as -1, which is thrown as
		// IllegalArgumentException, so a returned -1 only ever means the header is absent.
		long d = HttpUtils.toDate(t);
		if (d == -1)
		{
			throw new IllegalArgumentException("Значение заголовка '" + name + "' не является датой.");
		}
		return d;
	}

	@Override
	public String getHeader(String name)
	{
		try
		{
			return req.getHeader(name);
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Enumeration<String> getHeaders(String name)
	{
		try
		{
			return Collections.enumeration(Arrays.asList(req.getHeaders(name)));
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Enumeration<String> getHeaderNames()
	{
		try
		{
			return Collections.enumeration(Arrays.asList(req.getHeaderNames()));
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public int getIntHeader(String name)
	{
		String t = getHeader(name);
		// An absent header gives -1; a present but non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		return t != null ? Integer.parseInt(t) : -1;
	}

	@Override
	public String getMethod()
	{
		return method;
	}

	@Override
	public String getPathInfo()
	{
		if (!servletPath.endsWith("/*"))
		{
			return null;
		}

		String t = requestURI;
		if (t.startsWith(contextPath))
		{
			t = t.substring(contextPath.length());
		}

        String sp = servletPath.replaceAll("/\\*$", "");
		if (t.startsWith(sp))
        {
            t = t.substring(sp.length());
        }

        // Guarantees a leading slash; with the mapping above, URI "/app/api" leaves an empty
        // string that becomes "/".
        if (!t.startsWith("/"))
        {
            t = "/" + t;
        }
		return t;
	}

	public String getPathTranslated()
	{
		// Returns the same value as getPathInfo rather than a translated filesystem path.
		return getPathInfo();
	}

	public void setContextPath(String contextPath)
	{
		this.contextPath = contextPath;
	}

	@Override
	public String getContextPath()
	{
		return contextPath;
	}

	@Override
	public String getQueryString()
	{
		return queryString;
	}

	@Override
	public String getRemoteUser()
	{
		return null;
	}

	@Override
	public boolean isUserInRole(String role)
	{
		return false;
	}

	@Override
	public Principal getUserPrincipal()
	{
		return null;
	}

	@Override
	public String getRequestedSessionId()
	{
		// getSession returns null in this class, so this yields null.
		HttpSession s = getSession(false);
		return s != null ? s.getId() : null;
	}

	@Override
	public String getRequestURI()
	{
		return requestURI;
	}

	@Override
	public StringBuffer getRequestURL()
	{
		StringBuffer t = new StringBuffer();
		t.append(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort()).append(getRequestURI());
		return t;
	}

	public void setServletPath(String servletPath)
	{
		this.servletPath = servletPath;
	}

	@Override
	public String getServletPath()
	{
		// Для шаблона вида "/path/*" возвращается префикс без "/*", иначе путь запроса без контекста
		String t = requestURI;
		if (t.startsWith(contextPath))
		{
			t = t.substring(contextPath.length());
		}
		if (servletPath.endsWith("/*"))
		{
            String sp = servletPath.replaceAll("/\\*$", "");
			if (t.startsWith(sp))
			{
				return sp;
			}
		}
		if (!t.startsWith("/"))
		{
			t = "/" + t;
		}
		return t;
	}

	@Override
	public HttpSession getSession(boolean create)
	{
        // Сессия неподдерживается
		return null;
	}

	@Override
	public HttpSession getSession()
	{
		return getSession(true);
	}

	@Override
	public boolean isRequestedSessionIdValid()
	{
		return true;
	}

	@Override
    public boolean isRequestedSessionIdFromCookie()
    {
        // Какие-либо параметры сессии получать из запроса не получается
        return false;
    }

	@Override
    public boolean isRequestedSessionIdFromURL()
    {
        // Какие-либо параметры сессии получать из запроса не получается
        return false;
    }

	@Override
	public boolean isRequestedSessionIdFromUrl()
	{
		return isRequestedSessionIdFromURL();
	}

    private final Hashtable<String, Object> attrs = new Hashtable<String, Object>();

	@Override
	public Object getAttribute(String name)
	{
		return attrs.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames()
	{
		return attrs.keys();
	}

	@Override
	public String getCharacterEncoding()
	{
		return charset;
	}

	@Override
	public void setCharacterEncoding(String charset) throws UnsupportedEncodingException
	{
		// Affects getReader and parameter parsing only if called before their first use, since
		// both capture charset when they are created.
		this.charset = charset;
	}

	@Override
	public int getContentLength()
	{
		try
		{
			return req.getContentLength();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getContentType()
	{
		return contentType;
	}

    private ServletInputStream inputStream = null;

    @Override
	public ServletInputStream getInputStream() throws IOException
	{
		// The body stream is created once and cached, so repeated calls share one read position; a
		// previous getReader call makes this throw instead.
		if (inputStream == null)
        {
            if (reader != null)
            {
			    throw new IllegalStateException("Метод getReader() уже был выполнен для этого запроса.");
		    }
		    inputStream = new ServletInputStream()
		    {
			    // Runs when the anonymous stream is constructed, loading the whole body into
			    // memory through getContent.
			    final ByteArrayInputStream tmp = new ByteArrayInputStream(getContent());

			    @Override
			    public int read(byte[] b, int pos, int len) throws IOException
			    {
				    return tmp.read(b, pos, len);
			    }

			    @Override
			    public int read(byte[] b) throws IOException
			    {
				    return tmp.read(b);
			    }

			    @Override
			    public int read() throws IOException
			    {
				    return tmp.read();
			    }
		    };
        }
		return inputStream;
	}

	@Override
	public String getParameter(String name)
	{
		return params().getParameter(name);
	}

	@Override
	public Enumeration<String> getParameterNames()
	{
		return params().getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name)
	{
		return params().getParameterValues(name);
	}

	@Override
	public Map<String, String[]> getParameterMap()
	{
		return params().getParameterMap();
	}

	@Override
	public String getProtocol()
	{
		try
		{
			return req.getHttpVersion();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getScheme()
	{
		return isSecure() ? "https" : "http";
	}

	/**
	 * Set only by parseHost during construction.
	 */
	private String serverName;
	private int serverPort;

	@Override
	public String getServerName()
	{
		return serverName;
	}

	@Override
	public int getServerPort()
	{
		return serverPort;
	}

    private BufferedReader reader = null;

	@Override
	public BufferedReader getReader() throws IOException
	{
        if (reader == null)
        {
            if (inputStream != null)
            {
                throw new IllegalStateException("Метод getInputStream() уже был выполнен для этого запроса.");
            }
            // Uses charset as it stands at this call; an unknown charset name makes
            // InputStreamReader throw UnsupportedEncodingException.
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(getContent()), charset));
        }
		return reader;
	}

	@Override
	public String getRemoteAddr()
	{
		try
		{
			return req.getRemoteAddr();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getRemoteHost()
	{
		try
		{
			return req.getRemoteHost();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void setAttribute(String name, Object value)
	{
		// A null name or value makes Hashtable throw NullPointerException; clearing goes through
		// removeAttribute.
		attrs.put(name, value);
	}

	@Override
	public void removeAttribute(String name)
	{
		attrs.remove(name);
	}

	/**
	 * Starts as the JVM default and is replaced by parseLocale when Accept-Language names a
	 * language.
	 */
	private Locale locale = Locale.getDefault();

	@Override
	public Locale getLocale()
	{
		return locale;
	}

	@Override
	public Enumeration<Locale> getLocales()
	{
		// Only the single locale chosen by parseLocale is offered; later Accept-Language entries
		// are not kept.
		return Collections.enumeration(Arrays.asList(new Locale[]{locale}));
	}

	@Override
	public boolean isSecure()
	{
		try
		{
			return req.isSecure();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path)
	{
		// Нет реализации диспетчера сервлетов
		return null;
	}

	@Override
	public String getRealPath(String path)
	{
		return session != null ? session.getServletContext().getRealPath(path) : null;
	}

	@Override
	public int getRemotePort()
	{
		try
		{
			return req.getRemotePort();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getLocalName()
	{
		try
		{
			return req.getLocalName();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getLocalAddr()
	{
		try
		{
			return req.getLocalAddr();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public int getLocalPort()
	{
		try
		{
			return req.getLocalPort();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	// ----------------------------------------------------------------
	// Utils (Private):
	// ----------------------------------------------------------------

	private void parseContentType()
	{
		// The full header value, parameters included, is kept in contentType; e.g. "text/html;
		// charset=windows-1251" yields charset "windows-1251".
		contentType = getHeader("Content-Type"); // NOI18N
		if (contentType != null)
		{
			StringTokenizer st = new StringTokenizer(contentType, ";");
			// Only the second semicolon-separated token is checked, and the "charset=" prefix
			// match is case-sensitive, so a charset given as a later parameter is not picked up.
			if (st.countTokens() >= 2)
			{
				st.nextToken();
				String t = st.nextToken().trim();
				if (t.startsWith("charset="))
				{
					charset = t.substring("charset=".length()).trim();
				}
			}
		}
	}

	private boolean is_www_form_url_encoded()
	{
		// A prefix match, so trailing parameters such as "; charset=UTF-8" still qualify.
		return contentType != null && contentType.startsWith("application/x-www-form-urlencoded"); // NOI18N
	}

	/**
	 * Параметры запроса
	 */
	private Parameters params = null;

	private Parameters params()
	{
		// Both parse calls swallow any exception, so a bad charset or malformed %-escape leaves
		// only the parameters added before the failure.
		if (params == null)
		{
			// Формирование параметров запроса из параметров URL и данных запроса
			params = new Parameters();
			// Часть запроса после знака ? в строке запроса
			if (queryString != null)
			{
				try
				{
					// The query string is decoded without honoring a form charset field, using
					// charset as it stands at first parameter access.
					params.parse(queryString, charset);
				} catch (Exception e)
				{
				}
			}
			//	HTML формы (с method = POST) могут содержать в запросе дополнительные параметры
			if ("POST".equalsIgnoreCase(method) && is_www_form_url_encoded()) // NOI18N
			{
				// Часть запроса в теле сообщения
				try
				{
					// Body fields are added after query fields, so for a shared name getParameter
					// returns the query value; with use_x_form_charset true, a
					// HttpUtils.XFORM_FIELD_CHARCODE field switches decoding for the fields after
					// it.
					params.parse(req.getAsciiContent(), charset, true);
				} catch (Exception e)
				{
				}
			}
		}
		return params;
	}

	private byte[] getContent()
	{
		try
		{
			return req.getContent();
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	private void parseLocale()
	{
		String t = getHeader("Accept-Language");
		if (t != null)
		{
			// Only the first language range counts and weights are dropped: "ru-RU,ru;q=0.9" gives
			// "ru-RU", then Locale("ru", "RU").
			String lang = t.split(",")[0].split(";")[0].trim();
			if (!lang.isEmpty())
			{
				String[] p = lang.split("-", 2);
				locale = p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
			}
		}
	}

	private void parseHost()
	{
		// Host "example.com:8080" yields name "example.com" and port 8080; a missing or
		// non-numeric port falls back to the local port.
		String t = getHeader("Host");
		if (t != null)
		{
			StringTokenizer st = new StringTokenizer(t, ": ");
			serverName = st.nextToken();
			if (st.hasMoreTokens())
			{
				try
				{
					serverPort = Integer.parseInt(st.nextToken());
				} catch (NumberFormatException ex)
				{
					logger.debug(ex.toString());
					serverPort = getLocalPort();
				}
			} else
			{
				serverPort = getLocalPort();
			}
		} else
		{
			// Without a Host header the local name and port are used.
			serverName = getLocalName();
			serverPort = getLocalPort();
		}
	}
}
