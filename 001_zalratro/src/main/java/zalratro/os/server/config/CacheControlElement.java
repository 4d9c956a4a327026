package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "CacheControl" )
@XmlRootElement( name = "CacheControl" )
public class CacheControlElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name="pattern")
	public String pattern;

	@XmlAttribute(name="value")
	public String value;
}
