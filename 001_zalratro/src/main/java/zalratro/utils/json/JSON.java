/*
 * Static shortcuts over JSONSerializer and JSONDeserializer with default settings. serialize
 * writes to a Writer, or returns the text collected in a StringWriter, and deserialize parses one
 * value from a Reader or String. The NULL sentinel is written as null, but parsing yields plain
 * Java null, never NULL.
 */
package zalratro.utils.json;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Обработчик и сериализатор JSON
 */
public class JSON {
    /**
     * Вставляется в структуру и отображается как null (в отличии от просто null)
     */
    public static final Object NULL = new Object();

    public static void serialize(Object obj, Writer out) throws Exception {
        new JSONSerializer(out).serialize(obj);
    }

    public static String serialize(Object obj) throws Exception {
        StringWriter out = new StringWriter();
        serialize(obj, out);
        return out.toString();
    }

    public static Object deserialize(Reader r) throws Exception {
        return new JSONDeserializer(r).deserialize();
    }

    public static Object deserialize(String s) throws Exception {
        return deserialize(new StringReader(s));
    }
}
