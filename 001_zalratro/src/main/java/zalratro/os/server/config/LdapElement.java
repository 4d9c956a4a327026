package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "Ldap" )
@XmlRootElement( name = "LDAP" )
public class LdapElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name="url")
	public String url;
	
	@XmlAttribute(name="dnsDomain")
	public String dnsDomain;
	
	@XmlAttribute(name="distinguishedName")
	public String distinguishedName;
	
	@XmlAttribute(name="userName")
	public String userName;
	
	@XmlAttribute(name="password")
	public String password;
	
	@XmlAttribute(name="sidLoad")
	public Boolean sidLoad;
}
