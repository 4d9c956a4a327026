package zalratro.os.server.config;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "DistribElement" )
@XmlRootElement( name = "DISTRIB" )
public class DistribElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name="id")
	public String id;

	@XmlAttribute(name="url")
	public String url;

	@XmlAttribute(name="path")
	public String path;

	@XmlAttribute(name="uripath")
	public String uripath;
	
	@XmlAttribute(name="webpath")
	public String webpath;
	
	@XmlElement(name="CacheControl")
	public List<CacheControlElement> cacheControl;

	private URL location = null;

	public void checkLocation()
	{
		getLocation();
	}

	public URL getLocation()
	{
		try
		{
			if( location == null )
				location = url != null ? new URL( url ) : new File( path ).toURI().toURL();

			return location;
		}
		catch( Exception ex )
		{
			throw new RuntimeException( ex );
		}
	}
}
