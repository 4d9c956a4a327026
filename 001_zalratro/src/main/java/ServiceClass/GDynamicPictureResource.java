/*
 * Loads the dynamic picture configuration from the local infcfg.xml file.
 */
package ServiceClass;

import zalratro.utils.XmlUtils;

public class GDynamicPictureResource extends DynamicPictureResource
{
	public void load() throws Exception
	{
		loadConfig(XmlUtils.loadDocument(getLocalResource("infcfg.xml")));
	}
}
