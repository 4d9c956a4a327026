/*
 * Serves files from a directory given by the data location, mapping each request's resource path
 * to a file below it.
 */
package ServiceClass;

import Servlets.RequestInfo;

import zalratro.utils.MimeMap;
import zalratro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectoryResource extends StreamResource {
	private File root = null;
	private String indexFile = "index.html";
	
	public void load() throws Exception {
		root = getRoot();
	}

	public void setIndexFile(String indexFile) {
		this.indexFile = indexFile;
	}
	
	/**
	 * The data location is tried as given, then, if relative, under the project root; anything
	 * that is not an existing directory fails load.
	 */
	private File getRoot() throws Exception {
		File f = new File(getDataLocation());
		if (f.exists() && f.isDirectory()) {
			return f;
		}
		
		if (!f.isAbsolute()) {
			f = new File(locator.getProjectRoot(), getDataLocation());
			if (f.exists() && f.isDirectory()) {
				return f;
			}
		}
		throw new Exception("Directory \"" + getDataLocation() + "\" not found");
	}

	private boolean isInsideRoot(File f) throws IOException {
		String base = root.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The separator suffix keeps a sibling such as /srv/site2 from passing for root /srv/site,
		// and canonical paths resolve .. segments first.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	public void writeToResponse(HttpServletRequest req, HttpServletResponse res) throws Exception {
		File f = new File(root, RequestInfo.getRequestInfo(req).getResourcePath());
		if (f.isDirectory()) {
			f = new File(f, indexFile);
		}
		// Paths leaving the root, such as ../secret, get 404; a missing file passes this check and
		// fails when opened.
		if (!isInsideRoot(f)) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
	
		String contentType = MimeMap.getContentTypeFor(f.getName(), "application/octet-stream");
		
		setContentType(contentType);
		// Lengths beyond int range leave Content-Length unset.
		if (f.length() <= Integer.MAX_VALUE)
			res.setContentLength((int) f.length());
		FileInputStream s = new FileInputStream(f);
		try {
			OutputStream out = getOutputStream(req, res);
			try {
				Utils.copyBytes(s, out, 1024);
			} finally {
				out.close();
			}
		} finally {
			s.close();
		}
	}
}
