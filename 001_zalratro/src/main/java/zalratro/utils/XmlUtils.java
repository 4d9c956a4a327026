package zalratro.utils;

import java.net.URL;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Полезные методы для работы с XML: общие с {@link zalratro.xml.XmlUtils}.
 */
public class XmlUtils extends zalratro.xml.XmlUtils {
	public static Document loadDocument(URL url) throws Exception {
		return getDocumentBuilder().parse(url.toExternalForm());
	}

	/** Атрибуты тега в виде имя - значение. */
	public static Properties readAttributes(Element el) {
		Properties p = new Properties();
		NamedNodeMap map = el.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Node a = map.item(i);
			p.setProperty(a.getNodeName(), a.getNodeValue());
		}
		return p;
	}
}
