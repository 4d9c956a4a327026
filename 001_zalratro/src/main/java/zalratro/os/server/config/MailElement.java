package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "MailElement" )
@XmlRootElement( name = "MAIL" )
public class MailElement implements Serializable
{
    private static final long serialVersionUID = 1L;

    @XmlAttribute(name="mail.debug")
    public boolean debug = false;

    @XmlAttribute(name="mail.transport.protocol")
    public String protocol = "smtp";

    @XmlAttribute(name="mail.host")
    public String host = "127.0.0.1";

    @XmlAttribute(name="mail.smtp.auth")
    public boolean auth = false;

    @XmlAttribute(name="mail.user")
    public String user;

    @XmlAttribute(name="mail.password")
    public String password;

    @XmlAttribute(name="mail.from")
    public String from;
}
