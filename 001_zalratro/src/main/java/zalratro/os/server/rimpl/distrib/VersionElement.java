/*
 * JAXB root element version describing a distribution version: its name, guid, distribution file
 * and version number come from attributes, plus a list of nested file elements bound to
 * FileElement.
 */
package zalratro.os.server.rimpl.distrib;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Version")
@XmlRootElement(name = "version")
public class VersionElement {
    @XmlAttribute(name = "name")
    public String name;
    @XmlAttribute(name = "guid")
    public String guid;
    @XmlAttribute(name = "distribfile")
    public String distribfile;
    @XmlAttribute(name = "version")
    public Integer version;
    @XmlElement(name = "file")
    public java.util.List<FileElement> files;
}
