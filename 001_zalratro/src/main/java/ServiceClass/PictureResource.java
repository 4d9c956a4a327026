/*
 * Serves a byte buffer filled by loadPicture. For an archive content type with a resource path in
 * the request info, it sends the decompressed data for that path, typed by a MIME lookup on the
 * path. The archive type is restored afterwards; with no buffer the response is 204.
 */
package ServiceClass;

import Servlets.RequestInfo;

import zalratro.capdb.ContentType;
import zalratro.utils.MimeMap;
import zalratro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class PictureResource extends StreamResource
{
	private byte[] buf = null;

	public PictureResource()
	{
		setContentType("application/octet-stream");
	}

	@Override
	public synchronized void writeToResponse(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String saveContentType = null;
		if (buf != null)
		{
			byte[] cur = buf;
			if (ContentType.isArchive(getContentType()))
			{
				RequestInfo rInf = RequestInfo.getRequestInfo(request);
				if (rInf != null && rInf.getResourcePath() != null)
				{
					ByteArrayInputStream in = new ByteArrayInputStream(buf);
					// The bytes sent become what decompress yields for the requested path, instead
					// of the whole archive.
					cur = decompress(in, rInf.getResourcePath()).toByteArray();
					saveContentType = getContentType();
					// The MIME type comes from the path's extension, falling back to text/plain,
					// and is set before getOutputStream so the response uses it.
					String mtype = MimeMap.getContentTypeFor(rInf.getResourcePath(), "text/plain");
					setContentType(mtype);
				}
			}
			OutputStream out = getOutputStream(request, response);
			try
			{
				out.write(cur);
			}
			finally
			{
				// The archive type is restored in finally so later requests see it even if the
				// write fails.
				if (saveContentType != null)
					setContentType(saveContentType);
				out.close();
			}
		}
		else
			response.sendError(HttpServletResponse.SC_NO_CONTENT);
	}

	public void loadPicture(InputStream stream) throws IOException
	{
		buf = Utils.loadBytes(stream);
	}
}
