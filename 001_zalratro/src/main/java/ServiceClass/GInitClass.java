/*
 * Hook run with a session; the default init does nothing.
 */
package ServiceClass;

import javax.servlet.http.HttpSession;

public class GInitClass
{
    public void init(HttpSession session)
	{
	}
}
