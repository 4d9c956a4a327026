/*
 * Converts between text and java.lang.Long; values beyond the 64-bit range or non-numeric text
 * make the Long constructor throw NumberFormatException.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

public class LongConv extends BaseConvert {

    public LongConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return new Long(value);
    }


    public String java2String(Object obj) {
        return obj.toString();
    }


}
