/*
 * Loads a Java-class resource from its local infcfg.xml. The CLASS element's name attribute
 * becomes the class to instantiate, and each param child of the environment element becomes a
 * name/value property. getHandler instantiates that class and, for a GAbstractXMLGenerator, hands
 * it this resource's alias and the resource itself. compile is not supported here and always
 * throws.
 */
package ServiceClass;

import zalratro.utils.XmlUtils;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GStdJavaClassResource extends JavaClassResource
{
	/**
	 * Filled by loadConfig; a later param with the same name overwrites an earlier one, and
	 * getProperty returns null for a name never set.
	 */
	private Map<String, String> params = new Hashtable<String, String>();

	public String getProperty(String name)
	{
		return params.get(name);
	}

	public void setProperty(String name, String value)
	{
		params.put(name, value);
	}

	@Override
	public void load() throws Exception
	{
		loadConfig(XmlUtils.loadDocument(getLocalResource("infcfg.xml")));
	}

	@Override
	protected void loadConfig(Element root) throws Exception
	{
		// The base configuration is read first, then the class name and params are layered on top.
		super.loadConfig(root);
		Element tmp = XmlUtils.findElementByTagNameIgnoreCase(root, "CLASS");
		if (tmp == null)
			throw new Exception("element not found: class");
		if (!tmp.hasAttribute("name"))
			throw new Exception("attribute not found: name");
		setClassName(tmp.getAttribute("name"));
		tmp = XmlUtils.findElementByTagNameIgnoreCase(root, "environment");
		NodeList nd = tmp.getChildNodes();
		Element elem;
		for (int i = 0; i < nd.getLength(); i++)
		{
			// Text, whitespace and comment children of environment are skipped; only element
			// children can be params.
			if (nd.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			elem = (Element) nd.item(i);
			if (elem.getNodeName().equalsIgnoreCase("param"))
				setProperty(elem.getAttribute("name"), elem.getAttribute("value"));
		}
	}

	@Override
	public XMLGenerator getHandler() throws Exception
	{
		XMLGenerator gen = super.getHandler();
		if (gen instanceof GAbstractXMLGenerator)
		{
			((GAbstractXMLGenerator) gen).setLocation(alias);
			((GAbstractXMLGenerator) gen).setOwner(this);
		}
		return gen;
	}

	@Override
	public void compile(HttpServletRequest request) throws Exception
	{
		throw new Exception("This resource don't it is necessary compile");
	}
}
