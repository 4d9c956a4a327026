/*
 * Reads the binary layout written by ObjCodeOutputStream: ints and longs little-endian, doubles
 * big-endian as DataInputStream reads them, booleans as one byte, and length-prefixed strings.
 */
package zalratro.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ObjCodeInputStream {
	private static final int READ_CHUNK_SIZE = 8192;
	private final DataInputStream s;
	public ObjCodeInputStream(InputStream s) {
		this.s = new DataInputStream(s);
	}
	
	public String readString() throws IOException {
		// A non-negative length counts CP1251 bytes; a negative one counts UTF-16LE characters, so
		// -3 means 6 bytes, and the bound keeps -len*2 from overflowing.
		int len = readInt();
		String charset = "CP1251";
		if( len<0) {
			if( len < -(Integer.MAX_VALUE / 2)) {
				throw new IOException("Invalid string length: " + len);
			}
			charset = "UTF-16LE"; //??? может, обратный порядок нужен - BE
			len = -len*2;
		}
		byte[] chunk = new byte[Math.min(len, READ_CHUNK_SIZE)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		// End of stream stops the loop early, so a truncated string is returned shorter instead of
		// throwing.
		while( remaining > 0) {
			int r = s.read(chunk, 0, Math.min(remaining, chunk.length));
			if( r < 0) {
				break;
			}
			buf.write(chunk, 0, r);
			remaining -= r;
		}
		return new String(buf.toByteArray(), charset);
	}
	public int readByte() throws IOException {
		return s.read();
	}
	public int readInt() throws IOException{
		return Integer.reverseBytes(s.readInt());
	}
	public long readLong() throws IOException {
		return Long.reverseBytes(s.readLong());
	}
	public double readDouble() throws IOException {
		return s.readDouble();
	}
	public boolean readBoolean() throws IOException{
		// End of stream (-1) reads as false.
		return readByte()>0;
	}
}
