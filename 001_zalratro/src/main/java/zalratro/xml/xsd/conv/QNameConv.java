/*
 * Converts between qualified-name text and javax.xml.soap.Name: parsing wraps the text in
 * NameImpl, and output takes the name's qualified form. java2String needs a Name, or it throws
 * ClassCastException.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.soap.NameImpl;
import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

import javax.xml.soap.Name;

/**
 * Реализация конвертеров для преобразования имени.
 *
 */
public class QNameConv extends BaseConvert {

    public QNameConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return new NameImpl(value);
    }


    public String java2String(Object obj) {
        return ((Name) obj).getQualifiedName();
    }

}
