/*
 * Loads static HTML text from a Capdb record, replacing the content type only when the record
 * carries one.
 */
package ServiceClass;

import zalratro.capdb.Capresource;

public class GCapitalStaticHTMLResource extends StaticHTMLResource
{
	public void load()
		throws Exception
	{
		Capresource r=Capdb.select(locator,getDataLocation());
		try
		{
			if(r.hasContentType())
				setContentType(r.getContentType());
			setData(r.getTextAsString());
		}
		finally
		{
			r.close();
		}
	}
}
