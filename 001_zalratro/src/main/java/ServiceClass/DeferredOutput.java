/*
 * Buffers a servlet response in memory and opens the real response stream only when the buffer
 * first has to be written, so status, headers and content type can still change until then. With
 * packing on, that stream is wrapped in gzip or deflate according to the request's
 * Accept-Encoding. Response wrappers route servlet output either into this buffer or into a given
 * Writer, and answer errors with plain text. close pushes out the remaining bytes and the
 * compressor trailer.
 */
package ServiceClass;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class DeferredOutput extends ServletOutputStream {

	public final static int DEFAULT_BUFSIZE = 4 * 1024; // 4 Kb
	public final HttpServletRequest req;
	public final HttpServletResponse res;
	public final boolean packing;
	private final byte[] buf;
 	private int count = 0;
	private OutputStream out = null;
	
    public DeferredOutput(HttpServletRequest req, HttpServletResponse res, boolean packing, int bufSize) {
    	this.req = req;
    	this.res = res;
    	this.packing = packing;
    	buf = new byte[bufSize];
    }

    public DeferredOutput(HttpServletRequest req, HttpServletResponse res, boolean packing) {
		this(req, res, packing, DEFAULT_BUFSIZE);
    }

	@Override
	public void write(int b) throws IOException {
		// The buffer is written only once full: with 4096 bytes, the 4097th byte triggers the
		// first real write.
		if (count >= buf.length) {
			flush();
		}
		buf[count++] = (byte) b;
	}

	private void flushBuffer() throws IOException {
		if (count > 0) {
			if (out == null) {
				out = getOutputStream();
			}
			out.write(buf, 0, count);
			count = 0;
		}
	}

	/**
	 * Plain flush() passes false, so it writes only a full buffer, and partial output stays held
	 * until flush(true) or close. The writer's autoflush goes through here too, so println doesn't
	 * commit the response.
	 */
	public void flush(boolean force) throws IOException {
		if (count >= buf.length || force) {
			flushBuffer();
		}
	}

	@Override
	public void flush() throws IOException {
		flush(false);
	}

	@Override
	public void close() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		flushBuffer();
		if (out != null) {
			// GZIPOutputStream extends DeflaterOutputStream, so finish writes the trailer for both
			// encodings.
			if (out instanceof DeflaterOutputStream) {
				((DeflaterOutputStream) out).finish();
			}
			out.flush();
		}
	}

	@Override
	public void write(byte[] b, int pos, int len) throws IOException {
		while(len > 0) {
			flush();
			// Each pass fills the free space. With count 4000 and len 200, 96 bytes complete the
			// buffer, the next pass's flush writes all 4096, and the remaining 104 start a new
			// buffer.
			int t = Math.min(buf.length - count, len);
			System.arraycopy(b, pos, buf, count, t);
			pos += t;
			len -= t;
			count += t;
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void setStatus(int sc) {
		res.setStatus(sc);
	}
	
	public void setContentType(String v) {
		res.setContentType(v);
	}

	protected OutputStream getOutputStream() throws IOException {
		if (packing) {
			// gzip wins when the header names both encodings, and the Content-Encoding header is
			// set before the stream is obtained.
			if (isGZipSupport(req)) {
				res.setHeader("Content-Encoding",  "gzip");
				return new GZIPOutputStream(res.getOutputStream());
			}
			if (isDeflateSupport(req)) {
				res.setHeader("Content-Encoding",  "deflate");
				return new DeflaterOutputStream(res.getOutputStream());
			}
		}
		return res.getOutputStream();
	}

	private static boolean isGZipSupport(HttpServletRequest req) {
  		String tmp = req.getHeader("Accept-Encoding");
  		return tmp != null && tmp.indexOf("gzip") != -1;
	}

	private static boolean isDeflateSupport(HttpServletRequest req) {
  		String tmp = req.getHeader("Accept-Encoding");
  		return tmp != null && tmp.indexOf("deflate") != -1;
	}
	
	public void forward(RequestDispatcher disp, HttpServletRequest req) throws ServletException, IOException {
		if (res != null && !res.isCommitted()) {
			// After the forward, out becomes a sink, so bytes still buffered or written later are
			// discarded.
			res.reset();
			disp.forward(req, res);
			out = new OutputStream() {
				public void write(int b) throws IOException {
				}
			};
		} else {
			throw new ServletException("illegal forward");
		}
	}
	
	public HttpServletResponseWrapper getResponseWrapper(Writer out) {
		// close does nothing, so included code can't close the caller's Writer, and
		// getOutputStream refuses, which leaves the writer as the only channel.
		final PrintWriter writer = new PrintWriter(out, true) {
			public void close() {
			}
		};
		
		return new ResponseWrapper(res) {
			public ServletOutputStream getOutputStream() throws IOException {
				throw new IllegalStateException();
			}

			public PrintWriter getWriter() throws IOException {
				return writer;
			}
			
		};
	}
	
	public HttpServletResponseWrapper getResponseWrapper() throws Exception {
		return new ResponseWrapper(res) {
			public ServletOutputStream getOutputStream() throws IOException {
				return DeferredOutput.this;
			}

			public PrintWriter getWriter() throws IOException {
				return DeferredOutput.this.getWriter();
			}
		};
	}
	
	private class ResponseWrapper extends HttpServletResponseWrapper {

		public ResponseWrapper(HttpServletResponse res) {
			super(res);
		}

		/**
		 * Writes the code and message as text rather than delegating to the container, setting the
		 * status only while the response is uncommitted.
		 */
		public void sendError(int sc, String msg) throws IOException {
			if (!res.isCommitted()) {
				res.setStatus(sc);
			}
			PrintWriter out = getWriter();
			out.println("Ошибка " + sc);
			if (msg != null) {
				out.println();
				out.println(msg);
			}
		}
		
		public void sendError(int sc) throws IOException {
			sendError(sc, null);
		}
		

	};
	
	private PrintWriter writer = null;	
	
	public PrintWriter getWriter() {
		try {
			if (writer == null) {
				// Encodes with the response's character encoding; checked failures such as an
				// unknown encoding are rethrown unchecked.
				writer = new PrintWriter(new OutputStreamWriter(this, res.getCharacterEncoding()),true);
			}
			return writer;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
