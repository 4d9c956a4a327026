package zalratro.os.server.conv;

import zalratro.db.Blob;
import zalratro.utils.Base64;
import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BlobConv extends BaseConvert {

	/**
	 * Конструктор
	 * 
	 * @param typeDesc описатель типа
	 */
	public BlobConv(TypeDesc typeDesc) {
		super(typeDesc);
	}

	/**
	 * Преобразуем base64 строку в JAVA-объект Blob.
	 * @param value - base64 строка
	 */
	public Object string2Java(String value) throws Exception {
		// The string form carries no pack flag, so the result is always unpacked.
		return new Blob(Base64.decode(value), false);
	}

	/**
	 * Преобразуем JAVA-объект Blob в base64 строку.
	 * @param obj - JAVA-объект Blob.
	 * @return - base64 строку.
	 */
	public String java2String(Object obj) {
		return Base64.encode(((Blob) obj).getBytes());
	}

	/**
	 * Записываем XML-представление заданного JAVA-объекта в новый
	 * XML-элемент, добавляемый в root.
	 * 
	 * @param name
	 *            если задан, то это имя создаваемого тэга.
	 */
	public Element java2Node(String name, Element root, Object obj) {
		Document doc = root.getOwnerDocument();
		boolean anonim = false;
		// With no tag name the element is named "soapenc:<typeName>" and gets no xsi:type. A named
		// element gets xsi:type.
		if (name == null || name.length() == 0) {
			name = "soapenc:" + typeDesc.getTypeName();
			anonim = true;
		}
		Element elem = doc.createElement(name);
		// The element is attached before any content, so it is in the tree even for a null obj.
		root.appendChild(elem);
		if (!anonim) {
			elem.setAttribute("xsi:type", typeDesc.getTypeQName());
		}
		// A null obj leaves the element empty. node2Java reads that back as null because there is
		// no CDATA child.
		if (obj != null) {
			elem.appendChild(doc.createCDATASection(java2String(obj)));
			elem.setAttribute("pack", String.valueOf(((Blob) obj).isPack()));
		}
		return elem;
	}

	/**
	 * Возвращаем JAVA-объект, соответсвующий значению заданного XML-объекта.
	 */
	public Object node2Java(Element el) throws Exception {
		// Only the first child is checked, so a text node before the CDATA gives null.
		Node nd = el.getFirstChild();
		if (nd!=null && nd.getNodeType()==Node.CDATA_SECTION_NODE) {
			// java2Node writes the flag as "true"/"false"
			String pack = el.getAttribute("pack");
			// Either "true" or "pack" marks the data packed, in any case. A missing attribute
			// gives false.
			return new Blob( Base64.decode(((CDATASection) nd).getNodeValue()),
							"true".equalsIgnoreCase(pack) || "pack".equalsIgnoreCase(pack) );
		}
		else {
			return null;
		}
	}
}
