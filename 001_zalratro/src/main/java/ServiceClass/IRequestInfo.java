/*
 * Lets an object receive, and return, the current servlet request.
 */
package ServiceClass;

import javax.servlet.http.HttpServletRequest;

public interface IRequestInfo
{
	void setRequest(HttpServletRequest request);
	HttpServletRequest getRequest();
}
