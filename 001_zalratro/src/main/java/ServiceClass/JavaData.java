package ServiceClass;

import zalratro.utils.XmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Источник данных JAVA динамического документа:
 * {@code <JAVA name="узел" class="ресурс-генератор"><PARAM name=".." value=".."/></JAVA>}
 */
public class JavaData
{
	public String name = null;
	/** имя ресурса с генератором XML */
	public String className = null;
	/** параметры запроса для генератора */
	public final Map<String, String> params = new HashMap<>();
	public NodeList nodes = null;

	public void load(Element el) throws Exception
	{
		if (!el.hasAttribute("name"))
			throw new Exception("Отсутствует атрибут \"name\".");
		name = el.getAttribute("name");
		if (!el.hasAttribute("class"))
			throw new Exception("Отсутствует атрибут \"class\".");
		className = el.getAttribute("class");
		NodeList list = el.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
			if (XmlUtils.isElement(list.item(i)) && list.item(i).getNodeName().equalsIgnoreCase("param"))
			{
				Element p = (Element) list.item(i);
				params.put(p.getAttribute("name"), p.getAttribute("value"));
			}
		nodes = list;
	}
}
