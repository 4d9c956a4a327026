/*
 * Converts between hexadecimal text and byte arrays through the HexBin helper; java2String expects
 * a byte[] and otherwise throws ClassCastException.
 */
package zalratro.xml.xsd.conv;

import zalratro.utils.HexBin;
import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

public class hexBinaryConv extends BaseConvert {

    public hexBinaryConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public String java2String(Object obj) {
        return HexBin.encode((byte[]) obj);
    }


    public Object string2Java(String value) throws Exception {
        return HexBin.decode(value);
    }


}
