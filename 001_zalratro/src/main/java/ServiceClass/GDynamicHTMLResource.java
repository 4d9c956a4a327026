/*
 * Dynamic HTML resource read from local files. infcfg.xml gives the configuration, and its
 * required transformer attribute names the XSL stylesheet that loadTransformer opens. Imports come
 * only from local files; database-style imports always throw.
 */
package ServiceClass;

import zalratro.utils.XmlUtils;

import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class GDynamicHTMLResource extends DynamicHTMLResource
{
	
	protected Transformer loadTransformer()
		throws Exception
	{
		// The stylesheet path is set by loadOptions, so the configuration must be loaded first.
		InputStream s=getLocalResourceAsStream(xsl);
		try
		{  return createTransformer(new StreamSource(s));  }
		finally
		{
			s.close();
		}
	}
	
	public void load()
		throws Exception
	{
		InputStream s=getLocalResourceAsStream("infcfg.xml");
		try
		{  loadConfig(new InputSource(s));  }
		finally
		{
			s.close();
		}
	}
	
	private String xsl;
	
	protected void loadOptions(Element root)
		throws Exception
	{
		if(root.hasAttribute("transformer")==false)
			throw new Exception("attribute not found: transformer");
		// A missing attribute fails before the parent reads any other option.
		xsl=root.getAttribute("transformer");
		super.loadOptions(root);
	}
	
	protected DynamicDocument createDocument() throws Exception
	{
		return new DynamicDocument()
		{
			protected void importLocal(XMLData tmp) throws Exception
			{
				// The wrapper element is appended before the file loads, so a failed load leaves
				// an empty element behind.
				Node node=document.getDocumentElement().appendChild(document.createElement(tmp.name));
				Document doc=XmlUtils.loadDocument(GDynamicHTMLResource.this.getLocalResource(tmp.fileName));
				node.appendChild(document.importNode(doc.getDocumentElement(),true));
				importNodes(node,tmp.nodes);
			}

			protected void importDB(XMLData tmp)throws Exception
			{
				throw new Exception("url type not supported: "+tmp.typeURL);
			}
		};
	}
}
