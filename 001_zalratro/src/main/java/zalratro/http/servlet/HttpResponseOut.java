/*
 * Buffers body bytes and hands each block to HttpResponse.write: the whole array when it is full,
 * otherwise a copy of the first count bytes; count then resets to zero.
 */
package zalratro.http.servlet;

import zalratro.http.BufferOutputStream;
import zalratro.http.HttpResponse;

import java.io.IOException;

class HttpResponseOut extends BufferOutputStream {

	private final HttpResponse res;

	public HttpResponseOut(HttpResponse res, int bufferSize) {
		super(bufferSize);
		this.res = res;
	}

	@Override
	protected void flushBuffer() throws IOException {
		if (count == buf.length) {
			res.write(buf);
		} else {
			byte[] tmp = new byte[count];
			System.arraycopy(buf, 0, tmp, 0, count);
			res.write(tmp);
		}
		count = 0;
	}
}
