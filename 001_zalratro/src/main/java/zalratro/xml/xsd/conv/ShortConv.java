/*
 * Converts between text and java.lang.Short; values outside -32768..32767 or non-numeric text make
 * the Short constructor throw NumberFormatException.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

/**
 * Реализация конвертеров короткого целого типа.
 *
 */
public class ShortConv extends BaseConvert {

    public ShortConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return new Short(value);
    }


    public String java2String(Object obj) {
        return obj.toString();
    }


}
