/*
 * A servlet that answers every GET and POST by choosing one of three paths: an authorization
 * handler, a command handler, or a resource found through a resource locator, which then writes
 * the response. init copies servlet init-params into a Properties table, works out the context
 * path and project root, loads the optional init and logger classes by reflection, settles the
 * charsets and cache flag, and loads the locator last, creating a default one when none was
 * injected. For each request, doGet sets the request charset, runs the init class on new sessions,
 * and tracks visits with a cookie named after the project name. It also collects Logger flag bits
 * that its finally block hands to the access logger. getResourceAlias builds a RequestInfo on the
 * request, and getDefaultResource later overwrites parts of it.
 */
package Servlets;

import ServiceClass.GInitClass;
import ServiceClass.GResource;
import ServiceClass.GResourceLocation;
import ServiceClass.GResourceLocator;

import zalratro.logger.Logger;
import zalratro.utils.HexBin;
import zalratro.utils.HttpRequestUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class GServlet extends HttpServlet
{
    // parameter names
    //

    /**
     * use-cache - использовать кэш (при возможности)
     */
    public static final String USE_CACHE = "use-cache";

    /**
     * request-charset - кодировка входящих запросов
     */
    public static final String REQUEST_CHARSET = "request-charset";

    /**
     * response-charset - кодировка исходящих ответов
     */
    public static final String RESPONSE_CHARSET = "response-charset";

    /**
     * logger - класс логирования запросов
     */
    public static final String LOGGER = "logger";

    /**
     * initclass - класс используемый для инициализации сессии
     */
    public static final String INITCLASS = "initclass";

    /**
     * default-resource - ресурс по умолчанию
     */
    public static final String DEFAULT_RESOURCE = "default-resource";

    /**
     * projectroot - путь к каталогу проекта.
     */
    public static final String PROJECTROOT = "projectroot";

    /**
     * projectname - имя проекта.
     */
    public static final String PROJECTNAME = "projectname";

    /**
     * contextpath - путь к каталогу регистрации приложения в web-сервере.
     */
    public static final String CONTEXTPATH = "contextpath";

    private static final long serialVersionUID = 1L;

    /**
     * Holds init-param names in lower case with their values, plus the contextpath and projectroot
     * values written by init; getProperty reads only this table, not the servlet config.
     */
    private final Properties properties = new Properties();

    private String contextPath = null;
    private String projectRoot = null;
    private String projectName = null;
    private String defaultResource = null;
    /**
     * Set by the locator constructor or setResourceLocator, or created in init when still null;
     * doGet, errorPage and compile dereference it, so init must have completed first.
     */
    private GResourceLocator locator;
    /**
     * Stays null unless the initclass property names a class; then one instance is created in init
     * and called for every new session.
     */
    private GInitClass initClass = null;
    private Logger logger = null;

    private String requestCharset = null;
    private String responseCharset = null;
    /**
     * Starts true; init turns it off only when use-cache equals "false" in any letter case.
     */
    private boolean useCacheFlag = true;

    /**
     * Конструктор по умолчанию
     */
    public GServlet()
    {
        super();
    }

    /**
     * Конструктор с параметром
     *
     * @param locator -- искатель ресурсов
     */
    public GServlet(GResourceLocator locator)
    {
        super();
        // Because the field is already set, init keeps this locator instead of creating a default
        // one; a null argument fails on the next line with a NullPointerException.
        this.locator = locator;
        this.locator.setServlet(this);
    }

    @Override
    public void init() throws ServletException
    {
        super.init();

        try
        {
            // Must run first: every later step reads the properties table it fills.
            loadProperties();

            contextPath = getServletContext().getRealPath("/");
            // Stored before setupProjectRoot, which joins a relative projectroot to this property.
            setProperty(CONTEXTPATH, contextPath);

            setupProjectRoot();

            // projectname is mandatory; doGet builds the visit cookie name from it without a null
            // check.
            projectName = getProperty(PROJECTNAME);
            if (projectName == null)
            {
                throw new Exception("property not found: " + PROJECTNAME);
            }

            // May be null; getDefaultResource then falls back to the alias the locator maps for
            // "/".
            setDefaultResource(getProperty(DEFAULT_RESOURCE));
            setupInitClass();
            setupLogger();

            // With neither charset set, both become UTF-8; with only
            // response-charset=windows-1251, both become windows-1251.
            responseCharset = getProperty(RESPONSE_CHARSET);
            if (responseCharset == null)
            {
                responseCharset = "UTF-8";
            }

            requestCharset = getProperty(REQUEST_CHARSET);
            if (requestCharset == null)
            {
                requestCharset = responseCharset;
            }

            // Only the text "false" disables the cache; a missing value, "no" or "0" all leave it
            // enabled.
            setUseCacheFlag(!"false".equalsIgnoreCase(getProperty(GServlet.USE_CACHE)));

            log(String.format(
                    "servlet init:\r\n\tprojectName=%s\r\n\tprojectRoot=%s\r\n\tcontextPath=%s\r\n\tinitClass=%s\r\n\trequestCharset=%s\r\n\tresponseCharset=%s\r\n",
                    projectName, projectRoot, contextPath, initClass, requestCharset, responseCharset));

            if (locator == null)
            {
                // ресурс-локатор не задан извне - создаем по умолчанию.
                locator = new GResourceLocator(this);
            }

            // Runs after every field above is set; an exception here aborts init like any other.
            locator.load();

        }
        catch (ServletException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The named class needs an accessible no-argument constructor and must implement Logger, or
     * reflection or the cast throws and init fails; without the property doGet records nothing.
     */
    private void setupLogger() throws Exception
    {
        String className = getProperty(LOGGER);
        if (className != null)
        {
            logger = (Logger) Class.forName(className).newInstance();
        }
    }

    /**
     * Same reflective pattern as setupLogger, for the class that prepares new sessions.
     */
    private void setupInitClass() throws Exception
    {
        String className = getProperty(INITCLASS);
        if (className != null)
        {
            initClass = (GInitClass) Class.forName(className).newInstance();
        }
    }

    /**
     * Устанавливает искатель ресурсов.
     *
     * @param locator
     */
    public void setResourceLocator(GResourceLocator locator)
    {
        this.locator = locator;
    }

    /**
     * Возвращает искатель ресурсов.
     *
     * @return
     */
    public GResourceLocator getResourceLocator()
    {
        return locator;
    }

    public void setDefaultResource(String defaultResource)
    {
        this.defaultResource = defaultResource;
    }

    public String getDefaultResource()
    {
        return defaultResource;
    }

    public void setResponseCharset(String response_charset)
    {
        this.responseCharset = response_charset;
    }

    public String getResponseCharset()
    {
        return this.responseCharset;
    }

    public String getRequestCharset()
    {
        return this.requestCharset;
    }

    public void compile(String name, HttpServletRequest request) throws Exception
    {
        // Fails with an exception naming the resource when the locator has no location for it;
        // otherwise the location compiles itself, with the locator passed back to it.
        GResourceLocation tmp = locator.getResourceLocation(name);
        if (tmp == null)
        {
            throw new Exception(String.format("Ресурс \"%s\" не найден", name));
        }
        tmp.compile(request, locator);
    }

    public String getContextPath()
    {
        return contextPath;
    }

    public String getProjectRoot()
    {
        return projectRoot;
    }

    public String getProjectName()
    {
        return projectName;
    }

    /**
     * Turns projectroot into an absolute path and writes it back to the properties. Without the
     * property it only logs and uses the context path. A relative value such as "web" becomes
     * contextpath/web, and a path that does not exist aborts init.
     */
    private void setupProjectRoot() throws Exception
    {
        projectRoot = getProperty(PROJECTROOT);
        if (projectRoot == null)
        {
            log("property not found: " + PROJECTROOT);
            projectRoot = contextPath;
        }
        else
        {
            File dir = new File(projectRoot);
            if (!dir.isAbsolute())
            {
                dir = new File(getProperty(CONTEXTPATH), projectRoot);
            }

            if (!dir.exists())
            {
                throw new Exception("path not found: " + dir.getAbsolutePath());
            }

            projectRoot = dir.getAbsolutePath();
        }

        setProperty(PROJECTROOT, projectRoot);
    }

    /*
     * Загрузка параметров из параметров сервлета (init-params).
     */
    protected void loadProperties()
    {
        // Names are lower-cased, so an init-param "ProjectName" is found as "projectname"; values
        // keep their case, and two names differing only in case collide, with the last one
        // enumerated winning.
        Enumeration<?> e = getInitParameterNames();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            setProperty(name.toLowerCase(), getInitParameter(name));
        }
    }

    public void setProperty(String name, String value)
    {
        // A null name or value makes the underlying Hashtable throw NullPointerException.
        properties.setProperty(name, value);
    }

    public String getProperty(String name)
    {
        return properties.getProperty(name);
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        // Declared outside the try so the finally block can log them on every path; "@unknown"
        // remains when a failure comes before any handler sets a location.
        String dataLocation = "@unknown";
        int flags = 0;

        log(HttpRequestUtils.getRequestURL(req));

        {
            // Echoes the full request URL, query string included, in a RequestUrl header, set
            // before any output can commit the response.
            StringBuilder url = new StringBuilder(req.getRequestURL());
            String q = req.getQueryString();
            if (q != null)
            {
                url.append("?").append(q);
            }
            res.setHeader("RequestUrl", url.toString());
        }

        try
        {
            try
            {
                // Must precede every getParameter call below, or the container may already have
                // decoded the parameters with its default charset.
                req.setCharacterEncoding(requestCharset);

                // getSession() creates a session when none exists; the init class runs for a
                // session only while isNew reports it as new.
                HttpSession session = req.getSession();

                if (session.isNew())
                {
                    if (initClass != null)
                    {
                        initClass.init(session);
                    }
                    // Each bit is added at most once per request, so += acts like setting the bit.
                    flags += Logger.NEW_SESSION_BIT;
                }

                // The cookie name comes from the UTF-8 bytes of projectName, which init has
                // already checked is not null.
                String appCookieName = HexBin.encode(projectName.getBytes("utf-8"));

                {
                    // A missing or unreadable cookie gives null, which marks the request as a
                    // first visit.
                    Date lastVisit = getLastVisit(req, appCookieName);
                    if (lastVisit == null)
                    {
                        flags += Logger.FIRST_VISIT_BIT;
                    }
                }

                // Reissued on every request with the current time in milliseconds, so it always
                // holds the latest visit; path "/" sends it for the whole host, and the maximum
                // age keeps it for good.
                Cookie c = new Cookie(appCookieName, Long.toString(System.currentTimeMillis()));
                c.setPath("/");
                c.setMaxAge(Integer.MAX_VALUE);
                res.addCookie(c);

                {
                    // авторизация
                    String authorization = req.getParameter("authorization");
                    // Authorization comes before command, and both come before resource lookup;
                    // the return skips the rest, but the finally block still logs.
                    if (authorization != null)
                    {
                        dataLocation = "@authorization=" + authorization;
                        doAuthorization(req, res, authorization);
                        return;
                    }
                }

                {
                    // проверка команды
                    String command = req.getParameter("command");
                    if (command != null)
                    {
                        dataLocation = "@command=" + command;
                        doCommand(command, req, res);
                        return;
                    }
                }

                // получение ресурса
                GResource r = resolveResource(req);
                // Taken before writing, so a failed write is still logged against this resource.
                dataLocation = r.getDataLocation();

                // должен отдать данные
                r.writeToResponse(req, res);
            }
            catch (Exception ex)
            {
                // ServletException and IOException go to the container without ERROR_BIT; every
                // other exception sets ERROR_BIT and produces an error page.
                if (ex instanceof ServletException)
                {
                    throw (ServletException) ex;

                }
                else if (ex instanceof IOException)
                {
                    throw (IOException) ex;
                }

                flags += Logger.ERROR_BIT;
                errorPage(req, res, ex);

            }
        }
        finally
        {
            // добавление записи в журнал обращений
            try
            {
                // A logger failure goes only to the servlet log and never replaces the response or
                // an exception already in flight.
                if (logger != null)
                {
                    logger.addLog(req, dataLocation, flags);
                }
            }
            catch (Exception ex)
            {
                log("logger error", ex);
            }
        }
    }

    /**
     * Возвращает ресурс (запрошенный или по умолчанию).
     *
     * @param req
     *
     * @throws Exception если ресурс не найден
     */
    private GResource resolveResource(HttpServletRequest req) throws Exception
    {
        // Must run first: it attaches the RequestInfo that getDefaultResource later changes.
        String alias = getResourceAlias(req);

        try
        {
            // компиляция ресурса
            locator.compile(alias, req);
        }
        catch (Exception ex)
        {
            // A compile failure is only logged; lookup goes on with whatever the locator can still
            // provide.
            log("Compile error", ex);
        }

        // Order of fallback: the requested alias, then the default resource, then an exception
        // naming the alias.
        GResource r = locator.getResource(alias, req);
        if (r != null)
        {
            // ресурс найден
            return r;
        }

        r = getDefaultResource(req);
        if (r != null)
        {
            // ресурс не задан в запросе => путь по умолчанию.
            return r;
        }

        throw new Exception("Ресурс не найден: " + alias);
    }

    /**
     * Определяет ресурс по умолчанию
     *
     * @param req
     *
     * @return
     *
     * @throws Exception
     *
     */
    private GResource getDefaultResource(HttpServletRequest req) throws Exception
    {
        // Tries default-resource first, then the alias mapped for "/". A match overwrites the
        // resource name and sets resourcePath to the raw path info. For example, "/foo/bar" with
        // default "main" gives name "main" and resourcePath "/foo/bar", keeping the leading slash
        // that getResourceAlias strips.
        if (defaultResource != null)
        {
            GResource r = locator.getResource(defaultResource, req);
            if (r != null)
            {
                // ресурс по умолчанию
                RequestInfo info = RequestInfo.getRequestInfo(req);
                info.setResourceName(defaultResource);
                info.setResourcePath(req.getPathInfo());
                return r;
            }
        }

        // ресурс по умолчанию не заполнен => берем '/'.
        String alias = locator.getResourceAlias("/");
        if (alias != null)
        {
            GResource r = locator.getResource(alias, req);
            if (r != null)
            {
                // ресурс по умолчанию
                RequestInfo info = RequestInfo.getRequestInfo(req);
                info.setResourceName(alias);
                info.setResourcePath(req.getPathInfo());
                return r;
            }
        }

        return null;
    }

    /**
     * Example: path info "/docs/a/b" is stored as requestPath "docs/a/b". With no mapping found,
     * the key is "docs", and the alias is the one mapped for "docs", or "docs" itself. What
     * remains, "/a/b", is stored as resourcePath "a/b".
     */
    private String getResourceAlias(HttpServletRequest req)
    {

        // A fresh RequestInfo is attached to each request here; getDefaultResource reads it back
        // through RequestInfo.getRequestInfo.
        RequestInfo info = new RequestInfo();
        RequestInfo.setRequestInfo(req, info);

        String path = req.getPathInfo();
        if (path == null)
        {
            path = "";
        }

        if (path.startsWith("/"))
        {
            // удаление начального '/'
            path = path.substring(1);
        }

        info.setRequestPath(path);

        if (path.isEmpty())
        {
            // путь не задан
            String alias = req.getParameter("resource");
            // No path info: the "resource" parameter picks the resource, and when it is missing or
            // empty the name is "index".
            if (alias == null || alias.isEmpty())
            {
                alias = "index";
            }

            info.setResourceName(alias);
            return alias;
        }

        // The substring below assumes the key is a leading part of path.
        String key = locator.findResourceMapping(path);
        if (key == null || key.isEmpty())
        {
            // поиск не дал результата => берем всё до первого '/'.
            key = path.split("/")[0];
        }
        // попытка найти альтернативу.
        String alias = locator.getResourceAlias(key);
        if (alias == null)
        {
            // если не найдено берем исходное значение.
            alias = key;
        }

        info.setResourceName(alias);

        // path содержит путь внутри ресурса (первая часть удалена)
        path = path.substring(key.length());

        if (!path.isEmpty())
        {
            // присутствует дополнительный путь к ресурсу
            if (path.startsWith("/"))
            {
                // избавляемся от начального..
                path = path.substring(1);
            }
            // сохраняем в свойствах (resourcePath)
            info.setResourcePath(path);
        }

        return alias;
    }

    protected void doAuthorization(HttpServletRequest req,
            HttpServletResponse res, String authorization) throws Exception
    {
        // A new AuthServlet is created on every call and given the servlet's locator.
        new AuthServlet().doGet(authorization, locator, req, res);
    }

    protected void doCommand(
            String command, HttpServletRequest req, HttpServletResponse res)
            throws Exception
    {
        // Hands this servlet itself to the static command handler, along with the locator.
        AdminServlet.doGet(this, command, locator, req, res);
    }

    /**
     * Only the first cookie with the matching name is read; any failure, such as a non-numeric
     * value, yields null, which doGet treats as a first visit.
     */
    private Date getLastVisit(HttpServletRequest req, String appCookieName)
    {
        try
        {
            Cookie c[] = req.getCookies();
            if (c == null)
            {
                return null;
            }

            for (int i = 0; i < c.length; i++)
            {
                if (appCookieName.equals(c[i].getName()))
                {
                    return new Date(Long.parseLong(c[i].getValue()));
                }
            }

            return null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Name of the locator resource used as a custom error page; without it stdErrorPage is used.
     */
    private static final String STDERRORPAGE = "stderrorpage";

    /**
     * Возвращает страницу об ошибке
     *
     * @param req
     * @param res
     * @param e
     *
     * @throws IOException
     *
     */
    public void errorPage(HttpServletRequest req, HttpServletResponse res,
            Throwable e) throws IOException, ServletException
    {
        try
        {
            // Once the response is committed nothing more can be written, so the error goes to the
            // container wrapped in a ServletException.
            if (res.isCommitted())
            {
                throw new ServletException(e);
            }

            GResource r = locator.getResource(STDERRORPAGE, req);
            if (r != null)
            {
                // The custom page gets the failure through the "exception" request attribute.
                req.setAttribute("exception", e);
                r.writeToResponse(req, res);
            }
            else
            {
                stdErrorPage(req, res, e);
            }
            // Logged only after a page was written; exceptions from writing it go to the catches
            // below, with anything other than IOException or ServletException wrapped.
            log("error page", e);
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (ServletException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new ServletException(ex);
        }
    }

    public void stdErrorPage(HttpServletRequest request,
            HttpServletResponse response, Throwable e)
            throws IOException, ServletException
    {
        // Set before getWriter so the writer encodes with responseCharset.
        response.setContentType(
                "text/html; charset=" + responseCharset);

        // Only an HttpError changes the status; for other exceptions the status stays as it was.
        if (e instanceof HttpError)
        {
            HttpError h = (HttpError) e;
            response.setStatus(h.getStatusCode());
        }

        PrintWriter out = response.getWriter();
        try
        {
            out.print("<html>");
            out.print("<head><title>Ошибка</title></head>");
            out.print("<body>");
            out.print("<b style='color: red;'>class:</b><br>");
            out.print(e.getClass() + "<br><br>");
            out.print("<b style='color: red;'>message:</b><br>");
            // String.valueOf turns a null message into "null", so escapeHtml never receives null.
            out.print(escapeHtml(String.valueOf(e.getMessage())) + "<br><br>");
            out.print("<b style='color: red;'>stack trace:</b><br>");
            out.print("<pre>");
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            out.print(escapeHtml(trace.toString()));
            out.print("</pre>");
            out.print("</body>");
            out.print("</html>");
        }
        finally
        {
            // Closing in finally ends the response even if printing fails.
            out.close();
        }
    }

    // экранирование текста для вывода в HTML
    private static String escapeHtml(String s)
    {
        // Replaces five characters and copies the rest; for example a<b&"c" becomes
        // a&lt;b&amp;&quot;c&quot;.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        // POST follows exactly the same path as GET, parameters and logging included.
        this.doGet(req, res);
    }

    /* (non-Javadoc)
     * @see javax.servlet.GenericServlet#destroy()
     */
    public void destroy()
    {
        try
        {
            // Throwable is caught, so a failing locator, or one that is null because init failed,
            // is only logged.
            locator.clear();
        }
        catch (Throwable ex)
        {
            log("destroy error", ex);
        }
    }

    public boolean isUseCacheFlag()
    {
        return useCacheFlag;
    }

    public void setUseCacheFlag(boolean useCacheFlag)
    {
        this.useCacheFlag = useCacheFlag;
    }

}
