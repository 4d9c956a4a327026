/*
 * Base for resources backed by a class named in their configuration and loaded through the
 * resource's classLoader.
 */
package ServiceClass;

import javax.servlet.http.HttpServletRequest;

public abstract class JavaResource extends GResource
{
	private String className = null;

	public void setClassName(String className)
	{
		this.className = className;
	}

	public String getClassName()
	{
		return className;
	}

	public abstract void compile(HttpServletRequest request) throws Exception;

	public Object getObject() throws Exception
	{
		// Each call creates a new instance through the class's no-argument constructor.
		return loadClass().newInstance();
	}

	public Class<?> loadClass() throws ClassNotFoundException
	{
		return classLoader.loadClass(className);
	}
}
