/*
 * Dynamic HTML resource whose configuration and XSL stylesheet both come from a Capdb record: the
 * blob holds the config and the text holds the stylesheet. load must run before loadTransformer,
 * which parses the stylesheet text kept by load. The generated document imports XML from files
 * relative to the project root, or from other resources found through the locator.
 */
package ServiceClass;

import zalratro.capdb.Capresource;
import zalratro.utils.Utils;
import zalratro.utils.XmlUtils;

import java.io.File;
import java.io.StringReader;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class GCapitalDynamicHTMLResource extends DynamicHTMLResource
{
	/**
	 * Stylesheet source captured in load; it stays null until then.
	 */
	private String tbuf=null;
	
	protected Transformer loadTransformer()
		throws Exception
	{	return createTransformer(new StreamSource(new StringReader(tbuf)));  }
	
	public void load()
		throws Exception
	{
		Capresource r=Capdb.select(locator,getDataLocation());
		try
		{
			loadConfig(new InputSource(r.getBlobCharacterStream()));
			tbuf=new String(Utils.loadChars(r.getTextCharacterStream()));
		}
		finally
		{
			r.close();
		}

	}
	
	protected DynamicDocument createDocument() throws Exception
	{
		return new DynamicDocument()
		{
			protected void importLocal(XMLData tmp) throws Exception
			{
				File f=new File(tmp.fileName);
				// Relative names resolve against the project root, not the working directory.
				if(f.isAbsolute()==false)
					f=new File(GCapitalDynamicHTMLResource.this.locator.getProjectRoot(),tmp.fileName);
				Document doc=XmlUtils.loadDocument(f);
				// Each import becomes a child of the document root named after the import,
				// wrapping a copy of the loaded root element.
				Node node=document.getDocumentElement().appendChild(document.createElement(tmp.name));
				node.appendChild(document.importNode(doc.getDocumentElement(),true));
				importNodes(node,tmp.nodes);

			}
			
			protected void importDB(XMLData tmp) throws Exception
			{
				GResourceLocation location=GCapitalDynamicHTMLResource.this.locator.getResourceLocation(tmp.fileName);
				if(location==null)
					throw new Exception("\u0420\u0435\u0441\u0443\u0440\u0441 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d '"+tmp.fileName+"'.");
	
				GResource res=location.getResource(GCapitalDynamicHTMLResource.this.locator);
				// A resource that yields no XML document is skipped silently, while a name with no
				// location throws.
				if(res==null || !(res instanceof XmlResource))
					return;
	
				Document doc=((XmlResource)res).getXML();
				Node node=document.getDocumentElement().appendChild(document.createElement(tmp.name));
				node.appendChild(document.importNode(doc.getDocumentElement(),true));
				importNodes(node,tmp.nodes);
			}
		};
	}
}
