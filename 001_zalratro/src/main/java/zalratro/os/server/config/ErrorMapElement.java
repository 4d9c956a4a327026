package zalratro.os.server.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType( name = "ErrorMapElement" )
@XmlRootElement( name = "ERROR-MAP" )
public class ErrorMapElement implements Serializable
{
    private static final long serialVersionUID = 1L;

    @XmlType( name = "ErrorElement" )
	public static class ErrorElement
	{
    	@XmlAttribute(name="status")
    	public int status;
    	
    	@XmlValue
    	public String message;
	}
	
    @XmlElement(name="error")
	public List<ErrorElement> errors;
}
