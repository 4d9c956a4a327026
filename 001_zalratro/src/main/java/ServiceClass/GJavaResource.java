/*
 * Java class resource configured by the local infcfg.xml, whose CLASS element, matched by tag name
 * in any case, must name the class. load also adds the data directory to the class loader's path.
 */
package ServiceClass;

import zalratro.utils.XmlUtils;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class GJavaResource extends JavaClassResource
{
	public void load()
		throws Exception
	{
		loadConfig(XmlUtils.loadDocument(getLocalResource("infcfg.xml")));
		classLoader.addClassPath(getDataLocation());
	}

	protected void loadConfig(Element root) throws Exception
	{
		super.loadConfig(root);

		Element tmp=XmlUtils.findElementByTagNameIgnoreCase(root,"CLASS");
		if(tmp==null)
			throw new Exception("element not found: class");
		if(tmp.hasAttribute("name")==false)
			throw new Exception("attribute not found: name");
		setClassName(tmp.getAttribute("name"));
	}

	public void compile(HttpServletRequest request) throws Exception
	{
		// Rereads the config first, so the compiler gets the class name currently in the file.
		loadConfig(XmlUtils.loadDocument(getLocalResource("infcfg.xml")));
		FileJavaCompiler.compile(getDataLocation(),getClassName());
	}
}
