package zalratro.os.server.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

@XmlType( name = "MapWrapper" )
public class MapWrapper
{
	@XmlAnyElement
	public List<Element> any;
	
	public Map<String,String> asMap()
	{
	    Map<String,String> ret = new HashMap<String,String>();
	    if( any != null )
		    for( Element el : any )
		    	ret.put( el.getNodeName(), el.getTextContent() );
	    return ret;
	}
}
