/*
 * Reader wrapper that copies each character read through it into a Writer, by default an in-memory
 * CharArrayWriter, so the consumed text can be recovered.
 */
package zalratro.utils;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class ProxyReader extends Reader {
	private final Reader r;
	private final Writer w;
	
	public ProxyReader(Reader r, Writer w) {
		this.r = r;
		this.w = w;
	}
	
	public ProxyReader(Reader r) {
		this(r, new CharArrayWriter());
	}

	@Override
	public int read(char[] buf, int start, int len) throws IOException {
		int n = r.read(buf, start, len);
		// Only the n characters actually read are copied; -1 at end of stream copies nothing.
		if(n>0) {
			w.write(buf, start, n);
		}
		
		return n;
	}

	@Override
	public void close() throws IOException {
		r.close();
	}

}
