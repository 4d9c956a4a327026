/*
 * Converts a SOAP-encoded array element into a Java array. node2Java reads the item type from the
 * soap-encoding arrayType attribute and resolves it through the Types registry or, failing that,
 * by class name. It then sizes the array from the number of element children and fills it by
 * passing each child to the item type's converter. string2Java always throws.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;
import zalratro.xml.xsd.Types;

import java.lang.reflect.Array;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Класс для работы с передачей массива объектов.
 *
 */
public class ArrayObjectConv extends BaseConvert {

    public ArrayObjectConv(TypeDesc typeDesc) {
        super(typeDesc);
    }

    @Override
    public Object node2Java(Element element) throws Exception {
        Object obj = null;
        if (element.hasAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType")) {

            String itemtype = element.getAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
            // The bracketed dimension part is cut off, so a value such as "T[3]" becomes the type
            // name "T".
            int idx = itemtype.indexOf('[');
            if (idx >= 0) {
                itemtype = itemtype.substring(0, idx);
            }
            TypeDesc td = Types.getRegisterClass(itemtype);

            boolean notRegister = false;
            Class cls;
            if (td != null) {
                cls = td.getJavaClass();
            } else {
                cls = Types.forName(itemtype);
                notRegister = true;
            }
            NodeList list = element.getChildNodes();
            // Children are counted first because the array length is fixed at creation; text and
            // whitespace nodes are skipped.
            int count = 0;
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    count++;
                }
            }
            obj = Array.newInstance(cls, count);

            // An unregistered item type falls back to the converter registered for Object.
            if (td == null) {
                td = Types.getRegisterClass(Object.class);
            }
            Element e;
            Object item;
            // j advances only on element nodes, so array slots match the earlier count.
            for (int i = 0, j = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    e = (Element) list.item(i);
                    if (notRegister) {
                        // Each child is tagged with the resolved class name for the fallback
                        // converter.
                        e.setAttribute("class", cls.getName());
                    }
                    item = td.getConverter().node2Java(e);
                    Array.set(obj, j++, item);
                }
            }
        } else {
            throw new Exception("Отсутствует аттрибут arrayType при передаче массива.");
        }

        return obj;
    }

    @Override
    public String java2String(Object obj) {
        return obj.toString();
    }

    @Override
    public Object string2Java(String value) throws Exception {
        throw new Exception("Реализация не предусмотрена.");
    }
}
