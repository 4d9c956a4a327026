/*
 * Parses JSON through a Scanner with one token of lookahead, in two ways. deserialize() builds an
 * untyped tree of HashMap, ArrayList, Double, String, Boolean and null. deserialize(Object)
 * matches each key of an object literal to a declared field of the target and sets it by
 * reflection, converted to the field's type. Both paths consume tokens through the accept helpers,
 * and typed arrays are parsed untyped first and then copied.
 */
package zalratro.utils.json;

import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Десериализует запись в JSON представлении и заполняет данные в POJO объект
 */
public class JSONDeserializer {

    private final Scanner s;

    public JSONDeserializer(Reader r) throws Exception {
        s = new Scanner(r);
    }

    /**
     * obj must be non-null and the input must begin with '{'; keys missing from the input leave
     * their fields untouched.
     */
    public void deserialize(Object obj) throws Exception {
        parseObject(obj);
    }

    private void parseKeyPair(Class clazz, Object obj) throws Exception {
        String key = accept(Tokens.STRING);
        accept(Tokens.COLON);
        // getDeclaredField sees only fields declared by the runtime class itself, so a key naming
        // an inherited or unknown field throws NoSuchFieldException and stops parsing.
        Field f = clazz.getDeclaredField(key);
        f.setAccessible(true);
        parseValue(obj, f);
    }

    /**
     * null, true and false are set without checking the field type, so Field.set decides whether
     * they fit; null into a primitive field throws IllegalArgumentException.
     */
    private void parseValue(Object obj, Field f) throws Exception {
        if (s.token() == Tokens.NULL) {
            accept();
            f.set(obj, null);
            return;
        }
        if (s.token() == Tokens.TRUE) {
            accept();
            f.set(obj, Boolean.TRUE);
            return;
        }
        if (s.token() == Tokens.FALSE) {
            accept();
            f.set(obj, Boolean.FALSE);
            return;
        }
        Class t = f.getType();
        if (s.token() == Tokens.NUMBER) {
            // Text and number are read before accept(), since nextToken clears both for the
            // following token.
            String sval = s.sval();
            double nval = s.nval();
            accept();
            // Casts truncate and wrap: 3.9 gives 3 for int, and 300 gives 44 for byte. A String
            // field keeps the source text, so 1.50 stays "1.50".
            if (Byte.class.equals(t) || t == byte.class) {
                f.set(obj, Byte.valueOf((byte) nval));
            } else if (Integer.class.equals(t) || t == int.class) {
                f.set(obj, Integer.valueOf((int) nval));
            } else if (Float.class.equals(t) || t == float.class) {
                f.set(obj, Float.valueOf((float) nval));
            } else if (Double.class.equals(t) || t == double.class) {
                f.set(obj, Double.valueOf(nval));
            } else if (String.class.equals(t)) {
                f.set(obj, sval);
            } else {
                throw new Exception("field type error \"" + t + "\"");
            }
            return;
        }
        if (s.token() == Tokens.STRING) {
            String sval = s.sval();
            accept();
            if (String.class.equals(t)) {
                f.set(obj, sval);
            } else if (Byte.class.equals(t) || t == byte.class) {
                // Quoted numbers go through Double and are then narrowed, so "12.9" gives 12 for
                // int; non-numeric text throws NumberFormatException.
                f.set(obj, Byte.valueOf(new Double(sval).byteValue()));
            } else if (Integer.class.equals(t) || t == int.class) {
                f.set(obj, Integer.valueOf(new Double(sval).intValue()));
            } else if (Float.class.equals(t) || t == float.class) {
                f.set(obj, Float.valueOf(new Double(sval).floatValue()));
            } else if (Double.class.equals(t) || t == double.class) {
                f.set(obj, new Double(sval));
            } else if (Date.class.equals(t)) {
                f.set(obj, parseDate(sval));
            } else {
                throw new Exception("field type error \"" + t + "\"");
            }
            return;
        }
        if (s.token() == Tokens.LBRACE) {
            // An existing nested object is filled in place, keeping fields the input omits; only a
            // null field gets a new instance from the type's accessible no-argument constructor.
            Object v = f.get(obj);
            if (v == null) {
                v = t.newInstance();
                f.set(obj, v);
            }
            parseObject(v);
            return;
        }
        if (s.token() == Tokens.LBRACKET) {
            if (!t.isArray()) {
                throw new Exception("field \"" + f.getName() + "\" is not array");
            }

            // Nested objects arrive as Map and numbers as Double; the new array replaces any
            // previous array in the field.
            f.set(obj, toTypedArray(parseArray(), t.getComponentType()));
            return;
        }
        throw new Exception("syntax error on token '" + s.sval() + "', value expected");
    }

    /**
     * Only Number elements are narrowed, and only for int, byte and float components; everything
     * else is stored as is, so Array.set throws when it does not fit. Example: [1.9, 2] into int[]
     * gives {1, 2}.
     */
    private Object toTypedArray(List list, Class ct) {
        Object arr = Array.newInstance(ct, list.size());
        for (int i = 0; i < list.size(); i++) {
            Object v = list.get(i);
            if (v instanceof Number) {
                Number n = (Number) v;
                if (ct == int.class || Integer.class.equals(ct)) {
                    v = Integer.valueOf(n.intValue());
                } else if (ct == byte.class || Byte.class.equals(ct)) {
                    v = Byte.valueOf(n.byteValue());
                } else if (ct == float.class || Float.class.equals(ct)) {
                    v = Float.valueOf(n.floatValue());
                }
            }
            Array.set(arr, i, v);
        }
        return arr;
    }

    private void parseObject(Object obj) throws Exception {
        accept(Tokens.LBRACE);
        if (s.token() != Tokens.RBRACE) {
            Class clazz = obj.getClass();
            parseKeyPair(clazz, obj);
            while (s.token() == Tokens.COMMA) {
                accept();
                parseKeyPair(clazz, obj);
            }
        }
        accept(Tokens.RBRACE);
    }

    private Date parseDate(String sval) throws Exception {
        for (int i = 0; i < df.length;i++) {
            try {
                return df[i].parse(sval);
            } catch(Exception e) {
                // пробуем следующий формат
            }
        }
        throw new Exception("date format error \"" + sval + "\"");
    }

    /**
     * Order matters because DateFormat.parse(String) need not use the whole text, so the date-only
     * pattern tried first would accept a date-time string and drop its time.
     */
    private final DateFormat[] df = new DateFormat[] {
            new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"),
            new SimpleDateFormat("dd.MM.yyyy"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    };

    /**
     * Десериализует данные из JSON строки
     */
    public Object deserialize() throws Exception {
        // Reads exactly one value; any text after it is left unread and not checked.
        return parseValue();
    }

    /**
     * Every number becomes a Double, so 3 returns 3.0.
     */
    private Object parseValue() throws Exception {
        if (s.token() == Tokens.NULL) {
            accept();
            return null;
        }
        if (s.token() == Tokens.TRUE) {
            accept();
            return Boolean.TRUE;
        }
        if (s.token() == Tokens.FALSE) {
            accept();
            return Boolean.FALSE;
        }
        if (s.token() == Tokens.NUMBER) {
            Number ret = new Double(s.nval());
            accept();
            return ret;
        }
        if (s.token() == Tokens.STRING) {
            return accept();
        }
        if (s.token() == Tokens.LBRACE) {
            return parseObject();
        }
        if (s.token() == Tokens.LBRACKET) {
            return parseArray();
        }
        throw new Exception("syntax error on token '" + s.sval() + "', value expected");
    }

    /**
     * Empty [] is handled first because the loop needs a value; a trailing comma, as in [1,],
     * fails in parseValue with "value expected".
     */
    private List parseArray() throws Exception {
        accept(Tokens.LBRACKET);
        List<Object> ret = new ArrayList<Object>();
        if (s.token() == Tokens.RBRACKET) {
            accept();
            return ret;
        }
        ret.add(parseValue());
        while (s.token() == Tokens.COMMA) {
            accept();
            ret.add(parseValue());
        }
        accept(Tokens.RBRACKET);
        return ret;
    }

    /**
     * HashMap keeps no key order, and a repeated key keeps its last value.
     */
    private Map parseObject() throws Exception {
        accept(Tokens.LBRACE);
        Map<String, Object> ret = new HashMap<String, Object>();
        if (s.token() == Tokens.RBRACE) {
            accept();
            return ret;
        }
        parseKeyPair(ret);
        while (s.token() == Tokens.COMMA) {
            accept();
            parseKeyPair(ret);
        }
        accept(Tokens.RBRACE);
        return ret;
    }

    private void parseKeyPair(Map<String, Object> ret) throws Exception {
        String key = accept(Tokens.STRING);
        accept(Tokens.COLON);
        Object value = parseValue();
        ret.put(key, value);
    }

    /**
     * Tokens are singletons, so identity comparison suffices; on a match it returns the token's
     * text and advances.
     */
    private String accept(Tokens token) throws Exception {
        if (s.token() != token) {
            throw new Exception("syntax error on token '" + s.sval() + "', " + token + " expected");
        }
        return accept();
    }

    private String accept() throws Exception {
        String t = s.sval();
        s.nextToken();
        return t;
    }
}
