/*
 * Parses an XML document from a Capdb record's text content, or from its blob content when the
 * text stream is null.
 */
package ServiceClass;

import zalratro.capdb.Capresource;

import java.io.Reader;

public class GCapitalXmlResource extends XmlResource
{
	public void load()
		throws Exception
	{
		Capresource r=Capdb.select(locator,getDataLocation());
		try
		{
			Reader s=r.getTextCharacterStream();
			if(s==null)
				s=r.getBlobCharacterStream();
			loadDocument(s);
		}
		finally
		{
			r.close();
		}
	}
}
