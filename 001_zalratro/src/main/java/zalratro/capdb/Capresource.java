/*
 * Loads one capresource row, joined with its capresourcewww name, and keeps the statement and
 * result set open so the large text, blob and pcode columns are read on demand. The constructor
 * copies the scalar columns into final fields. The stream and byte getters read from the live
 * result set and work only until close(). Text is decoded as UTF-16LE or CP1251 by a trailing-zero
 * test. pcode is either one class file or the name/length/bytes container that formatPCode builds
 * and loadClassBytes reads back.
 */
package zalratro.capdb;

import zalratro.utils.HexBin;
import zalratro.utils.LocalClassLoader;
import zalratro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class Capresource implements Constants
{
    public static final String CP1251 = "CP1251";
    public static final String UTF_16LE = "UTF-16LE";

    public final int capresource_id;
    public final String capresource_code;
    public final int capresource_pcode_len;
    public final int capresource_active;
    public final int resourcetype_id;
    public final String capresource_name;
    public final String capresourcewww_name;

    /**
     * Both stay open after the constructor so the text, blob and pcode getters can read them;
     * close() releases them and sets them to null.
     */
    private PreparedStatement sql = null;
    private ResultSet rs = null;

    public Capresource(Connection c, int capresource_id) throws Exception
    {
        sql = c.prepareStatement(
                "SELECT " +
                        "CR.capresource_code,  " +
                        "CR.capresource_active,  " +
                        "CR.resourcetype_id,  " +
                        "CR.capresource_text,  " +
                        "CR.capresource_blob,  " +
                        "CR.capresource_pcode,  " +
                        "LEN(CR.capresource_pcode) capresource_pcode_len,  " +
                        "CR.capresource_name,  " +
                        "CR.capresource_id,  " +
                        "CRW.capresourcewww_name " +
                        "FROM capresource CR " +
                        "LEFT OUTER JOIN capresourcewww CRW ON CRW.capresource_id=CR.capresource_id WHERE CR.capresource_id=?"
        );

        sql.setInt(1, capresource_id);
        rs = sql.executeQuery();
        try {
            if (!rs.next())
                throw new Exception(String.format("Ресурс не найден (ИД=%s)", capresource_id));

            this.capresource_code = Utils.trim(rs.getString("capresource_code"));
            this.capresource_active = rs.getInt("capresource_active");
            this.resourcetype_id = rs.getInt("resourcetype_id");
            this.capresource_pcode_len = rs.getInt("capresource_pcode_len");
            this.capresource_id = rs.getInt("capresource_id");
            // Null when the LEFT OUTER JOIN finds no capresourcewww row.
            this.capresourcewww_name = Utils.trim(rs.getString("capresourcewww_name"));
            this.capresource_name = Utils.trim(rs.getString("capresource_name"));

        } catch (SQLException ex) {
            rs.close();
            sql.close();
            throw ex;
        }
    }

    /**
     * Call only after the needed columns have been read; afterwards the column getters fail
     * because rs is null.
     */
    public void close() throws Exception
    {
        rs.close();
        sql.close();
        rs = null;
        sql = null;
    }

    @Override
    protected void finalize() throws Throwable
    {
        close();
    }

    public int getId() throws Exception
    {
        return this.capresource_id;
    }

    public String getCode() throws Exception
    {
        return this.capresource_code;
    }

    public int getActive() throws Exception
    {
        return this.capresource_active;
    }

    public int getType() throws Exception
    {
        return this.resourcetype_id;
    }

    public String getWWWName() throws Exception
    {
        return this.capresourcewww_name;
    }

    public String getHandlerClassName()
    {
        // With no capresourcewww row the name is null, and the concatenation yields "nullHandler".
        return this.capresourcewww_name + "Handler";
    }

    public String getWebServiceClassName()
    {
        return this.capresourcewww_name;
    }

    public InputStream getTextBinaryStream() throws Exception
    {
        return rs.getBinaryStream("capresource_text");
    }

    public byte[] getTextBinaryBytes() throws Exception
    {
        return rs.getBytes("capresource_text");
    }

    public Reader getTextCharacterStream() throws Exception
    {
        return toReader(getTextBinaryBytes());
    }

    public String getTextAsString() throws Exception
    {
        return toString(getTextBinaryBytes());
    }

    /**
     * Returns true when the last four bytes are all zero. UTF-16LE "AB" with a zero terminator (41
     * 00 42 00 00 00 00 00) qualifies. CP1251 "AB" (41 42) has fewer than four bytes and returns
     * false.
     */
    private static boolean isUnicode(byte[] data)
    {
        int len = data.length;
        if (len < 4)
            return false;

        for (int i = len - 4; i < len; i++)
            if (data[i] != 0)
                return false;

        return true;
    }

    private static String toString(byte[] data)
    {
        if (data == null)
            return null;

        try {
            return
                    isUnicode(data) ?
                            new String(data, 0, data.length - 4, UTF_16LE)
                            : new String(data, CP1251);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Reader toReader(byte[] data)
    {
        if (data == null)
            return null;

        // The whole text is decoded into memory before the reader is created.
        return new StringReader(toString(data));
    }

    public InputStream getBlobBinaryStream() throws Exception
    {
        return rs.getBinaryStream("capresource_blob");
    }

    public byte[] getBlobBinaryBytes() throws Exception
    {
        return rs.getBytes("capresource_blob");
    }

    public Reader getBlobCharacterStream() throws Exception
    {
        return toReader(getBlobBinaryBytes());
    }

    public String getBlobAsString() throws Exception
    {
        return toString(getBlobBinaryBytes());
    }

    public InputStream getPCodeBinaryStream() throws Exception
    {
        return rs.getBinaryStream("capresource_pcode");
    }

    public byte[] getPCodeBinaryBytes() throws Exception
    {
        return rs.getBytes("capresource_pcode");
    }

    public String getContentType() throws Exception
    {
        // The code column holds the numeric content-type code as text, so a non-numeric code gives
        // null.
        return ContentType.getContentTypeByCode(getCode());
    }

    public boolean hasContentType() throws Exception
    {
        return getContentType() != null;
    }

    public boolean isCache() throws Exception
    {
        return isCache(getActive());
    }

    public boolean isClientCache() throws Exception
    {
        return isClientCache(getActive());
    }

    public static final boolean isCache(int active)
    {
        // Tests bit 0x08 of capresource_active. Active 24 (0x18) sets both this flag and
        // isClientCache; active 8 sets only this one.
        return (active & 8) != 0;
    }

    public static final boolean isClientCache(int active)
    {
        return (active & 0x10) != 0;
    }

    /**
     * The four-byte header that every Java class file begins with.
     */
    private static final byte[] JAVA_CLASS_MAGIC = HexBin.decode("CAFEBABE");

    /**
     * Compares the first magic.length bytes, so buf must hold at least that many.
     */
    private static boolean checkMagic(byte[] buf, byte[] magic)
    {
        for (int i = 0; i < magic.length; i++)
            if (buf[i] != magic[i])
                return false;
        return true;
    }

    public void loadClassBytes(LocalClassLoader classLoader) throws Exception
    {
        // The whole pcode column is loaded into memory.
        byte[] buf = Utils.loadBytes(getPCodeBinaryStream());

        // A container starts with writeUTF's two-byte length prefix, so it could match here only
        // if the first name were 0xCAFE bytes long.
        if (checkMagic(buf, JAVA_CLASS_MAGIC)) {
            classLoader.registerClass(buf);

        } else {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(buf));

            // For a ByteArrayInputStream, available() is the exact count of bytes left, so the
            // loop stops right after the last entry.
            while (dataIn.available() > 0) {
                String name = dataIn.readUTF();
                long len = dataIn.readLong();
                byte[] b = new byte[(int) len];
                // On a ByteArrayInputStream, read returns fewer bytes than asked only when the
                // data runs out, which this check turns into an error.
                int r = dataIn.read(b);
                if (r != len)
                    throw new RuntimeException("Ошибка чтения данных");

                classLoader.addClassData(name, b);
            }
        }
    }

    /**
     * Each entry is a writeUTF name, a long length and the raw bytes. Entries follow the map's
     * iteration order, and an empty map gives a zero-length array.
     */
    public static byte[] formatPCode(Map<String, byte[]> data)
    {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(buf);

            for (Map.Entry<String, byte[]> t : data.entrySet()) {
                byte[] b = t.getValue();
                // writeUTF allows at most 65535 encoded bytes; a longer name raises
                // UTFDataFormatException, which is rethrown unchecked.
                dataOut.writeUTF(t.getKey());
                dataOut.writeLong(b.length);
                dataOut.write(b);
            }

            // Closing flushes the DataOutputStream into buf before the bytes are copied.
            dataOut.close();

            return buf.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
