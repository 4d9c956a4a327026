package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "ServiceElement" )
@XmlRootElement( name = "SERVICE" )
public class ServiceElement implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@XmlElement(name="C-UNITS")
	public UnitsElement units;
	
	@XmlElement(name="DATABASE")
	public DatabaseElement database;
}
