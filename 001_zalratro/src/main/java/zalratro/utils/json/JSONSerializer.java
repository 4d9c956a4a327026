/*
 * Writes Java values as JSON text to a Writer by dispatching on each value's runtime type in
 * writeValue and recursing through maps, lists, arrays and the public fields of other objects. A
 * ResultSet passed to serialize becomes an array with one object per row, keyed by column label.
 * Date output (formatted string, millisecond number or a raw d(...) call) and string trimming
 * depend on mutable settings read while writing, so they apply to values written after they are
 * set. A SerializeSchema wrapper lets callers reorder, drop or resize array elements.
 */
package zalratro.utils.json;

import zalratro.utils.DateFormatPool;
import zalratro.utils.SqlUtils;
import zalratro.utils.Utils;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * JSON сериализатор. Используется для сериализации POJO-объектов в JSON формат
 */
public class JSONSerializer {
    /**
     * Формат метки даты в виде числа количества миллисекунд с 1970 года
     */
    public static final String FORMAT_MILLIS = "millis";

    /**
     * Метка даты в виде вызова функции d(...)
     */
    public static final String FORMAT_FUNC = "func";

    /**
     * Формат даты по умолчанию
     */
    public static final String DEFAULT_DATEFORMAT = "dd.MM.yyyy HH:mm:ss";

    /**
     * Формат даты в стиле ISO без часового пояса
     */
    public static final String DEFAULT_JAVA_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Формат даты для второго аргумента функции d(...)
     */
    private static final DateFormatPool intDateFormat = new DateFormatPool("yyyyMMddHHmmss");

    private final Writer out;
    /**
     * Used only in FORMAT mode; switching to MILLIS or FUNC keeps it, so leaving FUNC through
     * setDateFunc(false) returns to the last pattern.
     */
    private DateFormat df;
    private DateFormatMode dateFormatMode;

    private enum DateFormatMode {
        MILLIS,
        FUNC,
        FORMAT
    }

    private boolean trimStringsFlag = false;

    public JSONSerializer(Writer out) {
        this.out = out;
        // Starts in FORMAT mode with DEFAULT_DATEFORMAT, so df is never null.
        setDateFormat(DEFAULT_DATEFORMAT);
    }

    public void setTrimStrings(boolean trimStringsFlag) {
        this.trimStringsFlag = trimStringsFlag;
    }

    /**
     * true selects FUNC; false turns FUNC into FORMAT but leaves MILLIS unchanged.
     */
    public void setDateFunc(boolean dateFuncFlag) {
        if (dateFuncFlag) {
            dateFormatMode = DateFormatMode.FUNC;
        } else if (dateFormatMode == DateFormatMode.FUNC) {
            dateFormatMode = DateFormatMode.FORMAT;
        }
    }

    /**
     * Устанавливает формат даты. Если формат равны 'millis', то дата сериализуется как количество милисекунд
     * от 1970 года, если 'func', то дата сериализуется как вызов функции d(...), иначе дата записывается как
     * строка в заданном формате (с помощью класса SimpleDateFormat)
     */
    public void setDateFormat(String f) {
        if (FORMAT_MILLIS.equals(f)) {
            dateFormatMode = DateFormatMode.MILLIS;
        } else if (FORMAT_FUNC.equals(f)) {
            dateFormatMode = DateFormatMode.FUNC;
        } else {
            // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException before df
            // or the mode change, so the previous setting stays.
            df = new SimpleDateFormat(f);
            dateFormatMode = DateFormatMode.FORMAT;
        }
    }

    /**
     * Сериализует данные из объекта
     *
     * @param obj может быть или массивом объектов или определённый объект, либо ResultSet
     */
    public void serialize(Object obj) throws Exception {
        // Only the top-level value is checked for ResultSet; one nested inside a map or list goes
        // to writeObject instead.
        if (obj instanceof ResultSet) {
            writeResultSet((ResultSet) obj);
            return;
        }
        writeValue(obj);
    }

    /**
     * Reads the ResultSet forward to its end without closing it. Example: columns ID and NAME with
     * one row give [{"ID":1,"NAME":"a"}], and no rows give [].
     */
    protected void writeResultSet(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        String[] name = new String[count];
        for (int i = 0; i < count; i++) {
            // JDBC columns are numbered from 1, and the names are resolved once before any row is
            // read.
            String label = md.getColumnLabel(i + 1);
            if (label == null) {
                label = md.getColumnName(i + 1);
            }
            name[i] = label;
        }
        out.write('[');

        int row = 0;
        while (rs.next()) {
            if (row > 0) {
                out.write(',');
            }
            out.write('{');
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    out.write(',');
                }
                writeString(name[i]);
                out.write(':');
                writeValue(rs.getObject(i + 1));
            }
            out.write('}');
            row++;
        }
        out.write(']');
    }

    /**
     * Записи значение данных
     */
    protected void writeValue(Object obj) throws Exception {
        // A SerializeSchema is unwrapped into its value and passed on, but only the array writers
        // use it; for any other value the schema is ignored.
        SerializeSchema schema = null;
        if (obj instanceof SerializeSchema) {
            schema = (SerializeSchema) obj;
            obj = schema.getValue();
        }
        writeValue(obj, schema);
    }

    /**
     * Записи значение данных
     */
    private void writeValue(Object obj, SerializeSchema schema) throws Exception {
        // JSON.NULL is recognized by identity, enums write name() rather than toString(), and
        // java.sql date types reach the Date branch as Date subclasses. Anything unmatched,
        // including a primitive array other than char[] or byte[], goes to writeObject.
        if (obj == null || obj == JSON.NULL) {
            writeConst("null");
            return;
        }
        if (obj instanceof Enum) {
            writeString(((Enum)obj).name());
            return;
        }
        if (obj instanceof Boolean) {
            if (((Boolean) obj).booleanValue()) {
                writeConst("true");
            } else {
                writeConst("false");
            }
            return;
        }
        if (obj instanceof Number) {
            writeNumber((Number)obj);
            return;
        }
        if (obj instanceof String) {
            String s = (String)obj;
            // Trimming applies only to String values, not to map keys or column names, which reach
            // writeString directly.
            if (trimStringsFlag) {
                s = s.trim();
            }
            writeString(s);
            return;
        }
        if (obj instanceof char[]) {
            writeString(new String((char[])obj));
            return;
        }
        if (obj instanceof Map) {
            writeMap((Map<?, ?>) obj);
            return;
        }
        if (obj instanceof Object[]) {
            writeArray((Object[])obj, schema);
            return;
        }
        if (obj instanceof List) {
            writeArray((List)obj, schema);
            return;
        }
        if (obj instanceof Date) {
            if (dateFormatMode == DateFormatMode.MILLIS) {
                writeNumber(((Date)obj).getTime());
            } else if (dateFormatMode == DateFormatMode.FUNC) {
                // Writes an unquoted call d(<millis>,<yyyyMMddHHmmss>) that is not a JSON literal,
                // so the reader has to evaluate it rather than parse it.
                writeConst(String.format("d(%s,%s)", ((Date)obj).getTime(), intDateFormat.format((Date)obj)));
            } else {
                writeString(df.format(obj));
            }
            return;
        }
        if (obj instanceof byte[]) {
            writeBlob((byte[])obj);
            return;
        }
        if (obj instanceof Blob) {
            writeBlob((Blob)obj);
            return;
        }
        if (obj instanceof Clob) {
            writeClob((Clob)obj);
            return;
        }
        writeObject(obj);
    }

    protected void writeClob(Clob c) throws Exception {
        Reader r = c.getCharacterStream();
        char[] buf = new char[(int) c.length()];
        int rcv = 0;
        for(;rcv < buf.length;) {
            int t = r.read(buf, rcv, buf.length - rcv);
            if (t <= 0) {
                throw new Exception("Ошибка при чтении блоба.");
            }
            rcv += t;
        }
        writeString(new String(SqlUtils.readClob(c)));
    }

    protected void writeBlob(Blob b) throws Exception {
        writeBlob(SqlUtils.readBlob(b));
    }

    protected void writeBlob(byte[] b) throws Exception {
        // Bytes are decoded with the Cp1251 charset and written as an ordinary JSON string.
        writeString(new String(b,"Cp1251"));
    }

    protected void writeConst(String s) throws Exception {
        out.write(s);
    }

    /**
     * Записи простой объект
     */
    protected void writeObject(Object obj) throws Exception {
        out.write('{');
        int j = 0;
        // getFields returns every public field, inherited and static ones included, in no
        // guaranteed order; non-public fields are never written, and field values recurse through
        // writeKeyPair.
        Field[] f = obj.getClass().getFields();
        for(int i = 0; i < f.length;i++) {
            if (j > 0) {
                out.write(',');
            }
            writeKeyPair(f[i].getName(), f[i].get(obj));
            j++;
        }
        out.write('}');
    }

    /**
     * Записи массив в виде списка
     * */
    protected void writeArray(List list, SerializeSchema schema) throws Exception {
        // With a mask, output position i takes the element at source index sa[i], or null when
        // sa[i] is negative, and a positive getItemLength sets the output length. Example: mask
        // {2,-1,0} over [a,b,c] writes [c,null,a]. A mask shorter than that length throws
        // ArrayIndexOutOfBoundsException; without a mask the whole list is written and
        // getItemLength is ignored.
        int[] sa = null;
        SerializeSchema sitem = null;
        if (schema != null) {
            sa = schema.getArrayMask();
            sitem = schema.getItemSchema();
        }
        int len = list.size();
        if (sa != null && schema.getItemLength() > 0) {
            len = schema.getItemLength();
        }

        out.write('[');
        for(int i = 0; i < len;i++) {
            if (i > 0) {
                out.write(',');
            }
            writeValue(sa == null ? list.get(i) : (sa[i] < 0 ? null : list.get(sa[i])), sitem);
        }
        out.write(']');
    }

    protected void writeArray(List list) throws Exception {
        writeArray(list, null);
    }

    /**
     * Записи массив
     * */
    protected void writeArray(Object[] t) throws Exception {
        writeArray(t, null);
    }

    protected void writeArray(Object[] t, SerializeSchema schema) throws Exception {
        int[] sa = null;
        SerializeSchema sitem = null;
        if (schema != null) {
            sa = schema.getArrayMask();
            sitem = schema.getItemSchema();
        }
        int len = t.length;
        if (sa != null && schema.getItemLength() > 0) {
            len = schema.getItemLength();
        }
        if (schema != null) {
            // beginItem runs before the opening bracket and endItem after the last element, once
            // for the whole array.
            schema.beginItem(t);
        }
        out.write('[');
        for(int i = 0; i < len;i++) {
            if (i > 0) {
                out.write(',');
            }
            writeValue(sa == null ? t[i] : (sa[i] < 0 ? null : t[sa[i]]), sitem);
        }
        if (schema != null) {
            schema.endItem(t);
        }
        out.write(']');
    }

    /**
     * Записи объект как таблицу имён и значений
     * */
    protected void writeMap(Map<?, ?> map) throws Exception {
        out.write('{');
        int count = 0;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object key = e.getKey();
            // Enum keys use name() and other non-String keys toString(). A null key throws
            // NullPointerException, and keys with equal text, such as 1 and "1", are both written.
            if(key instanceof Enum) {
                key = ((Enum)key).name();
            }
            if(!(key instanceof String)){
                key = key.toString();
            }
            if(count>0){
                out.write(',');
            }
            writeKeyPair((String)key, e.getValue());
            count++;
        }
        out.write('}');
    }

    /**
     * Записи пару ключ-значение
     */
    protected void writeKeyPair(String key, Object value) throws Exception {
        writeString(key);
        out.write(':');
        // The public writeValue is used so that a SerializeSchema value is unwrapped here.
        writeValue(value);
    }

    /**
     * Записи число
     */
    protected void writeNumber(Number n) throws Exception {
        // Integral values lose the fraction: 3.0 gives 3, and 2.5 gives 2.5. For 1e20, longValue
        // saturates at Long.MAX_VALUE, which differs from 1e20, so Double.toString writes 1.0E20.
        if(n.longValue() == n.doubleValue()){
            out.write(Long.toString(n.longValue()));
        } else {
            out.write(Double.toString(n.doubleValue()));
        }
    }

    /**
     * Записи строку (нулевые символы пропускаются)
     */
    protected void writeString(String s) throws Exception {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\\':
                    out.write("\\\\");
                    break;
                case '"':
                    out.write("\\\"");
                    break;
                case '\t':
                    out.write("\\t");
                    break;
                case '\r':
                    out.write("\\r");
                    break;
                case '\n':
                    out.write("\\n");
                    break;
                case '\b':
                    out.write("\\b");
                    break;
                case '\f':
                    out.write("\\f");
                    break;
                default:
                    // Other control characters are written as a backslash-u escape of their hex
                    // code, NUL is dropped, and everything else, non-ASCII included, is written
                    // raw for the Writer to encode.
                    if (ch > 0x0 && ch < 0x20) {
                        out.write("\\u" + Utils.leftPad(Integer.toHexString(ch), 4, "0"));
                    } else if (ch > 0x0) {
                        out.write(ch);
                    }
            }
        }
        out.write('"');
    }
}
