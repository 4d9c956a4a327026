/*
 * Calls into the native remotegoalvm library and converts argument values to and from the byte
 * layout passed to and from it. Any first use of GoalVM, even just writeArgs or readArgs, runs the
 * static System.loadLibrary call, so the library must be loadable before any of this code runs.
 * Each value is one type byte (the TGoalDataType ordinal). A non-null value adds an array flag
 * byte, then either a scalar payload or an int length and that many payloads of one element type.
 * TGoalDataType maps wrapper classes to codes in both directions. writeValue and writeArray
 * produce this layout, and readValue and readArray consume it in the same order.
 */
package zalratro;

import zalratro.utils.ObjCodeInputStream;
import zalratro.utils.ObjCodeOutputStream;
import zalratro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GoalVM
{
    /**
     * Соответствие типов данных.
     */
    public enum TGoalDataType
    {
        /**
         * Each constant's ordinal is its code on the wire: writeType writes ordinal() and
         * readValue indexes values() with the byte it reads. Inserting, removing or reordering
         * constants therefore changes the format. For example, gdtInteger is 1, gdtString 3,
         * gdtByte 14 and gdtEmptyArg 18.
         */
        gdtUnknown       ,
        gdtInteger       ,
        gdtBoolean       ,
        gdtString        ,
        gdtDate          ,
        gdtFloat         ,
        gdtMoney         ,
        gdtWord          ,

        /**
         * Removing these constants would shift gdtVarArray and every later code down by one.
         */
        gdtNotUsed8      ,
        gdtVarArray      ,
        gdtArray         ,
        gdtClass         ,
        gdtOleClass      ,
        gdtNotUsed13     ,
        gdtByte          ,
        gdtLookupWith    ,

        gdtTypeError     ,
        gdtStruct        ,
        gdtEmptyArg;       /* для пустого аргумента (null) */

        /**
         * Lookup uses the exact runtime class as the key, so a subclass such as java.sql.Timestamp
         * does not match Date and gets null.
         */
        private static final Map<Class<?>, TGoalDataType> typeMap = new HashMap<Class<?>, TGoalDataType>();
        /**
         * Reverse map used only by readArray to choose the element class of the array it builds.
         */
        private static final Map<TGoalDataType, Class<?>> classByType = new HashMap<TGoalDataType, Class<?>>();

        static
        {
            // Boolean is mapped twice. The later gdtBoolean entry replaces this one in typeMap, so
            // Boolean values encode as code 2. classByType still keeps gdtUnknown to Boolean, so
            // the empty arrays that writeArray tags gdtUnknown come back as Boolean[0].
            map(Boolean .class, gdtUnknown);
            map(Integer .class, gdtInteger);
            map(Boolean .class, gdtBoolean);
            map(String  .class, gdtString );
            map(Date    .class, gdtDate   );
            map(Float   .class, gdtFloat  );
            // Long values travel as gdtMoney and are written with writeLong.
            map(Long    .class, gdtMoney  );
            // Short maps to gdtWord, which writeValue and readValue carry as a full int.
            map(Short   .class, gdtWord   );
            map(Byte    .class, gdtByte   );
       }
       /**
        * Fills both maps at once; a later call for the same class or code replaces the earlier
        * entry.
        */
       static void map(Class<?> clazz, TGoalDataType t)
       {
           typeMap.put(clazz, t);
           classByType.put(t, clazz);
       }
       /**
        * The argument must be non-null, since getClass is called on it; writeValue handles null
        * before calling here. Returns null for any class without an entry, including array
        * classes.
        */
       public static TGoalDataType getDataType(Object t)
       {
           return typeMap.get(t.getClass());
       }
       /**
        * Returns null for codes never passed to map, such as gdtStruct.
        */
       public static Class<?> getClass(TGoalDataType t)
       {
           return classByType.get(t);
       }
    }


    //----------------------------------------------------

    static {
        //Подгружаем библиотеку remotegoalvm, используемую JNI;
        //путь к библиотеке можно уточнить параметром java.library.path

        System.loadLibrary("remotegoalvm");
    }

    // Нативные методы библиотеки remotegoalvm
        public static native void RunResource(String url, String objectkey)
                throws Exception;

        public static native boolean compile(String JavaCode, String JClass,
                                                                String path)
                throws Exception;

        public static native byte[] run(String serverHostName,
                                               String userName, String password,
                                               String ojectName, byte[] text)
                throws Exception;

    public static native byte[] runNeverRemote(String serverHostName,
                                               String userName, String password,
                                               String ojectName,
                                               byte[] text)
                throws Exception;

        public static native void RunResource(String url, String filename,
                                              String ipAddress, String port)
                throws Exception;

        public static native boolean compile(String JavaCode,
                                                                              String resumeString,
                                                                              String ipAddress,
                                                                              String port,
                                                                              String objectKey)
                throws Exception;

        public static native byte[] run(String dbUrl, String startGoal,
                                               String ipAddress, String port,
                                               String path, String goalPL,
                                               byte[] argCode)
                throws Exception;

        public static native byte[] runNeverRemote(String dbUrl,
                                                                                    String ipAddress,
                                                                                    String port,
                                                                                    String userName,
                                                                                    String password,
                                                                                    String goalPL,
                                                                                    byte[] argCode)
                throws Exception;

    /**
     * Writes the count, then each value in order. For writeArgs(out, 5, null) that gives int 2,
     * then bytes 1, 0 and int 5, then the single byte 18. A lone int[] argument counts as one
     * value, not as separate arguments.
     */
    public static void writeArgs(ObjCodeOutputStream out, Object... args) throws IOException {
        out.writeInt(args.length);
        for (Object t : args) {
            writeValue(out, t);
        }
    }
    private static void writeValue(ObjCodeOutputStream out, Object val) throws IOException
    {
        // Null is encoded as the type byte alone with no array flag. readValue returns null right
        // after reading it.
        if (val == null) {
            writeType(out, TGoalDataType.gdtEmptyArg);
            return;
        }
        // Arrays of any component type, primitive ones included, go through writeArray, where
        // Array.get boxes each element.
        if (val.getClass().isArray()) {
            writeArray(out, val);
            return;
        }
        TGoalDataType t = TGoalDataType.getDataType(val);
        if (t == null)
            throw new RuntimeException ("Объект не может быть передан в функцию Goal.");

        writeType(out, t);
        out.writeByte(0); //не массив
        writeValue(out, t, val);
    }
    private static void writeArray(ObjCodeOutputStream out, Object val) throws IOException
    {
        int len = Array.getLength(val);
        // The element type comes from element 0 only and is written once; every element is then
        // encoded with it and no per-element type byte. For example, new int[]{7,8} becomes bytes
        // 1, 1, int 2, int 7, int 8. An empty array is tagged gdtUnknown with length 0.
        TGoalDataType t = len > 0 ? TGoalDataType.getDataType(Array.get(val, 0)) : TGoalDataType.gdtUnknown;
        // Reached when the first element has no mapping, for example a nested array or a
        // Character.
        if (t == null)
            throw new RuntimeException ("Объект не может быть передан в функцию Goal.");

        writeType(out, t);
        out.writeByte(1); //массив
        out.writeInt(len);
        for (int i = 0; i < len; i++)
            writeValue(out, t, Array.get(val, i));
    }
    private static void writeValue(ObjCodeOutputStream out, TGoalDataType t, Object val) throws IOException
    {
        // Writes only the payload; the type and array flag were already written by the caller.
        // gdtWord shares the int encoding with gdtInteger, and gdtByte passes intValue to
        // writeByte.
        switch (t) {
            case gdtInteger: out.writeInt(((Number)val).intValue()); break;
            case gdtWord   : out.writeInt(((Number)val).intValue()); break;
            // Casting Object to boolean unboxes, so the value must be a Boolean.
            case gdtBoolean: out.writeBoolean((boolean)val); break;
            case gdtString : out.writeString(val.toString()); break;
            // The epoch milliseconds of the Date are converted by Utils to a double. readValue
            // reverses this with dateTimeToUnixTimestamp.
            case gdtDate   : out.writeDouble(Utils.unixTimestampToDateTime(((Date)val).getTime())); break;
            case gdtFloat  : out.writeDouble(((Number)val).doubleValue()); break;
            case gdtMoney  : out.writeLong(((Number)val).longValue()); break;
            case gdtByte   : out.writeByte(((Number)val).intValue()); break;
            default        : throw new RuntimeException("Тип данных не поддерживается: " + t);
        }
    }
    private static void writeType(ObjCodeOutputStream out, TGoalDataType t) throws IOException
    {
        // Every ordinal (0 to 18) fits in the one byte written here.
        out.writeByte(t.ordinal());
    }

    /**
     * @return аргумент на вход функции run(...) и runNeverRemote(...).
     */
    public static byte[] writeArgs(Object... args) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjCodeOutputStream out = new ObjCodeOutputStream(buf);

        writeArgs(out, args);

        // Flushing makes any bytes still held by ObjCodeOutputStream reach buf before the array is
        // copied.
        out.flush();
        return buf.toByteArray();
    }
    /**
     * Inverse of writeArgs(Object...): reads the int count, then that many values.
     */
    public static Object[] readArgs(byte[] data) throws IOException
    {
        ByteArrayInputStream buf = new ByteArrayInputStream(data);
        ObjCodeInputStream s = new ObjCodeInputStream(buf);

        return readArgs(s);
    }
    /**
     * Decodes a single value with no count prefix, unlike readArgs.
     */
    public static Object readValue(byte[] data) throws IOException
    {
        ByteArrayInputStream buf = new ByteArrayInputStream(data);
        ObjCodeInputStream s = new ObjCodeInputStream(buf);

        return readValue(s);
    }
    private static Object[] readArgs(ObjCodeInputStream s) throws IOException
    {
        int len = s.readInt();
        Object[] args = new Object[len];
        for (int i = 0; i < len; i++)
            args[i] = readValue(s);
        return args;
    }
    public static Object readValue(ObjCodeInputStream s) throws IOException
    {
        // The byte read indexes values() directly, so a code above 18 makes the array access throw
        // ArrayIndexOutOfBoundsException.
        TGoalDataType t = TGoalDataType.values()[s.readByte()];

        if (t == TGoalDataType.gdtEmptyArg)
            return null;

        // Any flag other than 1 is treated as a scalar.
        int arr = s.readByte();

        if (arr == 1)
            return readArray(s, t);
        else
            return readValue(s, t);
    }
    private static Object readArray(ObjCodeInputStream s, TGoalDataType t) throws IOException
    {
        int len = s.readInt();
        // The element class comes from classByType, so an int[] that was sent comes back as
        // Integer[] and a gdtWord array as Short[].
        Object val = Array.newInstance(TGoalDataType.getClass(t), len);
        for (int i = 0; i < len; i++) {
            Object v = readValue(s, t);
            // readValue(s, t) returns an int for gdtWord and a double for gdtFloat. Array.set
            // rejects those for a Short[] or Float[] with IllegalArgumentException, so each
            // element is narrowed first.
            if (t == TGoalDataType.gdtWord)
                v = ((Number) v).shortValue();
            else if (t == TGoalDataType.gdtFloat)
                v = ((Number) v).floatValue();
            else if (t == TGoalDataType.gdtByte)
                v = ((Number) v).byteValue();
            Array.set(val, i, v);
        }
        return val;
    }
    private static Object readValue(ObjCodeInputStream s, TGoalDataType t) throws IOException
    {
        switch (t) {
            // Scalars are not narrowed: a gdtWord comes back as an int value and a gdtFloat as a
            // Double, unlike the same types inside an array.
            case gdtInteger: return s.readInt();
            case gdtWord   : return s.readInt();
            case gdtBoolean: return s.readBoolean();
            case gdtString : return s.readString();
            case gdtDate   : return new Date(Utils.dateTimeToUnixTimestamp(s.readDouble()));
            case gdtFloat  : return s.readDouble();
            case gdtMoney  : return s.readLong();
            case gdtByte   : return s.readByte();
            default        : throw new RuntimeException("Тип данных не поддерживается: " + t);
        }
    }
}
