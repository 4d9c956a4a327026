/*
 * Holds a page as a string. It writes the page to a response with content type text/html, or
 * supplies it as text to a Writer or as a string for embedding in other output.
 */
package ServiceClass;

import zalratro.utils.Utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class StaticHTMLResource extends CharacterStreamResource
{
	private String buf = null;

	public StaticHTMLResource()
	{
		setContentType("text/html");
	}

	@Override
	public void writeToResponse(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// Both null and empty content answer 204 here, while toWriter writes nothing for them.
		if (buf != null && buf.length() > 0)
		{
			Writer out = getWriter(getOutputStream(req, res));
			try
			{
				out.write(buf);
			}
			finally
			{
				out.close();
			}
		}
		else
			res.sendError(HttpServletResponse.SC_NO_CONTENT);
	}

	@Override
	public void toWriter(HttpServletRequest req, Writer out) throws Exception
	{
		if (buf != null)
			out.write(buf);
	}

	@Deprecated
	public void loadChars(Reader reader) throws IOException
	{
		setData(reader);
	}

	public void setData(Reader reader) throws IOException
	{
		// A null reader clears the stored page.
		if (reader != null)
			setData(new String(Utils.loadChars(reader)));
		else
			setData((String)null);
	}

	public void setData(String data)
	{
		buf = data;
	}

	@Override
	public String toString(HttpServletRequest request) throws Exception
	{
		// When no page is set, a fixed fallback message is returned instead of null.
		if (buf != null)
			return new String(buf);
		return ("Невозможно отобразить страницу.");
	}
}
