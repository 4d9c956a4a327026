package zalratro.os.server.config;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "NotificationElement" )
@XmlRootElement( name = "NOTIFICATION" )
public class NotificationElement extends MailElement
{
	private static final long serialVersionUID = 1L;
	
	@XmlAttribute(name="alias")
	public String alias;
	
	@XmlAttribute(name="timeout")
	public int timeout = 5;
	
	@XmlAttribute(name="clear")
	public boolean clear = true;
}
