package zalratro.os.server.config;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType( name = "Driver" )
@XmlRootElement( name = "DRIVER" )
public class DriverElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(name="TYPE")
	public Integer type;

	@XmlElement(name="CLASS")
	public String driverClass;
	
    @XmlElement(name="OPTIONS")
    @XmlJavaTypeAdapter(MapAdapter.class)
    public Map<String,String> options;
}
