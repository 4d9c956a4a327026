/*
 * ObjectConv maps a Java object to and from a DOM element by reflection over public fields.
 * java2Node writes an element whose "class" attribute is this descriptor's type name. It adds one
 * "field" child per non-null public field and, for a List, one "item" child per non-null element,
 * each built by the converter registered for the value's runtime class. node2Java reverses this:
 * it instantiates the class named in "class", fills fields from "field" children, then appends
 * "item" children when the result is a List.
 */
package zalratro.xml.xsd;

import zalratro.xml.soap.SOAPValue;

import java.lang.reflect.Field;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Конвертор
 */
public class ObjectConv extends BaseConvert {
    /**
     * Логгер
     */
    private static final Logger logger = LoggerFactory.getLogger(ObjectConv.class);

    /**
     * Конструктор
     *
     * @param typeDesc - описатель типа
     */
    public ObjectConv(TypeDesc typeDesc) {
        super(typeDesc);
    }

    /**
     * Преобразование в объект
     *
     * @param node - узел
     * @return - объект
     * @throws Exception - в случае ошибки
     */
    public Object node2Java(Element node) throws Exception {
        // Types.forName resolves only registered classes, classes under "zalratro." and java.util
        // collections. Other names throw ClassNotFoundException, and newInstance needs an
        // accessible no-argument constructor.
        Object obj = Types.forName(node.getAttribute("class")).newInstance();
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // Text and whitespace nodes between children have names such as "#text", so only
            // "field" elements, in any letter case, reach the cast below.
            if (localName(n).equalsIgnoreCase("field")) {
                // getField sees public fields only; a name with no matching public field throws
                // NoSuchFieldException and aborts the whole conversion.
                Field fld = obj.getClass().getField(((Element) n).getAttribute("name"));
                Node attr = n.getAttributes().getNamedItem("class");
                boolean classFound = attr != null;
                TypeDesc td = null;
                if (classFound) {
                    String namecls = attr.getNodeValue();
                    // Only the part before the first '[' is the lookup key, so "a[2]" is looked up
                    // as "a".
                    int idx = namecls.indexOf('[');
                    if (idx >= 0) {
                        namecls = namecls.substring(0, idx);
                    }
                    // The key is tried first as a registered qualified type name, then as a class
                    // name through forName and SOAPValue.
                    td = Types.getRegisterClass(namecls);
                    if (td == null) {
                        td = SOAPValue.getTypeDesc(Types.forName(namecls));
                    }
                } else {
                    // Without a "class" attribute the child is read as a string and converted by
                    // typeCast from the field's declared type.
                    td = Types.getRegisterClass(String.class);
                }
                Convert c = td.getConverter();
                Object fobj = c.node2Java((Element) n);
                if (classFound) {
                    // An enum sent as an Integer is taken as an ordinal: 1 selects the second
                    // constant.
                    if (fld.getType().isEnum() && fobj instanceof Integer)
                        fobj = fld.getType().getEnumConstants()[(Integer) fobj];
                    fld.set(obj, fobj);
                } else {
                    fld.set(obj, typeCast(fld, fobj.toString()));
                }
            }
        }
        // List elements are appended only after all fields are set, in document order.
        if (obj instanceof List) {
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (localName(n).equalsIgnoreCase("item")) {
                    Node attr = n.getAttributes().getNamedItem("class");
                    boolean classFound = attr != null;
                    TypeDesc td = null;
                    if (classFound) {
                        String namecls = attr.getNodeValue();
                        int idx = namecls.indexOf('[');
                        if (idx >= 0)
                            namecls = namecls.substring(0, idx);
                        td = Types.getRegisterClass(namecls);
                        if (td == null) {
                            td = SOAPValue.getTypeDesc(Types.forName(namecls));
                        }
                    } else {
                        td = Types.getRegisterClass(String.class);
                    }
                    Convert c = td.getConverter();
                    Object fobj = c.node2Java((Element) n);
                    ((List) obj).add(fobj);
                }
            }
        }
        return obj;
    }

    /**
     * Преобразование в узел
     *
     * @param name - имя узла
     * @param root - узел для привязки
     * @param obj  - объект
     * @return - узел
     */
    public Element java2Node(String name, Element root, Object obj) {
        Document doc = root.getOwnerDocument();

        // The new element is attached to root before it is filled, so child converters can append
        // to it.
        Element node = (Element) root.appendChild(doc.createElement(name));
        node.setAttribute("xsi:type", "tns:Object");
        node.setAttribute("class", typeDesc.getTypeQName());
        if (obj != null) {
            // getFields returns public fields, including inherited ones.
            Field[] fields = obj.getClass().getFields();
            for (int i = 0; i < fields.length; i++) {
                Object val;
                try {
                    val = fields[i].get(obj);
                } catch (Exception e) {
                    // A field that cannot be read is logged and treated as null, so it is left out
                    // of the output.
                    logger.error("", e);
                    val = null;
                }
                if (val != null) {
                    Convert c = SOAPValue.getTypeDesc(val.getClass()).getConverter();
                    Element fnode = c.java2Node("field", node, val);
                    // These attributes are set after the child converter returns, so they replace
                    // any "name" or "class" it wrote. node2Java reads "class" back as a class
                    // name.
                    fnode.setAttribute("name", fields[i].getName());
                    fnode.setAttribute("class", val.getClass().getName());
                }
            }
            if (obj instanceof List) {
                for (Object item : (List) obj) {
                    if (item != null) {
                        Convert c = SOAPValue.getTypeDesc(item.getClass()).getConverter();
                        Element inode = c.java2Node("item", node, item);
                        inode.setAttribute("class", item.getClass().getName());
                    }
                }
            }
        }
        return node;
    }

    /**
     * Локальное имя узла, либо полное имя при его отсутствии
     *
     * @param n - узел
     * @return - имя
     */
    private static String localName(Node n) {
        // getLocalName is null for nodes created without namespace support, so the plain node name
        // is used instead.
        String ln = n.getLocalName();
        return ln != null ? ln : n.getNodeName();
    }

    /**
     * Преобразование в строку
     *
     * @param obj - объект
     * @return - строка
     */
    public String java2String(Object obj) {
        return null;
    }

    /**
     * Преобразование из строки
     *
     * @param value - значение
     * @return - объект
     * @throws Exception - в случае ошибки
     */
    public Object string2Java(String value) throws Exception {
        throw new Exception("ObjectConv.string2Java: Реализация не предусмотрена.");
    }

    /**
     * Преобразование типа используя описатель
     *
     * @param fld - поле
     * @param s   - значение
     * @return - объект
     */
    private Object typeCast(Field fld, String s) {
        Object data = null; // for unsupported field types
        // decode accepts signs and radix prefixes: "0x1F" gives 31, "010" gives 8 and "#10" gives
        // 16. Float and Double use valueOf and accept decimal and exponent forms.
        if (fld.getType() == Byte.class)
            data = Byte.decode(s);
        else if (fld.getType() == byte.class)
            data = Byte.decode(s);
        else if (fld.getType() == Short.class)
            data = Short.decode(s);
        else if (fld.getType() == short.class)
            data = Short.decode(s);
        else if (fld.getType() == Integer.class)
            data = Integer.decode(s);
        else if (fld.getType() == int.class)
            data = Integer.decode(s);
        else if (fld.getType() == Long.class)
            data = Long.decode(s);
        else if (fld.getType() == long.class)
            data = Long.decode(s);
        else if (fld.getType() == Float.class)
            data = Float.valueOf(s);
        else if (fld.getType() == float.class)
            data = Float.valueOf(s);
        else if (fld.getType() == Double.class)
            data = Double.valueOf(s);
        else if (fld.getType() == double.class)
            data = Double.valueOf(s);
        else if (fld.getType() == String.class)
            data = s;

        return data;
    }
}
