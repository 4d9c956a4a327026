/*
 * Converts between strings and Integer, Double, String and the date types; every date kind is read
 * and written with the single pattern yyyy-MM-dd'T'HH:mm:ss, held per instance.
 */
package zalratro.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Convert {

    /**
     * Null stays null; only strings are trimmed, and any other requested type throws.
     */
    public Object deserialize(String val, @SuppressWarnings("rawtypes") Class t) throws Exception {
        if (val == null) {
            return null;
        }
        if (Integer.class.equals(t)) {
            return new Integer(val);
        }
        if (Double.class.equals(t)) {
            return new Double(val);
        }
        if (java.sql.Date.class.equals(t)) {
            // Parsing needs both the date part and the time part; the whole instant, time
            // included, is kept even for java.sql.Date.
            return new java.sql.Date(tsf.parse(val).getTime());
        }
        if (java.sql.Time.class.equals(t)) {
            return new java.sql.Time(tsf.parse(val).getTime());
        }
        if (java.sql.Timestamp.class.equals(t)) {
            return new java.sql.Timestamp(tsf.parse(val).getTime());
        }
        if (java.util.Date.class.equals(t)) {
            return new java.util.Date(tsf.parse(val).getTime());
        }
        if (String.class.equals(t)) {
            return val.trim();
        }
        throw new Exception("Тип поля \"" + t.getName() + "\" не поддерживается.");
    }

    public String serialize(Object obj) throws Exception {
        if (obj == null) {
            // Null becomes an empty string, so it does not round-trip: deserialize returns null
            // only for null input.
            return "";
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof Integer) {
            return Integer.toString(((Number) obj).intValue());
        }
        if (obj instanceof Double) {
            return Double.toString(((Number) obj).doubleValue());
        }
        if (obj instanceof java.util.Date) {
            return tsf.format((java.util.Date) obj);
        }
        return obj.toString();
    }
    private final DateFormat tsf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
}
