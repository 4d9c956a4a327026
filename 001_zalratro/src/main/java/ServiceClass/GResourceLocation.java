/*
 * Describes one configured resource, namely its alias, class name, data path, areas, caching flags
 * and properties, and builds the GResource from them. getResource loads the named class through
 * the stored class loader, inits it with these values, passes the client-cache flag to stream
 * resources and calls load. With cache on, the loaded instance is reused. An area written as
 * "anonymous", in any letter case, is stored as the empty string. Local resources are files under
 * dataLocation, returned as URLs or opened streams.
 */
package ServiceClass;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class GResourceLocation {
    private int     resourceType  = -1;
    /**
     * Only the last area passed to addAreas sets this flag: setAreas("admin", "anonymous") leaves
     * it true, while setAreas("anonymous", "admin") leaves it false. It starts true when no area
     * was ever set.
     */
    private boolean anonymousFlag = true;
    /**
     * The last built instance; getResource reuses it only while cache is true.
     */
    private GResource resource = null;
    protected String  alias = null;
    protected String className = null;
    protected Set<String> areas = new HashSet<>();
    protected String  dataLocation = null;
    protected boolean cache = false;
    protected boolean clientCache = false;
    protected final ClassLoader classLoader;
    private Hashtable<String, Object> params = new Hashtable<>();

    public GResourceLocation(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public GResourceLocation() {
        this(GResourceLocation.class.getClassLoader());
    }

    public void setAlias(String alias) {
        if(alias != null) {
            this.alias = alias.trim();
            }
        else {
            this.alias = null;
            }
        }

    public String getAlias() {
        return alias;
        }

    public void setClassName(String className) {
        // A null className fails here with a NullPointerException from trim.
        this.className = className.trim();
        }

    public String getClassName() {
        return className;
        }

    public void setArea(String area) {
        setAreas(area);
        }

    public void setAreas(String... areas) {
        setAreas(Arrays.asList(areas));
    }

    public void addAreas(String... areas) {
        addAreas(Arrays.asList(areas));
    }

    public void setAreas(Collection<String> data) {
        // Clearing does not reset anonymousFlag, so an empty collection keeps the previous flag
        // value.
        areas.clear();
        addAreas(data);
    }

    public void addAreas(Collection<String> data) {
        for(String area : data) {
            area = area.trim();
            if (area.equalsIgnoreCase("anonymous")) {
                area = "";
            }
            anonymousFlag = area.equals("");
            areas.add(area);
        }
    }

    public Collection<String> getAreas() {
        return Collections.unmodifiableCollection(areas);
        }

    public String getArea() {
        // Returns the text form of the set, such as "[, admin]" for anonymous plus admin; element
        // order follows the HashSet.
        return areas.toString();
        }

    public boolean isAnonymous() {
        return anonymousFlag;
    }

    public void setDataLocation(String dataLocation) {
        this.dataLocation = dataLocation.trim();
        }

    public String getDataLocation() {
        return dataLocation;
        }

    public void setCache(boolean cache) {
        this.cache = cache;
        }

    public boolean getCache() {
        return cache;
        }

    public void setClientCache(boolean clientCache) {
        this.clientCache = clientCache;
        }

    public boolean isClientCache() {
        return clientCache;
    }

    public GResource getResource(GResourceLocator locator) throws Exception
    {
        // With cache off, every call builds and loads a new instance. The field is assigned only
        // after load succeeds, so a failing load keeps the previous instance.
        if( !cache || resource == null) {
            GResource tmp=createResource(locator);
            setupResource(tmp, locator);
            resource = tmp;
            }

        return resource;
        }

    public void compile(HttpServletRequest req, GResourceLocator locator) throws Exception {
        synchronized (this) {
            GResource r = createResource(locator);
            if (!(r instanceof JavaResource))
                throw new Exception("Ресурс не требует компиляции: " + dataLocation);
            // Dropping the cached instance makes the next getResource rebuild it after
            // compilation, even with cache on.
            resource = null;
            ((JavaResource)r).compile(req);
        }
    }

    /** Local resource URL retrieval. */
    public URL getLocalResource(String name) throws Exception {
        // A null name means dataLocation itself names the file. A relative dataLocation resolves
        // against the process working directory.
        File f = (name != null ? new File(dataLocation, name) : new File(dataLocation));
        if (!f.exists() || !f.isFile()) return null;
        return f.toURI().toURL();
        }

    /** Local resource input stream retrieval. */
    public InputStream getLocalResourceAsStream(String name) throws Exception {
        URL url = getLocalResource(name);
        return (url != null) ? url.openStream() : null;
        }

    public void setResourceType(int idtype)
    {
        resourceType = idtype;
    }

    public int getResourceType()
    {
        return resourceType;
    }

    private GResource createResource(GResourceLocator locator) throws Exception {
        // The class needs an accessible no-argument constructor and must extend GResource, or this
        // throws.
        GResource ret = (GResource)classLoader.loadClass(className).newInstance();
        ret.init(alias, dataLocation, locator, classLoader);
        ret.setLocation(this);
        return ret;
    }

    private void setupResource(GResource resource, GResourceLocator locator) throws Exception {
        if(resource instanceof StreamResource) {
            ((StreamResource)resource).setClientCache(clientCache);
            }

        resource.load();
        }

    public void setProperty(String key, Object value) {
        params.put(key, value);
    }

    public <T> T getProperty(String key) {
        // Unchecked cast: a value of another type fails with ClassCastException only where the
        // caller assigns it.
        return (T)params.get(key);
    }

}
