package zalratro.os.server.config;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType( name = "Alias" )
@XmlRootElement( name = "ALIAS" )
public class AliasElement implements Serializable
{
	static public enum DatabaseType
	{
		SYSTEM, CAPDB;
	}
	
	private static final long serialVersionUID = 1L;

	@XmlElement(name="SCHEMA")
	public String schema;

    @XmlElement(name="NAME")
	public String name;
	
	@XmlElement(name="DESCRIPTION")
	public String description;
	
	@XmlElement(name="URL")
	public String url;
	
	@XmlElement(name="DRIVER")
	public Integer driver;

	@XmlElement(name="TYPE")
	public DatabaseType type;

	@XmlElement( name = "SYS-LOGIN" )
	public String userName;

	@XmlElement( name = "SYS-PASSWORD" )
	public String userPassword;

	@XmlElement( name = "MIN-CONNECTION" )
	public Integer minConnection;
	
	@XmlElement( name = "MAX-CONNECTION" )
	public Integer maxConnection;
	
	@XmlElement( name = "AUTHORIZATION" )
	public Integer authorization;
	
	@XmlElement( name = "LDAP" )
	public LdapElement ldap;

	@XmlElement(name="CLEANUP-TMP-TABLES" )
	public boolean cleanupTmpTables;
	
    @XmlElement(name="OPTIONS")
    @XmlJavaTypeAdapter(MapAdapter.class)
    public Map<String,String> options;
}
