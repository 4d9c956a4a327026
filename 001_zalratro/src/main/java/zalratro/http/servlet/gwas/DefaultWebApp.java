/*
 * Serves static files from a web context's document root for requests whose path is not claimed by
 * a servlet mapping. entryPoint wraps the raw request and response in servlet adapters and calls
 * service. service resolves the path to a file, using index.html for directories, and answers with
 * a redirect, a 404, a 304 or the file. sendFile then writes the whole file or one byte range.
 * Cache-Control values come from regex rules added before requests arrive and are shared by all
 * requests through a synchronized list.
 */
package zalratro.http.servlet.gwas;

import zalratro.http.HttpRequest;
import zalratro.http.HttpResponse;
import zalratro.http.servlet.HttpServletRequestImpl;
import zalratro.http.servlet.HttpServletResponseImpl;
import zalratro.os.QueueRequest;
import zalratro.utils.MimeMap;
import zalratro.utils.Utils;
import zalratro.utils.json.JSON;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWebApp implements WebApp {
	private static final Logger logger = LoggerFactory.getLogger(DefaultWebApp.class);

	/**
	 * Maps a path regex to a Cache-Control value. The regex must match the whole path, because
	 * matches() is used rather than find().
	 */
	private class CacheControlRule {
		Pattern pattern;
		String value;

		CacheControlRule(String pattern, String value) {
			this.pattern = Pattern.compile(pattern);
			this.value = value;
		}

		boolean matches(String path) {
			return pattern.matcher(path).matches();
		}
	}

	/**
	 * Rules are checked in the order they were added, so an earlier rule wins over a later,
	 * broader one.
	 */
	private final List<CacheControlRule> cacheControl = Collections.synchronizedList(new ArrayList<CacheControlRule>());
	protected final AppContextImpl context;
	protected final String contextPath;

	private String name;

	public DefaultWebApp(AppContextImpl context) {
		this(context, "");
	}

	public DefaultWebApp(AppContextImpl context, String contextPath) {
		this.context = context;
		this.contextPath = contextPath;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	private String defaultCharset = null;

	public void setDefaultCharset(String defaultCharset) {
		this.defaultCharset = defaultCharset;
	}

	public String getDefaultCharset() {
		return defaultCharset;
	}

	private static final int SEND_BUFSIZE = 64 * 1024;

	public void addCacheControlRule(String pattern, String value) {
		cacheControl.add(new CacheControlRule(pattern, value));
	}

	// первое подходящее правило, иначе no-cache
	private String getCacheControlHeader(String path) {
		for (CacheControlRule t : cacheControl)
			if (t.matches(path))
				return t.value;
		return "no-cache";
	}

	protected void service(HttpServletRequestImpl req, HttpServletResponse res) throws Exception {
		// The file path is the servlet path plus any path info, and both are resolved against the
		// context's real path below.
		String path = req.getServletPath();
		String add = req.getPathInfo();
		if (add != null)
			path += add;
		// корень контекста без завершающего слеша - перенаправление
		String uri = req.getRequestURI();
		// A request for "/app" with context path "/app" is redirected to "/app/", keeping the
		// query, e.g. "/app?x=1" becomes "/app/?x=1", so relative links in the page resolve inside
		// the context.
		if (uri.equals(req.getContextPath()) && !uri.endsWith("/")) {
			uri += "/";
			String q = req.getQueryString();
			if (q != null)
				uri += "?" + q;
			res.sendRedirect(uri);
			return;
		}
		// защита от взлома
		if (path.contains("/.")) {
			// Matching "/." rejects both "/.." segments that would climb out of the document root
			// and dot-files such as "/.htaccess".
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		File f = new File(context.getRealPath(path));
		// directory: use index.html
		if (f.exists() && f.isDirectory()) {
			// "/docs" becomes "/docs/index.html" and "/docs/" becomes "/docs/index.html"; an empty
			// path becomes "index.html" with no leading slash.
			if (!path.endsWith("/") && path.length() > 0)
				path += "/";
			path += "index.html";
			f = new File(context.getRealPath(path));
		}
		// file exists?
		if (!f.exists()) {
			sendError(res, HttpServletResponse.SC_NOT_FOUND, "Файл не найден: " + path);
			return;
		}
		// check If-Modified-Since
		long t = req.getDateHeader("If-Modified-Since");
		long lastModified = f.lastModified();
		// Both headers are set before the 304 check so a not-modified answer still carries them.
		res.setDateHeader("Last-Modified", lastModified);
		res.setHeader("Cache-Control", getCacheControlHeader(path));
		// Both values are cut to whole seconds because HTTP dates have no milliseconds; a file
		// stamped 12:00:00.750 is not newer than an If-Modified-Since of 12:00:00.
		if (lastModified / 1000 <= t / 1000) {
			res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		// content type
		String contentType = MimeMap.getContentTypeFor(f.getName(), "application/octet-stream");
		// For example "text/css" with charset "utf-8" becomes "text/css;charset=utf-8", while
		// "image/png" is left as is.
		if (contentType.toLowerCase().startsWith("text/") && defaultCharset != null)
			contentType += ";charset=" + defaultCharset;
		// simple send file
		sendFile(f, contentType, req, res);
	}

	/**
	 * Writes a plain UTF-8 text body with the given status and closes the writer, which ends the
	 * response body.
	 */
	private static void sendError(HttpServletResponse res, int sc, String text) throws Exception {
		res.setStatus(sc);
		res.setContentType("text/plain; charset=utf-8");
		PrintWriter out = res.getWriter();
		try {
			out.print(text);
		} finally {
			out.close();
		}
	}

	/**
	 * Public and static so other handlers can send an arbitrary file with the same dim, attachment
	 * and Range handling.
	 */
	public static void sendFile(File f, String contentType, HttpServletRequest req, HttpServletResponse res) throws Exception {
		// параметр dim: вернуть размеры изображения в JSON
		if (req.getParameter("dim") != null) {
			// The answer is JSON with width and height, or with an "error" key holding the message
			// when ImageIO cannot decode the file. The status is 200 in both cases.
			Map<String, Object> dim = new HashMap<String, Object>();
			try {
				BufferedImage bi = ImageIO.read(f);
				if (bi == null)
					throw new Exception("Формат файла не поддерживается");
				dim.put("width", bi.getWidth());
				dim.put("height", bi.getHeight());
			} catch (Exception ex) {
				dim.put("error", ex.getMessage());
			}
			res.setStatus(HttpServletResponse.SC_OK);
			res.setContentType("text/html; charset=utf-8");
			PrintWriter out = res.getWriter();
			try {
				out.println(JSON.serialize(dim));
			} finally {
				out.close();
			}
			return;
		}
		// Only the presence of the "a" parameter counts, not its value.
		boolean attachment = req.getParameter("a") != null;
		if (contentType == null)
			contentType = MimeMap.getContentTypeFor(f.getName(), "application/octet-stream");
		contentType = contentType.toLowerCase();
		long len = f.length();
		FileInputStream s = new FileInputStream(f);
		try {
			res.setStatus(HttpServletResponse.SC_OK);
			res.setContentType(contentType);
			res.setHeader("Accept-Ranges", "bytes");
			if (attachment)
				res.setHeader("Content-Disposition", "attachment");
			long start = 0;
			long end = len - 1;
			// разбор заголовка Range: bytes=start-end или bytes=-suffix
			String range = req.getHeader("Range");
			if (range != null) {
				// For "bytes=100-199" on a 1000-byte file, start is 100 and end is 199. For
				// "bytes=-300", t[0] is empty and start becomes 700. For "bytes=200-", the
				// trailing empty part is dropped by split, so end stays 999.
				String[] tmp = range.split("=");
				if (tmp.length == 2 && "bytes".equalsIgnoreCase(tmp[0])) {
					String[] t = tmp[1].split("-");
					if (t.length > 0) {
						if (!Utils.isEmpty(t[0])) {
							start = Long.parseLong(t[0]);
							if (t.length > 1 && !Utils.isEmpty(t[1]))
								end = Math.min(Long.parseLong(t[1]), end);
						} else if (t.length > 1 && !Utils.isEmpty(t[1]))
							start = Math.max(0, len - Long.parseLong(t[1]));
					}
				}
			}
			if (start > 0)
				s.skip(start);
			// Continuing the example, 100-199 gives count 100, and that count differing from len
			// selects 206 with "bytes 100-199/1000".
			long count = end - start + 1;
			// Files whose send length exceeds int range go out without Content-Length.
			if (count <= Integer.MAX_VALUE)
				res.setContentLength((int)count);
			if (count != len) {
				res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				res.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + len);
			}
			OutputStream out = res.getOutputStream();
			try {
				byte[] buf = new byte[SEND_BUFSIZE];
				// Copies in chunks of at most 64 KB. A read that returns nothing before count
				// reaches zero throws rather than looping forever.
				while (count > 0) {
					int r = s.read(buf, 0, (int)Math.min(buf.length, count));
					if (r <= 0)
						throw new Exception("Ошибка чтения файла");
					out.write(buf, 0, r);
					count -= r;
				}
			} catch (Exception ex) {
				// Failed writes, such as a client dropping the connection, are logged only at
				// debug level, then rethrown to the caller.
				logger.debug(ex.toString());
				throw ex;
			} finally {
				out.close();
			}
		} finally {
			s.close();
		}
	}

	@Override
	public void entryPoint(HttpRequest req, HttpResponse res, Hashtable<?, ?> params) throws Exception {
		// The session id arrives in the dispatcher's parameter table and is used to bind the
		// servlet request to its session.
		String sessionId = (String)params.get(QueueRequest.SESSIONID);
		try {
			HttpServletRequestImpl req1 = context.createServletRequest(req, sessionId);
			req1.setContextPath(contextPath);
			req1.setServletPath("/*");
			HttpServletResponseImpl res1 = new HttpServletResponseImpl(res, null);
			try {
				service(req1, res1);
			} finally {
				// Closing the response wrapper in finally completes the response even when service
				// throws.
				res1.close();
			}
		} catch (Exception ex) {
			// Every failure is logged and rethrown as a RemoteException wrapping the cause.
			logger.error("",  ex);
			throw new RemoteException("entryPoint", ex);
		}
	}

	@Override
	public AppContext getContext() {
		return context;
	}

}
