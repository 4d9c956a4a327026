package zalratro.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Буферизованный поток: данные копятся в buf, а при заполнении буфера,
 * flush() и close() передаются наследнику через flushBuffer().
 */
public abstract class BufferOutputStream extends OutputStream {

	/** Буфер */
	protected final byte[] buf;
	/** Число байт в буфере */
	protected int count = 0;

	public BufferOutputStream(int size) {
		buf = new byte[size];
	}

	/** Передать count байт буфера и очистить его (count = 0) */
	protected abstract void flushBuffer() throws IOException;

	@Override
	public void write(int b) throws IOException {
		if (count == buf.length)
			flushBuffer();
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count == buf.length)
				flushBuffer();
			int n = Math.min(len, buf.length - count);
			System.arraycopy(b, off, buf, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	@Override
	public void flush() throws IOException {
		if (count > 0)
			flushBuffer();
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
