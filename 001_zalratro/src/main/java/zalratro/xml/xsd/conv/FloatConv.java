/*
 * Converts between text and java.lang.Float; unparsable text throws NumberFormatException, and
 * null text throws NullPointerException.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

public class FloatConv extends BaseConvert {

    public FloatConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return new Float(value);
    }


    public String java2String(Object obj) {
        return obj.toString();
    }


}
