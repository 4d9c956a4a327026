package zalratro.xml.xsd;

import zalratro.xml.soap.NameImpl;
import zalratro.xml.xsd.conv.AnyTypeConv;
import zalratro.xml.xsd.conv.AnyURIConv;
import zalratro.xml.xsd.conv.ArrayConv;
import zalratro.xml.xsd.conv.ArrayObjectConv;
import zalratro.xml.xsd.conv.BooleanConv;
import zalratro.xml.xsd.conv.ByteConv;
import zalratro.xml.xsd.conv.DateTimeConv;
import zalratro.xml.xsd.conv.DecimalConv;
import zalratro.xml.xsd.conv.DoubleConv;
import zalratro.xml.xsd.conv.FloatConv;
import zalratro.xml.xsd.conv.IntConv;
import zalratro.xml.xsd.conv.IntegerConv;
import zalratro.xml.xsd.conv.LongConv;
import zalratro.xml.xsd.conv.QNameConv;
import zalratro.xml.xsd.conv.ShortConv;
import zalratro.xml.xsd.conv.StringConv;
import zalratro.xml.xsd.conv.base64BinaryConv;
import zalratro.xml.xsd.conv.hexBinaryConv;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Управление базовыми типами
 */
public class Types {
    /**
     * Логгер
     */
    private static final Logger logger = LoggerFactory.getLogger(Types.class);

    /**
     * Имя любого типа
     */
    public static final String TYPE_NAME_ANYTYPE = "anyType";

    /**
     * Описатели типа по имени
     */
    private static final Hashtable<String, TypeDesc> typeDefsIndex = new Hashtable<>();
    /**
     * Описатели типа по классу
     */
    private static final Hashtable<Class<?>, TypeDesc> clsDefsIndex = new Hashtable<>();

    /**
     * Инициализация зарегистрированных классов
     */
    static {
        try {
            TypeDesc tdsc = registerType("xsd", "boolean", Boolean.class, java.sql.Types.BOOLEAN);
            tdsc.setConverter(new BooleanConv(tdsc));

            tdsc = registerType("xsd", "decimal", BigDecimal.class, java.sql.Types.DECIMAL);
            tdsc.setConverter(new DecimalConv(tdsc));

            tdsc = registerType("xsd", "float", Float.class, java.sql.Types.FLOAT);
            tdsc.setConverter(new FloatConv(tdsc));

            tdsc = registerType("xsd", "double", Double.class, java.sql.Types.DOUBLE);
            tdsc.setConverter(new DoubleConv(tdsc));

            tdsc = registerType("xsd", "integer", BigInteger.class);
            tdsc.setConverter(new IntegerConv(tdsc));

            tdsc = registerType("xsd", "long", Long.class, java.sql.Types.BIGINT);
            tdsc.setConverter(new LongConv(tdsc));

            tdsc = registerType("xsd", "int", Integer.class, java.sql.Types.INTEGER);
            tdsc.setConverter(new IntConv(tdsc));

            tdsc = registerType("xsd", "short", Short.class, java.sql.Types.SMALLINT);
            tdsc.setConverter(new ShortConv(tdsc));

            tdsc = registerType("xsd", "byte", Byte.class, java.sql.Types.TINYINT);
            tdsc.setConverter(new ByteConv(tdsc));

            tdsc = registerType("xsd", "string", String.class, java.sql.Types.VARCHAR);
            tdsc.setConverter(new StringConv(tdsc));

            tdsc = registerType("xsd", "dateTime", Date.class, java.sql.Types.TIMESTAMP);
            tdsc.setConverter(new DateTimeConv(tdsc));

            tdsc = registerType("xsd", "anyURI", URI.class);
            tdsc.setConverter(new AnyURIConv(tdsc));

            tdsc = registerType("xsd", "QName", NameImpl.class);
            tdsc.setConverter(new QNameConv(tdsc));

            tdsc = registerType("xsd", "Array_of_string", Array.newInstance(String.class, 0).getClass());
            tdsc.setConverter(new ArrayConv(tdsc));

            tdsc = registerType("xsd", "Array_of_byte", byte[].class);
            tdsc.setConverter(new base64BinaryConv(tdsc));
            tdsc.setBinaryView(true);

            tdsc = registerType("xsd", "Array_of_int", int[].class);
            tdsc.setConverter(new ArrayConv(tdsc));

            tdsc = registerType("xsd", TYPE_NAME_ANYTYPE, AnyObject.class);
            tdsc.setConverter(new AnyTypeConv(tdsc));

            tdsc = registerType("xsd", "base64Binary", byte[].class);
            tdsc.setConverter(new base64BinaryConv(tdsc));
            tdsc.setBinaryView(true);

            tdsc = registerType("soapenc", "base64", byte[].class);
            tdsc.setConverter(new base64BinaryConv(tdsc));
            tdsc.setBinaryView(true);

            tdsc = registerType("xsd", "hexBinary", byte[].class);
            tdsc.setConverter(new hexBinaryConv(tdsc));
            tdsc.setBinaryView(true);

            tdsc = registerType("", "void", void.class);

            tdsc = registerType("tns", "Object", Object.class);
            tdsc.setWsdl("<xsd:complexType name=\"Object\"> " + "<xsd:attribute name=\"class\" type=\"xsd:string\"/> " +
                    "<xsd:all> " +
                    "   <xsd:element name=\"field\"> " +
                    "       <xsd:attribute name=\"name\" type=\"xsd:string\"/> " +
                    "   </xsd:element> " +
                    "</xsd:all>" +
                    "<xsd:restriction base=\"xsd:hex64Binary\"/></xsd:complexType>");
            tdsc.setConverter(new ObjectConv(tdsc));

            tdsc = registerType("xsd", "array", Object[].class);
            tdsc.setConverter(new ArrayObjectConv(tdsc));

        } catch (Exception ex) {
            logger.warn("Warning: ", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Регистрация класса типа
     *
     * @param prefix - префикс
     * @param typeName - имя
     * @param cls  - класс
     *
     * @return описатель
     * @throws Exception - в случае ошибки
     */
    public static TypeDesc registerType(String prefix, String typeName, Class<?> cls) throws Exception {
        return registerType(prefix, typeName, cls, 0);
    }

    /**
     * Регистрация класса типа
     *
     * @param prefix - префикс
     * @param typeName - имя
     * @param cls - класс
     * @param sqlType - тип
     *
     * @return описатель
     * @throws Exception - в случае ошибки
     */
    public static TypeDesc registerType(String prefix, String typeName, Class<?> cls, int sqlType) throws Exception {
        if (cls.isPrimitive()) {
            cls = wrapPrimitiveClass(cls);
        }
        if (typeName == null) {
            typeName = cls.getName();
        }
        TypeDesc typeDesc = new TypeDesc(prefix, typeName, cls, sqlType);

        boolean tdefs_found = typeDefsIndex.containsKey(typeDesc.getTypeQName());
        boolean cdefs_found = clsDefsIndex.containsKey(cls);

        if (!tdefs_found) {
            typeDefsIndex.put(typeDesc.getTypeQName(), typeDesc);
        }
        if (!cdefs_found) {
            clsDefsIndex.put(cls, typeDesc);
        }
        if (tdefs_found && cdefs_found) {
            throw new Exception("Types.registerType: Duplicate type " + cls.getName() + " for "
                    + typeDesc.getTypeQName() + ".");
        }
        return typeDesc;
    }

    /**
     * Проверка : а зарегистрирован ли тип?
     *
     * @param typeQName - описатель типа (prefix:type)
     * @return зарегистрирован или нет
     */
    public static boolean isTypeRegistered(String typeQName) {
        return typeDefsIndex.containsKey(typeQName);
    }

    /**
     * Описатель типа по prefix:type
     *
     * @param typeQName - описатель типа (prefix:type)
     *
     * @return описатель
     */
    public static TypeDesc getRegisterClass(String typeQName) {
        return typeDefsIndex.get(typeQName);
    }

    /**
     * Описатель типа по prefix:type
     *
     * @param prefix   - префикс
     * @param typeName - имя типа
     *
     * @return описатель
     */
    public static TypeDesc getRegisterClass(String prefix, String typeName) {
        return typeDefsIndex.get(prefix + ":" + typeName);
    }

    /**
     * Проверка : а зарегистрирован ли тип?
     *
     * @param cls - класс
     *
     * @return true - зарегистрирован
     */
    public static boolean isClassRegistered(Class<?> cls) {
        return (getRegisterClass(cls) != null);
    }

    /**
     * Описатель типа по классу
     *
     * @param cls - класс
     *
     * @return описатель класса
     */
    public static TypeDesc getRegisterClass(Class<?> cls) {
        if (cls.isPrimitive()) cls = wrapPrimitiveClass(cls);
        while (cls != null) {
            TypeDesc t = clsDefsIndex.get(cls);
            if (t != null) {
                return t;
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Класс по имени из сообщения (атрибуты class и arrayType).
     * Разрешены зарегистрированные типы, классы пакета zalratro и коллекции java.util,
     * прочие классы не загружаются и не инициализируются.
     *
     * @param name - имя класса
     * @return класс
     * @throws ClassNotFoundException - класс не найден или не разрешен
     */
    public static Class<?> forName(String name) throws ClassNotFoundException {
        for (Class<?> cls : clsDefsIndex.keySet()) {
            if (cls.getName().equals(name)) {
                return cls;
            }
        }
        if (name.startsWith("zalratro.")) {
            return Class.forName(name);
        }
        if (name.startsWith("java.util.")) {
            Class<?> cls = Class.forName(name, false, Types.class.getClassLoader());
            if (Collection.class.isAssignableFrom(cls)) {
                return cls;
            }
        }
        throw new ClassNotFoundException("Класс " + name + " не разрешен для передачи");
    }

    /**
     * Wrapper wraps the specified primitive type into equivalent wrapper
     * object. If the specified type is not a primitive, then it is returned
     * as is.
     *
     * @param type The type which is to be converted to the wrapper object.
     * @return Returns a wrapper object equivalent to the primitive type, or
     * the type itself in case of a non-primitive.
     */
    public static Class<?> wrapPrimitiveClass(Class<?> type) {
        if (type == Boolean.TYPE)
            return Boolean.class;
        if (type == Byte.TYPE)
            return Byte.class;
        if (type == Character.TYPE)
            return Character.class;
        if (type == Double.TYPE)
            return Double.class;
        if (type == Float.TYPE)
            return Float.class;
        if (type == Integer.TYPE)
            return Integer.class;
        if (type == Long.TYPE)
            return Long.class;
        if (type == Short.TYPE)
            return Short.class;
        return type;
    }

    /**
     * Преобразование типа Object в примитивный.
     *
     * @param clazz - класс
     * @return Примитивный тип, если его можно преобразовать, иначе сам параметр.
     */
    public static Class<?> unwrapPrimitiveClass(Class<?> clazz) {
        if (clazz.isArray()) {
            Object obj = Array.newInstance(unwrapPrimitiveClass(clazz.getComponentType()), 0);
            return obj.getClass();
        }
        if (clazz == Boolean.class) return boolean.class;
        if (clazz == Byte.class) return byte.class;
        if (clazz == Character.class) return char.class;
        if (clazz == Double.class) return double.class;
        if (clazz == Float.class) return float.class;
        if (clazz == Integer.class) return int.class;
        if (clazz == Long.class) return long.class;
        if (clazz == Short.class) return short.class;
        return clazz;
    }

    /**
     * Автоматический тип
     */
    class AnyObject {
    }
}
