package zalratro.utils;

import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Типы содержимого (MIME) по расширению файла: таблица java.net.URLConnection
 * и дополнения из раздела MIME-MAP конфигурации.
 */
public class MimeMap {
	private static final Map<String, String> map = new Hashtable<String, String>();

	/** Дополнения вида &lt;MIME-MAP&gt;&lt;mime extension="xls"&gt;application/vnd.ms-excel&lt;/mime&gt;&lt;/MIME-MAP&gt;. */
	public static void addContentType(Element mimeMap) {
		for (Node n = mimeMap.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				map.put(((Element) n).getAttribute("extension").toLowerCase(), n.getTextContent().trim());
		}
	}

	/** Тип по расширению (без точки); null, если неизвестен. */
	public static String getContentType(String extension) {
		String type = map.get(extension.toLowerCase());
		return type != null ? type : URLConnection.getFileNameMap().getContentTypeFor("x." + extension.toLowerCase());
	}

	/** Тип по имени файла; null, если неизвестен. */
	public static String getContentTypeFor(String fileName) {
		String ext = getExtension(fileName);
		return ext != null ? getContentType(ext) : null;
	}

	public static String getContentTypeFor(String fileName, String defaultType) {
		String type = getContentTypeFor(fileName);
		return type != null ? type : defaultType;
	}

	/** Расширение файла без точки; null, если его нет. */
	public static String getExtension(String fileName) {
		int p = fileName.lastIndexOf('.');
		return p > Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) ? fileName.substring(p + 1) : null;
	}
}
