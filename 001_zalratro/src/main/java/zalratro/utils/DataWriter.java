/*
 * Writes values as one tag byte, the ValueType ordinal, followed by a little-endian payload.
 */
package zalratro.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataWriter {

    /**
     * The order of the constants is the wire format, because ordinals become tag bytes: vaInt32 is
     * 4, vaInt64 is 19 and vaUTF8String is 20. Reordering them changes every output.
     */
    private static enum ValueType {

        vaNull,
        vaList,
        vaInt8,
        vaInt16,
        vaInt32,
        vaExtended,
        vaString,
        vaIdent,
        vaFalse,
        vaTrue,
        vaBinary,
        vaSet,
        vaLString,
        vaNil,
        vaCollection,
        vaSingle,
        vaCurrency,
        vaDate,
        vaWString,
        vaInt64,
        vaUTF8String,
        vaDouble
    }
    private final DataOutputStream out;

    public DataWriter(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void writeInteger(int val) throws IOException {
        write(ValueType.vaInt32);
        write(val);
    }

    public void writeLong(long val) throws IOException {
        write(ValueType.vaInt64);
        write(val);
    }

    public void writeString(String val) throws IOException {
        write(ValueType.vaUTF8String);
        byte[] buf = val.getBytes("utf-8");
        // The length is the UTF-8 byte count, not the character count, written as a little-endian
        // int before the bytes.
        write(buf.length);
        out.write(buf, 0, buf.length);
    }

    public void flush() throws IOException {
    }

    private void write(ValueType t) throws IOException {
        out.writeByte(t.ordinal());
    }

    private void write(int i) throws IOException {
        // reverseBytes turns DataOutputStream's big-endian output into little-endian, so 1 is
        // written as 01 00 00 00.
        out.writeInt(Integer.reverseBytes(i));
    }

    private void write(long l) throws IOException {
        out.writeLong(Long.reverseBytes(l));
    }
}
