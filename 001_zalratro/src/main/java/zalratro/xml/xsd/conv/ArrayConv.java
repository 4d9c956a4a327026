package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

/**
 * Класс позволяет вывести сообщение о невозможности преобразования из
 * строки в массив.
 */
public class ArrayConv extends BaseConvert {

    public ArrayConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    /**
     * Always throws: an array cannot be built from a single string value.
     */
    public Object string2Java(String value) throws Exception {
        throw new Exception("Реализация не предусмотрена.");
    }


    public String java2String(Object obj) {
        return obj.toString();
    }
}
