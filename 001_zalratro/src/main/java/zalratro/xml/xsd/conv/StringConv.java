package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

/**
 * Реализация конвертеров строкового типа.
 *
 */
public class StringConv extends BaseConvert {

    public StringConv(TypeDesc typeDesc) {
        super(typeDesc);
    }

    public Object string2Java(String value) throws Exception {

        // переводим сочетания \r\n и \n в \r\n, преобразовывая все переводы строки к Windows

        if (value != null)
        {
            // The \r\n branch is tried first so existing pairs are not doubled into \r\r\n; a lone
            // \r stays.
            value = value.replaceAll("(?:\r\n)|\n","\r\n");
        }
        return value;
    }


    public String java2String(Object obj) {
        // Non-String input throws ClassCastException; null passes through as null.
        return (String) obj;
    }
}
