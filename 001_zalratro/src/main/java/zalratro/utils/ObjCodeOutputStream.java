/*
 * Writes the layout ObjCodeInputStream reads, reversing ints and longs to little-endian and
 * leaving doubles big-endian.
 */
package zalratro.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ObjCodeOutputStream {
	private final DataOutputStream out; 
	public ObjCodeOutputStream(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void writeString(String val) throws IOException {
		// Strings always go out as CP1251 with a non-negative byte count; unmappable characters
		// become the charset's replacement byte.
		byte[] buf = val.getBytes("cp1251");
		writeInt(buf.length);
		out.write(buf, 0, buf.length);
	}
	public void writeByte(int val) throws IOException {
		// Only the low 8 bits of val are written.
		out.writeByte(val);
	}
	public void writeInt(int val) throws IOException {
		out.writeInt(Integer.reverseBytes(val));
	}
	public void writeLong(long val) throws IOException {
		out.writeLong(Long.reverseBytes(val));
	}
	public void writeDouble(double val) throws IOException {
		out.writeDouble(val);
	}
	public void writeBoolean(boolean val) throws IOException {
		writeByte(val ? 1 : 0);
	}
}
