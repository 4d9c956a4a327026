/*
 * Serves a request by passing it, with this resource's locator, to a GFormHandler instance
 * obtained from getObject; any other object type raises an exception.
 */
package ServiceClass;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class FormResource extends JavaResource
{
	public void writeToResponse(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		getHandler().submit(request,response,locator);
	}
	
	public GFormHandler getHandler() throws Exception
	{
		Object tmp=getObject();
		// The instanceof test also rejects null, so a missing object fails here too.
		if(!(tmp instanceof GFormHandler))
			throw new Exception("\u043a\u043b\u0430\u0441\u0441 \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c \u043d\u0430\u0441\u043b\u0435\u0434\u043d\u0438\u043a\u043e\u043c "+GFormHandler.class.getName());
	
		return (GFormHandler)tmp;
	}
}
