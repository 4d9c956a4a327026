/*
 * Parses boolean text: "1" or "true" in any letter case gives TRUE, and anything else, including
 * "0", null or malformed text, gives FALSE; output uses toString().
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

/**
 * Реализация конвертеров логического типа.
 *
 */
public class BooleanConv extends BaseConvert {

    public BooleanConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return Boolean.valueOf("1".equals(value) || Boolean.valueOf(value).booleanValue());
    }


    public String java2String(Object obj) {
        return obj.toString();
    }


}
