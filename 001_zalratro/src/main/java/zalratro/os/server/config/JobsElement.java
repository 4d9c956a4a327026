package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "JobsElement" )
@XmlRootElement( name = "JOBS" )
public class JobsElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name="alias")
	public String alias;
	
	@XmlAttribute(name="timeout")
	public int timeout = 5;
}
