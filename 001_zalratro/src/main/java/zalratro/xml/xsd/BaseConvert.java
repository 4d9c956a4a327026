package zalratro.xml.xsd;

import zalratro.utils.XmlUtils;
import zalratro.xml.soap.NodeImpl;
import zalratro.xml.soap.SOAPElementImpl;
import zalratro.xml.soap.SOAPMessageImpl;

import java.lang.reflect.Array;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Базовый класс конверторов.
 * Нужен для реализации методов по умолчанию
 */
public abstract class BaseConvert implements Convert {
    /**
     * Описатель типа
     */
    protected final TypeDesc typeDesc;

    /**
     * Конструктор
     *
     * @param typeDesc - описатель типа
     */
    public BaseConvert(TypeDesc typeDesc) {
        this.typeDesc = typeDesc;
    }

    /**
     * Преобразование в объект
     *
     * @param node - узел
     * @return - объект
     * @throws Exception - в случае ошибки
     */
    public Object node2Java(Element node) throws Exception {
        // Binary-view arrays such as byte[] are not split into child elements. They go through
        // this type's own string form as one text value.
        if (typeDesc.isArray() && !typeDesc.isBinaryView()) {
            TypeDesc td = typeDesc.getComponentTypeDesc();
            NodeList list = node.getChildNodes();
            // The first pass counts only element children, so whitespace text between items adds
            // no slots. For example, "<a>\n<item>1</item>\n<item>2</item>\n</a>" has 5 child nodes
            // but gives an array of length 2.
            int count = 0;
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    count++;
                }
            }
            Object obj = Array.newInstance(td.getJavaClass(), count);
            for (int i = 0, j = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String text = XmlUtils.getTextContent(list.item(i));
                // Empty or missing item text becomes a null slot. Each non-empty item is parsed by
                // the component type's converter.
                Array.set(obj, j++, (text != null && text.length() > 0) ? td.getConverter().string2Java(text) : null);
            }
            return obj;
        }
        String text = XmlUtils.getTextContent(node);
        return (text != null && text.length() > 0) ? string2Java(text) : null;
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
        boolean anonym = false;
        // Without a name, the element is named after the type ("soapenc:" + type name). No
        // xsi:type is added, because the name already carries the type.
        if (name == null || name.length() == 0) {
            name = "soapenc:" + typeDesc.getTypeName();
            anonym = true;
        }
        Element node = (Element) root.appendChild(doc.createElement(name));
        if (!anonym) {
            node.setAttribute("xsi:type", typeDesc.getTypeQName());
        }
        if (typeDesc.isArray() && !typeDesc.isBinaryView()) {
            TypeDesc td = typeDesc.getComponentTypeDesc();
            // No length is written, so the value looks like "xsd:int[]" for a component of type
            // xsd:int.
            node.setAttribute("soapenc:arrayType", td.getTypeQName() + "[]");
            if (obj != null) {
                int len = Array.getLength(obj);
                for (int i = 0; i < len; i++) {
                    // Every element becomes an "item" child. node2Java reads any element child
                    // back, whatever its name.
                    node.appendChild(doc.createElement("item"))
                            .appendChild(doc.createTextNode(td.getConverter().java2String(Array.get(obj, i))));
                }
            }
        } else {
            // A null object gives an empty element, which node2Java reads back as null.
            if (obj != null) {
                node.appendChild(doc.createTextNode(java2String(obj)));
            }
        }
        return node;
    }

    /**
     * Преобразование в объект
     *
     * @param element - элемент
     * @return - объект
     * @throws Exception - в случае ошибки
     */
    public Object SOAP2Java(SOAPElement element) throws Exception {
        // This works only with this package's SAAJ classes. Any other SOAPElement implementation
        // fails the cast.
        return node2Java((Element) ((SOAPElementImpl) element).getNode());
    }

    /**
     * Преобразование в элемент
     *
     * @param name    - имя
     * @param message - message
     * @param obj     - объект
     * @return - элемент
     * @throws Exception - в случае ошибки
     */
    public SOAPElement java2SOAP(String name, SOAPMessage message, Object obj) throws Exception {
        // The new element is always appended to the message body.
        SOAPBody body = ((SOAPMessageImpl) message).getSOAPPart().getEnvelope().getBody();
        Element elem = java2Node(name, (Element) ((NodeImpl) body).getNode(), obj);
        return new SOAPElementImpl(elem);
    }
}
