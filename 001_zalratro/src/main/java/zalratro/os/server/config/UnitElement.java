/*
 * JAXB binding for one unit entry read from XML attributes, where each field's initializer (remote
 * false, host //localhost, port 1099) applies when its attribute is missing.
 */
package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UnitElement")
public class UnitElement implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "remote")
	public boolean remote = false;

	@XmlAttribute(name = "host")
	public String host = "//localhost";

	@XmlAttribute(name = "port")
	public int port = 1099;

	@XmlAttribute(name = "waitTimeout")
	public long waitTimeout = 100;
}
