package zalratro.os.server.config;

import zalratro.os.services.VerControlTask;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class ConfigLoader
{
	public static ConfigElement load( URL url) throws JAXBException
	{
		JAXBContext jc = JAXBContext.newInstance( 
				ConfigElement.class, 
				DistribElement.class,
				MailElement.class, 
				NotificationElement.class,
				JobsElement.class,
				WebappsElement.class,
				VerControlTask.class );
        return ( ConfigElement ) jc.createUnmarshaller().unmarshal( url );
	}

	public static ConfigElement load( File file ) throws JAXBException
	{
		try
		{
			return load( file.toURI().toURL() );
		}
		catch( MalformedURLException ex )
		{
			throw new RuntimeException(ex);
		}
	}

	public static ConfigElement load( String fileName ) throws JAXBException
	{
		return load( new File( fileName ) );
	}
}
