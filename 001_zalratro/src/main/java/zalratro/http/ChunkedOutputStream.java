package zalratro.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Поток тела ответа с кодированием Transfer-Encoding: chunked.
 * Каждая запись - отдельный блок; close() пишет завершающий блок и закрывает поток (один раз).
 */
public class ChunkedOutputStream extends FilterOutputStream {

	private boolean closed = false;

	public ChunkedOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return;
		out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(b, off, len);
		out.write('\r');
		out.write('\n');
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		out.close();
	}
}
