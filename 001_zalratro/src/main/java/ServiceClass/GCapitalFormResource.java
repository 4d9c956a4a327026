/*
 * Form resource whose handler class name and class bytes come from a Capdb record and go into this
 * resource's class loader; compile passes the request on to Capdb.
 */
package ServiceClass;

import zalratro.capdb.Capresource;

import javax.servlet.http.HttpServletRequest;

public class GCapitalFormResource extends FormResource
{
	public void load()
		throws Exception
	{
		Capresource r=Capdb.select(locator,getDataLocation());
		try
		{
			setClassName(r.getHandlerClassName());
			r.loadClassBytes(classLoader);
		}
		finally
		{
			r.close();
		}
	}

	public void compile(HttpServletRequest request)
		throws Exception
	{
		Capdb.compile(locator,getDataLocation(),request);
	}
}
