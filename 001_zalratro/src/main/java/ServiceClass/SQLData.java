/*
 * Holds one SQL query definition read from a configuration element: its name, SQL text, paging and
 * formatting attributes, and per-field output formats. load reads the attributes, then joins the
 * leading text and CDATA children into the SQL text. It then scans the remaining siblings for a
 * formats element. sql2dom builds a GSQL2DOM configured from these fields, for the stored SQL or a
 * given one.
 */
package ServiceClass;

import zalratro.utils.Utils;
import zalratro.utils.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SQLData
{
	public String            name           = null;
	public String            alias          = null;
	public String            sql            = null;
	/**
	 * Stays -1 unless rowset-size is given; passed to the GSQL2DOM as its rowset size.
	 */
	public int               rowset_size    = -1;
	/**
	 * Kept as the raw attribute string; sql2dom does not apply it.
	 */
	public String            maxrows        = "-1";
	public boolean           trimData       = false;
	public String            timeZone       = null;
	public String            locale         = null;
	public List<String>      diapasons      = new ArrayList<>();
	public Character         decimalSeparator   = null;
	public Character         groupingSeparator  = null;
	public String            fromIndex          = null;
	/**
	 * Maps a format element's tag name to its trimmed text; filled by loadFormats.
	 */
	public final Map<String, String> formats    = new HashMap<>();
	/**
	 * All child nodes of the loaded element, including the SQL text nodes themselves.
	 */
	public NodeList          nodes          = null;
	/**
	 * from and to are set together, and only when both attributes are present.
	 */
	public String            from;
	public String            to;

	//Кодировка для BLOB
	private String           blobCharset = null;


	public void load(Element el) throws Exception
	{
		if (!el.hasAttribute("name"))
			throw new Exception("Отсутствует атрибут \"name\".");
		name = el.getAttribute("name");
		if (el.hasAttribute("rowset-size"))
			rowset_size = Integer.parseInt(el.getAttribute("rowset-size"));
		if (el.hasAttribute("maxrows"))
			maxrows = el.getAttribute("maxrows");
		if (el.hasAttribute("trim-data"))
			trimData = Utils.parseBoolean(el.getAttribute("trim-data"));
		if (el.hasAttribute("diapasons"))
		{
			String diapasons = el.getAttribute("diapasons");
			// Split on single spaces, so "a  b" yields an empty middle entry; the result is a
			// fixed-size list replacing the default empty list.
			this.diapasons = Arrays.asList(diapasons.split(" "));
		}
		if (el.hasAttribute("timezone"))
			timeZone = el.getAttribute("timezone");
		if (el.hasAttribute("locale"))
			locale = el.getAttribute("locale");
		if (el.hasAttribute("decimalSeparator"))
			decimalSeparator = toChar(el.getAttribute("decimalSeparator"));
		if (el.hasAttribute("groupingSeparator"))
			groupingSeparator = toChar(el.getAttribute("groupingSeparator"));
		if (el.hasAttribute("alias"))
			alias = el.getAttribute("alias");
		if (el.hasAttribute("from") && el.hasAttribute("to"))
		{
			from = el.getAttribute("from");
			to = el.getAttribute("to");
		}
		// Unlike the other attributes, from-index is reset to null when absent.
		fromIndex = el.hasAttribute("from-index") ? el.getAttribute("from-index") : null;
		if (el.hasAttribute("blob-charset"))
			blobCharset = el.getAttribute("blob-charset");
		StringBuffer buf = new StringBuffer();
		Node node;
		// Text and CDATA are appended in order and comments skipped, so text before and after a
		// comment is joined with nothing in between. The loop stops at the first other node, and
		// node is left pointing at it.
		for (node = el.getFirstChild(); node != null; node = node.getNextSibling())
			if (!appendText(node, buf))
				break;
		// Only a total absence of leading text fails here; whitespace-only text still counts as a
		// query.
		if (buf.length() == 0)
			throw new Exception(String.format("Пустой запрос \"%s\"", name));
		sql = buf.toString();
		// Only siblings after the SQL text are scanned, so a formats element must follow the query
		// text.
		while (node != null)
		{
			if (XmlUtils.isElement(node))
			{
				// Lowercasing makes the formats match case-insensitive.
				String tagName = node.getNodeName().toLowerCase();
				if ("formats".equals(tagName))
					loadFormats((Element) node);
			}
			node = node.getNextSibling();
		}
		nodes = el.getChildNodes();
	}


	private static Character toChar(String x)
	{

		// Returns the first character, so ",." gives ','; an empty string gives null.
		return (x != null && x.length() > 0) ? x.charAt(0) : null;
	}

	/**
	 * Returns false for any node that ends the SQL text.
	 */
	private static boolean appendText(Node node, StringBuffer buf)
	{
		switch (node.getNodeType())
		{
			case Node.COMMENT_NODE:
				break;
			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE:
				buf.append(XmlUtils.getTextContent(node));
				break;
			default:
				return false;
		}
		return true;
	}

	public GSQL2DOM sql2dom()
	{
		return sql2dom(sql);
	}

	/**
	 * Builds a new GSQL2DOM on each call. maxrows, time zone, locale, separators and diapasons are
	 * not applied here; blob charset is applied only when configured.
	 */
	public GSQL2DOM sql2dom(String sql)
	{
		GSQL2DOM t = new GSQL2DOM(name);
		t.setRowsetElement("rowset");
		t.setRowElement("row");
		t.setTrimData(trimData);
		t.setSql(sql);
		t.setFormats(formats);
		t.setRowsetSize(rowset_size);
		if (blobCharset != null)
		{
			t.setDefaultBlobCharset(blobCharset);
		}
		return t;
	}

	private void loadFormats(Element node)
	{
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
			if (XmlUtils.isElement(list.item(i)))
				loadFormat((Element) list.item(i));
	}

	private void loadFormat(Element node)
	{
		String name = node.getTagName();
		final String value = XmlUtils.getTextContent(node).trim();
		// Empty format values are skipped, and a repeated tag name overwrites the earlier one.
		if (value.length() != 0)
			formats.put(name, value);
	}
}
