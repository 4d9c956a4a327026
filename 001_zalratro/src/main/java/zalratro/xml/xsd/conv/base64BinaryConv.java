/*
 * Converts between Base64 text and byte arrays through the Base64 helper; java2String expects a
 * byte[] and otherwise throws ClassCastException.
 */
package zalratro.xml.xsd.conv;

import zalratro.utils.Base64;
import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

public class base64BinaryConv extends BaseConvert {

    public base64BinaryConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public String java2String(Object obj) {
        return Base64.encode((byte[]) obj);
    }


    public Object string2Java(String value) throws Exception {
        return Base64.decode(value);
    }


}
