import ServiceClass.GFormHandler;
import ServiceClass.GResourceLocator;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SampleForm extends GFormHandler
{
	@Override
	public void submit(HttpServletRequest request, HttpServletResponse response, GResourceLocator locator)
		throws Exception
	{
		response.setContentType("text/plain; charset=utf-8");
		PrintWriter out = response.getWriter();
		try
		{
			out.print("OK: " + request.getParameter("name"));
		}
		finally
		{
			out.close();
		}
	}
}
