package zalratro.xml.xsd;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Конвертор
 * java<->node - это для преобразования в/из объекта DOM или производного.
 * <p>
 * java<->SOAP - это для преобразования в/из элемента SAAJ или производного.
 */
public interface Convert {
    /**
     * Преобразование в строку
     *
     * @param obj - объект
     * @return - строка
     */
    public String java2String(Object obj);

    /**
     * Преобразование из строки
     *
     * @param value - значение
     * @return - объект
     * @throws Exception - в случае ошибки
     */
    public Object string2Java(String value) throws Exception;

    /**
     * Преобразование в элемент
     *
     * @param name    - имя
     * @param message - message
     * @param obj     - объект
     * @return - элемент
     * @throws Exception - в случае ошибки
     */
    public SOAPElement java2SOAP(String name, SOAPMessage message, Object obj) throws Exception;

    /**
     * Преобразование в объект
     *
     * @param element - элемент
     * @return - объект
     * @throws Exception - в случае ошибки
     */
    public Object SOAP2Java(SOAPElement element) throws Exception;

    /**
     * Преобразование в узел
     *
     * @param name - имя узла
     * @param root - узел для привязки
     * @param obj  - объект
     * @return - узел
     */
    public Element java2Node(String name, Element root, Object obj);

    /**
     * Преобразование в объект
     *
     * @param node - узел
     * @return - объект
     * @throws Exception - в случае ошибки
     */
    public Object node2Java(Element node) throws Exception;
}
