/*
 * Converts text to java.lang.Byte and back; values outside -128..127 or non-numeric text make the
 * Byte constructor throw NumberFormatException.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

/**
 * Реализация конвертеров байтового типа.
 *
 */
public class ByteConv extends BaseConvert {

    public ByteConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return new Byte(value);
    }


    public String java2String(Object obj) {
        return obj.toString();
    }


}
