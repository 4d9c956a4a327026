/*
 * Base for form handlers; the default submit does nothing, so subclasses override it.
 */
package ServiceClass;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GFormHandler
{
	public void submit(HttpServletRequest request, HttpServletResponse response, GResourceLocator locator)
		throws Exception
	{
	}
}
