package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "MimeMapElement" )
@XmlRootElement( name = "MIME-MAP" )
public class MimeMapElement implements Serializable
{
	private static final long serialVersionUID = 1L;
}
