/*
 * Sends the file at the data location as the response, or a 404 when the path is missing or is a
 * directory; load does nothing because the file is read per request.
 */
package ServiceClass;

import zalratro.http.servlet.gwas.DefaultWebApp;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GFileResource extends StreamResource
{
	public void load() throws Exception
	{
	}
	
	public void writeToResponse(HttpServletRequest req, HttpServletResponse res)
		throws Exception
	{
		File f=new File(getDataLocation());
		if(f.exists() && f.isFile())
			DefaultWebApp.sendFile(f,null,req,res);
		else
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
	
	
}
