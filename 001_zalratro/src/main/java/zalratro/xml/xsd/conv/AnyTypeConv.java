/*
 * Passes text through unchanged when parsing, and writes any object back as its toString() text.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

/**
 * Реализация конвертеров произвольного типа.
 *
 */
public class AnyTypeConv extends BaseConvert {

    public AnyTypeConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return value;
    }


    public String java2String(Object obj) {
        // A null object throws NullPointerException here.
        return obj.toString();
    }


}
