/*
 * Resolves include and import hrefs met during XSLT transformations. An href of the form
 * "type::path" picks the source: an XSLT file under xsltRoot, an XML resource as a DOM, a rendered
 * resource with arguments, a resource's configuration, or content fetched from a URL. An href
 * without "::" is treated as a resource. setRequest must be called before a transform whose hrefs
 * reach resource or resource_config lookups, since both use the stored request. Any failure is
 * logged and returned as a source whose text is the error message, so the transformation goes on.
 */
package ServiceClass;

import zalratro.utils.HttpServletRequestWrapper;
import zalratro.utils.Utils;
import zalratro.utils.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

//Перехват include
class GURIResolver implements URIResolver
{
	private static final Logger logger = LoggerFactory.getLogger(GURIResolver.class);
	/**
	 * Per-request state set through setRequest; getResource wraps it and getResourceConfig passes
	 * it to the locator.
	 */
	private HttpServletRequest req = null;
	private final GResourceLocator locator;
	private final String xsltRoot;

	public GURIResolver(GResourceLocator locator, String xsltRoot)
	{
		this.locator = locator;
		this.xsltRoot = xsltRoot;
	}

	public HttpServletRequest getRequest()
	{
		return req;
	}

	public void setRequest(HttpServletRequest req)
	{
		this.req = req;
	}

	private Source getXSLT(String path) throws Exception
	{
		// A relative xsltRoot is taken against the project root. For example, xsltRoot "xsl" and
		// path "a/b.xsl" give projectRoot/xsl/a/b.xsl.
		File f = new File(xsltRoot);
		if (!f.isAbsolute())
			f = new File(locator.getProjectRoot(), xsltRoot);
		f = new File(f, path);
		if (!f.exists())
			throw new Exception("Файл не найден \"" + f.getAbsolutePath() + "\"");
		return new StreamSource(new FileInputStream(f));
	}

	/**
	 * The path is an alias followed by arguments separated by commas or spaces, so argument values
	 * cannot contain either character.
	 */
	private Source getResource(String path) throws Exception
	{
		StringTokenizer st = new StringTokenizer(path, ", ");
		if (!st.hasMoreTokens())
			throw new TransformerException("Невозможно отобразить страницу");
		String alias = st.nextToken();
		HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(req);
		int i = 0;
		while (st.hasMoreTokens())
		{
			// An argument without "=" is named by its position among all arguments. For example,
			// "report, id=5, x" gives alias report with parameters id=5 and p1=x. A value is split
			// at its first "=", so "a=b=c" sets a to "b=c".
			String name = "p" + i;
			String value = st.nextToken();
			int separatorIndex = value.indexOf("=");
			if (separatorIndex != -1)
			{
				name = value.substring(0, separatorIndex);
				value = value.substring(separatorIndex + 1);
			}
			requestWrapper.setParameter(name, value);
			i++;
		}
		GResource resource = locator.getResource(alias, requestWrapper, true);
		if (resource == null)
			throw new TransformerException("Ресурс не найден \"" + alias + "\"");
		// XML resources are passed through as a stream; other character resources are rendered to
		// a string and wrapped by createSource.
		if (resource instanceof XmlResource)
			return ((XmlResource) resource).getStreamSource();
		if (!(resource instanceof CharacterStreamResource))
			throw new TransformerException("Невозможно отобразить страницу");
		return createSource(((CharacterStreamResource) resource).toString(requestWrapper));
	}

	/**
	 * Builds a document with a config root holding copies of the resource's own config element and
	 * its location's association element, each left out when null.
	 */
	private Source getResourceConfig(String path) throws Exception
	{
		GResource resource = locator.getResource(path, req, false);
		if (resource == null)
			throw new TransformerException("Ресурс не найден \"" + path + "\"");
		Document document = XmlUtils.newDocument("config");
		Element cfg = resource.getConfig();
		if (cfg != null)
		{
			// importNode is needed because the element belongs to another document and cannot be
			// appended directly.
			Element newnode = (Element) document.importNode(cfg, true);
			document.getDocumentElement().appendChild(newnode);
		}
		// The cast requires the location to be a GResourceLocationExt; any exception raised here
		// reaches the catch in resolve.
		cfg = ((GResourceLocationExt) resource.getLocation()).getAssociation();
		if (cfg != null)
		{
			Element newnode = (Element) document.importNode(cfg, true);
			document.getDocumentElement().appendChild(newnode);
		}
		return new DOMSource(document);
	}

	private Source getURL(String path) throws Exception
	{
		URL url = new URL(path);
		URLConnection connection = url.openConnection();
		String encoding = connection.getContentEncoding();
		// When the connection reports no encoding, the locator's response charset decodes the
		// bytes.
		if (encoding == null)
			encoding = locator.getResponseCharset();
		InputStream in = connection.getInputStream();
		try
		{
			return createSource(new String(Utils.loadBytes(in), encoding));
		}
		finally
		{
			// The stream is closed even when reading or decoding fails.
			in.close();
		}
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException
	{
		try
		{
			// The href is split at the first "::". For example, "xslt::common/menu.xsl" gives type
			// xslt and path common/menu.xsl.
			int p = href.indexOf("::");
			if (p == -1)
				return getResource(href);
			String type = href.substring(0, p);
			String path = href.substring(p + 2);
			if (type.equals("xslt"))
				return getXSLT(path);
			else if ("xml".equals(type))
				return getXmlResource(path);
			else if (type.equals("resource"))
				return getResource(path);
			else if (type.equals("resource_config"))
				return getResourceConfig(path);
			else if (type.equals("url"))
				return getURL(path);
			throw new TransformerException("Неверный тип \"" + type + "\"");
		}
		catch (Throwable th)
		{
			// Every Throwable, including an unknown type, is logged and turned into a source
			// carrying its message instead of being rethrown.
			logger.error("", th);
			return createSource(th.getMessage());
		}
	}

	/**
	 * Looks the resource up through its location, without the current request, and returns its
	 * parsed XML as a DOM.
	 */
	private Source getXmlResource(String path) throws Exception
	{
		GResourceLocation location = locator.getResourceLocation(path);
		GResource resource = location.getResource(locator);
		if (!(resource instanceof XmlResource))
			throw new Exception(String.format("%s не является xml-ресурсом", path));
		return new DOMSource(((XmlResource)resource).getXML());
	}

	private Source createSource(String data)
	{
		try
		{
			Document document = XmlUtils.newDocument("source");
			// CDATA keeps any markup in the data as plain text under the source root element.
			document.getDocumentElement().appendChild(document.createCDATASection(data));
			return new DOMSource(document);
		}
		catch (Exception e)
		{
			logger.error("", e);
			// If even the wrapper document cannot be built, an empty DOMSource is returned.
			return new DOMSource();
		}
	}
}
