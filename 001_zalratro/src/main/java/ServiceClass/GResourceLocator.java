/*
 * Central registry for a servlet application. It holds resource locations by alias, a
 * path-to-alias map, user areas, database connection aliases, attributes and a cache. load and
 * reload clear it, register connection aliases from the project config, run the loader class named
 * by the locatorloader property, then add built-in directory components and the captcha resource.
 * getResource resolves an alias and checks the session's login and password. Unauthorised users
 * asking for protected resources get an authorization resource instead. Properties, paths and
 * charset come from the attached GServlet.
 */
package ServiceClass;

import Servlets.AliasInfo;
import Servlets.GConfig;
import Servlets.GServlet;

import zalratro.db.storedproc.GlobalMetadataRepository;
import zalratro.dbcp.PoolableConnection;
import zalratro.utils.HttpRequestUtils;
import zalratro.utils.TreeMap;
import zalratro.utils.Utils;
import zalratro.utils.captcha.CaptchaResource;

import java.io.File;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import pooledConnection.DBConnect;

public class GResourceLocator {

    /**
     * Alias по умолчанию, через него осуществляется
     * доступ к базе данных.
     */
    public final static String ROOTALIAS    = "rootalias";
    /**
     * Имя класса для загрузки данных конфигурации приожения
     */
    public final static String LOCATORLOADER = "locatorloader";

    /**
     * The alias served when getResource receives a null alias.
     */
    public final static String RESOURCE_INDEX = "index";
    /**
     * The alias of the application's own login resource; it is used only when that location is
     * anonymous.
     */
    public final static String RESOURCE_AUTHORIZATION = "authorization";
    /**
     * Keyed by alias; addLocation replaces an earlier location that has the same alias.
     */
    private final Hashtable<String, GResourceLocation> resources = new Hashtable<>();
    /**
     * Path-to-alias map. findResourceMapping asks it for the best matching key, and each added
     * location maps its own alias as a path.
     */
    private final TreeMap<String> resourceMapping = new TreeMap<>("/", true);
    private final GAreas areas = new GAreas();
    private final ConnectionManager connectionManager = new ConnectionManager();
    /**
     * attrs survive clear and reload, whereas cache is emptied by them.
     */
    private final Hashtable<String, Object> attrs = new Hashtable<>();
    private final Hashtable<String, Object> cache = new Hashtable<>();
    private GServlet servlet;

    /**
     * Leaves servlet null, so setServlet must be called before any property, path or
     * root-connection method.
     */
    public GResourceLocator() {
    }

    public GResourceLocator(GServlet servlet) {
        this.servlet = servlet;
        // Registers itself with the servlet, so the two hold references to each other.
        servlet.setResourceLocator(this);
    }

    public void load() throws Exception {
        reload();
    }

    public void reload() throws Exception {
        // Everything is cleared before loading, so if innerLoad throws, the locator is left
        // without resources; attributes are kept.
        clear();
        innerLoad();
    }

    public void reconnect() {
        // Calls close on the connection manager and clears the global metadata cache; resources
        // and users in this locator are untouched.
        connectionManager.close();
        GlobalMetadataRepository.INSTANCE.clearCache();
    }

    public void clear() {
        resources.clear();
        resourceMapping.clear();
        areas.clear();
        cache.clear();
        connectionManager.clear();
    }

    protected void innerLoad() throws Exception {
        String className = getProperty(LOCATORLOADER);
        if (className == null) {
            throw new Exception("property not found: " + LOCATORLOADER);
        }
        // The property must name a GResourceLocatorConfigLoader subclass, or the cast throws.
        GResourceLocatorConfigLoader loader = (GResourceLocatorConfigLoader) Utils.newInstance(className);
        // Connection aliases are registered before the loader runs, so connections are already
        // available through this locator while it loads.
        initConnectionManager();
        loader.load(getProjectRoot(), this);
        // Built-in components are added last, so they replace any configured location with the
        // alias fckeditor or ext.
        sysComponentsLoad(loader);
    }

    private void initConnectionManager() throws Exception {
        setAliases(GConfig.getConfig(getProjectRoot()).getAliases());
    }

    protected void sysComponentsLoad(GResourceLocatorConfigLoader loader) throws Exception{
        GResourceLocationExt tmp;
        // fckeditor
        tmp = new GResourceLocationExt(loader.getClassLoader());
        tmp.setAlias("fckeditor");
        tmp.setClassName(DirectoryResource.class.getName());
        // An empty area marks the location anonymous, so no login is required for it.
        tmp.setArea("");
        tmp.setDataLocation("components" + File.separator + "fck");
        tmp.setRelativePath("components" + File.separator + "fck");
        // No server-side cache, so each request builds a new DirectoryResource; client caching is
        // turned on.
        tmp.setCache(false);
        tmp.setClientCache(true);
        addLocation(tmp);

        // ext
        tmp = new GResourceLocationExt(loader.getClassLoader());
        tmp.setAlias("ext");
        tmp.setClassName(DirectoryResource.class.getName());
        tmp.setArea("");
        tmp.setDataLocation("components" + File.separator + "ext");
        tmp.setRelativePath("components" + File.separator + "ext");
        tmp.setCache(false);
        tmp.setClientCache(true);
        addLocation(tmp);

        CaptchaResource.register(this);
    }

    public void setProperty(String name, String value) {
        servlet.setProperty(name, value);
    }

    public String getProperty(String name) {
        return servlet.getProperty(name);
    }

    public String getContextPath() {
        return servlet.getContextPath();
    }

    public String getProjectRoot() {
        return servlet.getProjectRoot();
    }

    public String getProjectName() {
        return servlet.getProjectName();
    }

    public void setServlet(GServlet servlet) {
        this.servlet = servlet;
    }

    public GServlet getServlet() {
        return servlet;
    }

    public Enumeration<String> getResourceAliases() {
        return resources.keys();
    }

    public GResourceLocation getResourceLocation(String alias) {
        return resources.get(alias);
        }

    public void addLocation(GResourceLocation location) {
        resources.put(location.getAlias(), location);
        // The alias doubles as its mapping path, so getResourceAlias(alias) returns the alias
        // itself.
        setResourceMapping(location.getAlias(), location.getAlias());
        }

    public void setResourceMapping(String path, String alias) {
        resourceMapping.put(path, alias);
        }

    public String findResourceMapping(String path) {
        return resourceMapping.bestMatchKey(path);
        }

    public String getResourceAlias(String path) {
        return resourceMapping.get(path);
        }

    public void setAliases(AliasInfo[] aliases) {
        // Each alias is registered separately. A failing one is printed and skipped, so the rest
        // still register.
        for(int i = 0; i < aliases.length; i++) {
            try {
                connectionManager.setAlias(aliases[i]);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public PoolableConnection getConnection(String alias) throws SQLException {
        return connectionManager.getConnection(alias);
    }

    public String getRootAlias() {
        return servlet.getProperty(ROOTALIAS);
    }

    public PoolableConnection getRootConnection() throws SQLException {
        String alias = getRootAlias();
        // A missing rootalias property raises a RuntimeException rather than an SQLException.
        if (alias == null) throw new RuntimeException("property not found: " + ROOTALIAS);
        return getConnection(getRootAlias());
    }

    public DBConnect getConnect(String alias) throws Exception {
        return new DBConnect(getConnection(alias));
        }

    public DBConnect getRootConnect() throws Exception {
        return new DBConnect(getRootConnection());
        }

    private GResource getAutorization(HttpServletRequest request, GResourceLocation location) throws Exception{
        // SOAP requests always get the default authorization resource and store no redirect.
        if (HttpRequestUtils.isSOAPRequest(request)) {
            return DefaultAuthorizationResource.getInstance(this);
        }
        else {
            // The requested URI is kept in the session under redirect before a login resource is
            // returned.
            request.getSession().setAttribute("redirect",
                    HttpRequestUtils.getRequestURI(request));
            GResourceLocation t = getResourceLocation(RESOURCE_AUTHORIZATION);
            // A configured authorization location is used only if it is anonymous. Otherwise, or
            // when none exists, the default instance is returned.
            if (t != null && t.isAnonymous()) {
                return t.getResource(this);
            }
            else {
                return DefaultAuthorizationResource.getInstance(this);
            }
        }
    }

    public GResource getResource(String alias, HttpServletRequest request,
            HttpServletResponse response, boolean autorization)
            throws Exception {
        // The response is not used; this overload only forwards.
        return getResource(alias, request, autorization);
    }

    public GResource getResource(String alias, HttpServletRequest request, boolean autorization)
            throws Exception {
        if (alias == null) {
            alias = new String(RESOURCE_INDEX);
        }
        GResourceLocation t = getResourceLocation(alias);
        if (t == null) {
            // An unknown alias gives null instead of an error, so callers must check.
            return null;
        }
        HttpSession s = request.getSession();
        String login = toString(s.getAttribute("login"));
        String password = toString(s.getAttribute("password"));
        // Session credentials are checked again on every request, and userInfo in the session is
        // refreshed or removed to match.
        GUserInfo ui = authenticateUser(login, password) ?
                areas.getUserInfo(login) : null;
        if (ui != null) {
            s.setAttribute("userInfo", ui);
        }
        else {
            s.removeAttribute("userInfo");
        }
        // Authorization is demanded only for a non-anonymous location when checking is requested
        // and the user is unknown or userInRole rejects the login for the location's areas.
        if (!t.isAnonymous() && autorization && (ui == null || !areas.userInRole(login, t.getAreas()))) {
            return getAutorization(request, t);
        }
        return t.getResource(this);
    }

    public GResource getResourceAutorization(HttpServletRequest request) throws Exception {
        // getAutorization never reads the null location passed here.
        return getAutorization(request, null);
    }

    private String toString(Object obj) {
        return (obj != null) ? obj.toString() : null;
    }

    /**
     * setup and reload resources
     */
    public GResource getResource(String alias, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return getResource(alias, request);
    }

    /**
     * setup and reload resources
     */
    public GResource getResource(String alias, HttpServletRequest request)
            throws Exception {
        // Authorization checking is on by default for these overloads.
        return getResource(alias, request, true);
        }

    public void addUser(String user, String password, String area, GUserInfo userInfo) {
        areas.addUser(user, password, area, userInfo);
    }

    public void updateUser(String user, String password, String area, GUserInfo userInfo) {
        areas.updateUser(user, password, area, userInfo);
    }

    public void removeUser(String user) {
        areas.removeUser(user);
    }

    public void addUser(String user, String password, GUserInfo userInfo) {
        areas.addUser(user, password, userInfo);
        }

    public void addRole(String area, String user) {
        areas.addRole(area, user);
        }

    public boolean authenticateUser(String user, String password) {
        // A null login or password fails at once, without consulting the areas.
        return (user != null && password != null && areas.checkPassword(user, password));
        }

    public boolean www_authenticate(HttpServletRequest req) throws Exception {
        String authHeader = req.getHeader("Authorization");

        if (authHeader == null)
            return false;

        // For a header "Basic <token>", the first token selects the scheme, matched ignoring case,
        // and the second is checked by the areas. Other schemes, or a missing token, give false.
        StringTokenizer st = new StringTokenizer(authHeader);
        if (!st.hasMoreElements()) return false;

        String type = st.nextToken();

        if ("basic".equalsIgnoreCase(type)) {
            return st.hasMoreTokens() ?
                    areas.isBasicAuthorizationValid(st.nextToken()) : false;
            }

        return false;
        }

    public boolean isAuthenticateCurrentUser(HttpServletRequest request) {
        return isAuthenticateCurrentUser(request.getSession());
    }

    public boolean isAuthenticateCurrentUser(HttpSession s) {
        // A null session counts as not authenticated.
        if (s == null) {
            return false;
        }
        return authenticateUser(toString(s.getAttribute("login")),
                toString(s.getAttribute("password")));
    }

    /* Информация об установленных соединениях */
    @Override
    public String toString() {
        return "GResourceLocator:\r\n" + " base-path: " + getContextPath()
                + "\r\n" + connectionManager;
    }

    public void setAttribute(String name, Object value) {
        attrs.put(name, value);
    }

    public Object getAttribute(String name) {
        return attrs.get(name);
    }

    public void removeAttribute(String name) {
        attrs.remove(name);
    }

    /**
     * Entries here are dropped by clear, so they last only until the next reload.
     */
    public void setToCache(String name, Object value) {
        cache.put(name, value);
    }

    public Object getFromCache(String name) {
        return cache.get(name);
    }

    public void removeFromCache(String name) {
        cache.remove(name);
    }

    public void compile(String name, HttpServletRequest request) throws Exception {
        servlet.compile(name, request);
    }

    public String getResponseCharset() {
        return getServlet().getResponseCharset();
    }
}
