/*
 * Maps decimal text to an arbitrary-precision BigDecimal and back, so "1.50" keeps its scale of
 * two; malformed text throws NumberFormatException.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

import java.math.BigDecimal;

/**
 * Реализация конвертеров десятичного типа.
 *
 */
public class DecimalConv extends BaseConvert {

    public DecimalConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return new BigDecimal(value);
    }


    public String java2String(Object obj) {
        return obj.toString();
    }


}
