package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "RestrictionElement" )
public class RestrictionElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name="maxSessionIsAlive")
	public int maxSessionCount = -1;
	
	@XmlAttribute(name="onlyHost")
	public String onlyHost;
}
