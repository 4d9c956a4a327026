package zalratro.utils.json;

import java.io.Reader;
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

    public void deserialize(Object obj) throws Exception {
        parseObject(obj);
    }

    private void parseKeyPair(Class clazz, Object obj) throws Exception {
        String key = accept(Tokens.STRING);
        accept(Tokens.COLON);
        parseValue(obj, clazz.getDeclaredField(key));
    }

    private void parseValue(Object obj, Field f) throws Exception {
        if (s.token() == Tokens.NULL) {
            accept();
            f.set(obj, null);
            return;
        }
        if (s.token() == Tokens.TRUE) {
            accept();
            f.setBoolean(obj, true);
            return;
        }
        if (s.token() == Tokens.FALSE) {
            accept();
            f.setBoolean(obj, false);
            return;
        }
        Class t = f.getType();
        if (s.token() == Tokens.NUMBER) {
            String sval = s.sval();
            double nval = s.nval();
            accept();
            if (Byte.class.equals(t) || t == byte.class) {
                f.setByte(obj, (byte) nval);
            } else if (Integer.class.equals(t) || t == int.class) {
                f.setInt(obj, (int) nval);
            } else if (Float.class.equals(t) || t == float.class) {
                f.setFloat(obj, (float) nval);
            } else if (Double.class.equals(t) || t == double.class) {
                f.setDouble(obj, nval);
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
                f.setByte(obj, new Double(sval).byteValue());
            } else if (Integer.class.equals(t) || t == int.class) {
                f.setInt(obj, new Double(sval).intValue());
            } else if (Float.class.equals(t) || t == float.class) {
                f.setFloat(obj, new Double(sval).floatValue());
            } else if (Double.class.equals(t) || t == double.class) {
                f.setDouble(obj, new Double(sval));
            } else if (Date.class.equals(t)) {
                f.set(obj, parseDate(sval));
            } else {
                throw new Exception("field type error \"" + t + "\"");
            }
            return;
        }
        if (s.token() == Tokens.LBRACE) {
            parseObject(f.get(obj));
            return;
        }
        if (s.token() == Tokens.LBRACKET) {
            if (!t.isArray()) {
                throw new Exception("field \"" + f.getName() + "\" is not array");
            }

            f.set(obj, parseArray().toArray());
            return;
        }
        throw new Exception("syntax error on token '" + s.sval() + "', value expected");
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

    private final DateFormat[] df = new DateFormat[] {
            new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"),
            new SimpleDateFormat("dd.MM.yyyy"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    };

    /**
     * Десериализует данные из JSON строки
     */
    public Object deserialize() throws Exception {
        return parseValue();
    }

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
