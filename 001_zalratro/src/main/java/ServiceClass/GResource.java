/*
 * Abstract base for servable resources. A GResourceLocation creates an instance, calls init with
 * its alias, data path, locator and class loader, attaches itself with setLocation, then calls
 * load. Subclasses implement load and writeToResponse. XML configuration read from a stream or
 * InputSource is parsed, passed to loadOptions, then stored by loadConfig(Element) for getConfig.
 * Local file access goes through the attached location.
 */
package ServiceClass;

import zalratro.utils.LocalClassLoader;
import zalratro.utils.XmlUtils;

import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Базовый класс для ресурсов
 */
public abstract class GResource {

    /** Alias for the Resource */
    protected String alias = null;

    /** Data location. */
    private String   dataLocation = null;

    /** DOM conf */
    private Element config = null;

    /**
     * Set by setLocation. getLocalResource and getLocalResourceAsStream dereference it, so they
     * need a location attached first.
     */
    private GResourceLocation location = null;

    /** Resource Locator. */
    protected GResourceLocator locator = null;

    protected LocalClassLoader classLoader = null;
    private static final ClassLoader defaultClassLoader = GResource.class.getClassLoader();

    /** Resource initialization. */
    public void init(String alias, String dataLocation, GResourceLocator locator, ClassLoader classLoader) {
        this.alias             = alias;
        this.dataLocation      = dataLocation;
        this.locator           = locator;
        // Each init wraps the given loader in a new LocalClassLoader, replacing any earlier one.
        this.classLoader       = new LocalClassLoader(classLoader);
    }

    public void init(String alias, String dataLocation, GResourceLocator locator) {
        init(alias, dataLocation, locator, defaultClassLoader);
    }

    /** Data location retrieval. */
    public String getDataLocation() {
        return dataLocation;
    }

    /** Data location setting. */
    public void setDataLocation(String dataLocation) {
        this.dataLocation = dataLocation;
    }

    /** Resource load. */
    public abstract void load() throws Exception;

    /**
     * An empty hook. It runs before loadConfig(Element) only when configuration comes through the
     * InputSource or InputStream overloads.
     */
    protected void loadOptions(Element e) throws Exception {}
    protected void loadConfig(Element e) throws Exception {
        config = e;
    }

    protected void loadConfig(Document d) throws Exception {
        loadConfig(d.getDocumentElement());
    }

    protected void loadConfig(InputSource s) throws Exception {
        // This local name hides the config field; the field is set by the loadConfig(root) call
        // below.
        Document config = XmlUtils.loadDocument(s);
        Element root = config.getDocumentElement();
        loadOptions(root);
        loadConfig(root);
    }

    protected void loadConfig(InputStream s) throws Exception {
        loadConfig(new InputSource(s));
    }

    public Element getConfig() {
        return config;
    }

    /** Resource to output writing. */
    public abstract void writeToResponse(HttpServletRequest req, HttpServletResponse resp) throws Exception;

    public URL getLocalResource(String name) throws Exception {
        return location.getLocalResource(name);
    }

    public InputStream getLocalResourceAsStream(String name) throws Exception {
        return location.getLocalResourceAsStream(name);
    }

    public void setLocation(GResourceLocation location) {
        this.location = location;
    }

    public GResourceLocation getLocation() {
        return location;
    }
}
