/*
 * Lets an object receive, and return, the current servlet response.
 */
package ServiceClass;

import javax.servlet.http.HttpServletResponse;

public interface IResponseInfo
{
	void setResponse(HttpServletResponse response);
	HttpServletResponse getResponse();
}
