/*
 * Maps integer text to an unbounded BigInteger and back, so values beyond the long range survive;
 * text such as "1.0" throws NumberFormatException.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

import java.math.BigInteger;

/**
 * Реализация конвертеров целочисленного типа.
 *
 */
public class IntegerConv extends BaseConvert {

    public IntegerConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return new BigInteger(value);
    }


    public String java2String(Object obj) {
        return obj.toString();
    }


}
