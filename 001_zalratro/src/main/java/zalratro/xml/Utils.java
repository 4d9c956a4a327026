/*
 * Compares a DOM node's namespace URI, and optionally its local name, ignoring case; uri must be
 * non-null.
 */
package zalratro.xml;

import org.w3c.dom.Node;

public class Utils
{
	public static boolean nodeIs(Node nd, String uri, String localName)
	{
		return uri.equalsIgnoreCase(nd.getNamespaceURI()) && localName.equalsIgnoreCase(nd.getLocalName());
	}
	public static boolean nodeIs(Node nd, String uri)
	{
		return uri.equalsIgnoreCase(nd.getNamespaceURI());
	}
}
