/*
 * Loads a dynamic picture configuration from a Capdb record, reading the text content or, when it
 * is null, the blob content; the record is closed even on failure.
 */
package ServiceClass;

import zalratro.capdb.Capresource;

import java.io.Reader;

import org.xml.sax.InputSource;

public class GCapitalDynamicPictureResource extends DynamicPictureResource
{
	public void load() throws Exception
	{
		Capresource r=Capdb.select(locator,getDataLocation());
		try
		{
			Reader s=r.getTextCharacterStream();
			if(s==null)
				s=r.getBlobCharacterStream();
			loadConfig(new InputSource(s));
		}
		finally
		{
			r.close();
		}
	}
}
