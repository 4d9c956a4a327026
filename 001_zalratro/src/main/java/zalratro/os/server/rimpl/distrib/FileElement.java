/*
 * JAXB type File holding one file's name and integer version, both read from XML attributes.
 */
package zalratro.os.server.rimpl.distrib;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "File")
public class FileElement {
    @XmlAttribute(name = "name")
    public String name;
    @XmlAttribute(name = "version")
    public Integer version;
}
