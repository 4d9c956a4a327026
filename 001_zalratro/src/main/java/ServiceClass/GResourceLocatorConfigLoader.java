/*
 * Fills a locator from a configuration folder and supplies the class loader for its resources.
 */
package ServiceClass;

public abstract class GResourceLocatorConfigLoader {
    public abstract void load(String configFolder, GResourceLocator locator) throws Exception;

    public abstract ClassLoader getClassLoader() throws Exception;
}
