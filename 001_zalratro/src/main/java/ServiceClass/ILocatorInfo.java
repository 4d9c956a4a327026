/*
 * Lets an object receive, and report, the resource locator it works with.
 */
package ServiceClass;

public interface ILocatorInfo
{
	void setLocator(GResourceLocator locator);
	GResourceLocator getLocator();
}
