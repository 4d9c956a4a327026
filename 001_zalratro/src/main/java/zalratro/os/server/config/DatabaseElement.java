package zalratro.os.server.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "Database" )
@XmlRootElement( name = "DATABASE" )
public class DatabaseElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElementWrapper(name="DRIVERS")
    @XmlElement(name="DRIVER")
    public List<DriverElement> drivers;

	@XmlElementWrapper(name="ALIASES")
    @XmlElement(name="ALIAS")
    public List<AliasElement> aliases;
}
