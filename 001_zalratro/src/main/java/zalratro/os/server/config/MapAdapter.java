package zalratro.os.server.config;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MapAdapter extends XmlAdapter<MapWrapper, Map<String,String>>
{
	private DocumentBuilder documentBuilder;
	
	public MapAdapter()
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			documentBuilder = dbf.newDocumentBuilder();
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public Map<String, String> unmarshal(MapWrapper v) throws Exception
	{
		return v.asMap();
	}

	@Override
	public MapWrapper marshal(Map<String, String> v) throws Exception
	{
		Document doc = documentBuilder.newDocument();
	    MapWrapper ret = new MapWrapper();
	    ret.any = new ArrayList<Element>();
	    for( Map.Entry<String,String> e : v.entrySet() )
	    {
	    	Element el = doc.createElement( e.getKey() );
	    	el.appendChild( doc.createTextNode( e.getValue() ) );
	    	ret.any.add( el );
	    }
	    return ret;
	}
}
