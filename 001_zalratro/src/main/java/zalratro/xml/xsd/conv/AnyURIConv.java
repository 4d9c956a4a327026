/*
 * Converts XSD text to a java.net.URI and back through toString(); text that is not a valid URI
 * makes the URI constructor throw URISyntaxException.
 */
package zalratro.xml.xsd.conv;

import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

import java.net.URI;

public class AnyURIConv extends BaseConvert {

    public AnyURIConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    public Object string2Java(String value) throws Exception {
        return new URI(value);
    }


    public String java2String(Object obj) {
        return obj.toString();
    }


}
