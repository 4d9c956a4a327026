package zalratro.os.server.conv;

import zalratro.db.DataPacket;
import zalratro.utils.XmlUtils;
import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.Convert;
import zalratro.xml.xsd.TypeDesc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataPacketConv extends BaseConvert implements Convert {
	public DataPacketConv(TypeDesc typeDesc) {
		super(typeDesc);
	}
  
	/**
	 * Преобразуем XML-представление в JAVA
	 * @param element - элемент XML
	 * @return результат преобразования - JAVA-объект
	 */
	public Object node2Java(Element element) throws Exception {
		DataPacket dp = new DataPacket();
		// If no DATAPACKET element is found, an empty DataPacket is returned, never null.
		Element el = XmlUtils.findElementByTagName(element, "DATAPACKET");
		if (el != null) {
			dp.load(el);
		}
		return dp;
	}

	/**
	 * Преобразуем JAVA-представление в XML
	 * @param name - имя создаваемого XML-узла
	 * @param root - родительский XML-узел
	 * @param obj - JAVA-объект для преобразования
	 * @return XML узел с записанным значением объекта.
	 */
	public Element java2Node(String name, Element root, Object obj) {
		Document doc = root.getOwnerDocument();
		boolean anonim = false;
		if (name == null || name.length() == 0) {
			name = "soapenc:" + typeDesc.getTypeName();
			anonim = true;
		}
		Element elem = doc.createElement(name);
		root.appendChild(elem);
		if (!anonim) {
			elem.setAttribute("xsi:type", typeDesc.getTypeQName());
		}
		DataPacket dp = (DataPacket) obj;
		// A null obj also fails inside this block and reaches the caller wrapped.
		try {
			dp.toXML(elem);
		} catch (Exception ex) {
			// java2Node declares no checked exceptions, so failures from toXML are wrapped.
			throw new RuntimeException(ex); 
		}
		return elem;
	}

	/**
	 * Преобразование из строки не поддерживается
	 * @param value сведения в виде строки
	 */
	public Object string2Java(String value) throws Exception {
		// Always throws. This type can be read only from its XML node form.
		throw new Exception("DataPacketConv.string2Java:Реализация не предусмотрена");
	}

	/**
	 * Преобразуем JAVA-объект в строку
	 * @param obj преобразуемый JAVA-объект
	 * @return описатель в виде строки
	 */
	public String java2String(Object obj) {
		// string2Java cannot read this text back.
		return obj.toString();
	}

}
