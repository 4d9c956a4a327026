/*
 * Loads picture bytes from a Capdb record's blob, replacing the content type only when the record
 * carries one.
 */
package ServiceClass;

import zalratro.capdb.Capresource;

public class GCapitalPictureResource extends PictureResource
{
	public void load()
		throws Exception
	{
		Capresource r=Capdb.select(locator,getDataLocation());
		try
		{
			if(r.hasContentType())
				setContentType(r.getContentType());
			loadPicture(r.getBlobBinaryStream());
		}
		finally
		{
			r.close();
		}
	}
}
