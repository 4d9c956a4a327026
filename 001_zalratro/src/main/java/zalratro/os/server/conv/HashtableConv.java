/*
 * Converts a Hashtable with String keys to and from XML. Each entry becomes an item child with
 * key, datatype and isnull attributes, and its value is written or read by the converter
 * registered for its type. SQL nulls are held as private Null markers, created by getNull and
 * recognized by isNull and getDataType. On reading, an item with a non-empty fileId becomes a
 * FileRef instead of a converted value.
 */
package zalratro.os.server.conv;

import zalratro.db.Blob;
import zalratro.utils.Utils;
import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.Convert;
import zalratro.xml.xsd.TypeDesc;
import zalratro.xml.xsd.Types;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HashtableConv extends BaseConvert implements Convert {
	private static final String xsiType = "xsi:type";

	public HashtableConv(TypeDesc typeDesc) {
		super(typeDesc);
	}

	public Object node2Java(Element element) throws Exception {
		Hashtable<String, Object> r = new Hashtable<String, Object>();

		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) list.item(i);
				if (!e.hasAttribute("key"))
					throw new Exception(
							"Отсутствует аттрибут с именем key.");
				String key = e.getAttribute("key");
				// The type name is looked up in this order: the datatype attribute, then xsi:type
				// in the XMLSchema-instance namespace, then xsd:string as the fallback.
				String tname = e.hasAttribute("datatype") ? e
						.getAttribute("datatype")
						: e.hasAttributeNS(
								"http://www.w3.org/2001/XMLSchema-instance",
								"type") ? e.getAttributeNS(
								"http://www.w3.org/2001/XMLSchema-instance",
								"type") : "xsd:string";
				// Only the exact value "1" marks a null; a missing isnull attribute reads as an
				// empty string and counts as not null.
				boolean isNull = "1".equals(e.getAttribute("isnull"));
				TypeDesc td = Types.getRegisterClass(tname);
				if (td == null)
					throw new Exception("Тип данных " + tname
							+ " не зарегистрирован.");
				if (!isNull) {
					String fileId = e.getAttribute("fileId");
					if (!Utils.isEmpty(fileId)) {
						r.put(key, new FileRef(fileId));
					} else {
						Object obj = td.getConverter().node2Java(e);
						// A null result is replaced for string and blob types, with "" and an
						// empty unpacked Blob, because Hashtable cannot hold null values.
						if (obj == null && "string".equalsIgnoreCase(td.getTypeName())) {
				            obj = "";
				        }
						if (obj == null && "blob".equalsIgnoreCase(td.getTypeName())) {
				            obj = new Blob( new byte[]{}, false );
				        }
						r.put(key, obj);
					}
				} else
					r.put(key, getNull(td.getSQLType()));
			}

		return r;
	}

	/**
	 * Holds only the fileId text of an item. It is a non-static inner class with a private
	 * constructor, so only HashtableConv creates it.
	 */
	public class FileRef {
		public final String fileId;

		private FileRef(String fileId) {
			this.fileId = fileId;
		}
	}

	public Element java2Node(String name, Element root, Object obj) {
		Document doc = root.getOwnerDocument();
		boolean anonim = false;
		if (name == null || name.length() == 0) {
			name = "soapenc:" + typeDesc.getTypeName();
			anonim = true;
		}
		Element node = (Element) root.appendChild(doc.createElement(name));
		if (!anonim) {
			node.setAttribute(xsiType, typeDesc.getTypeQName());
		}

		// Hashtable key enumeration follows no insertion order, so the item order in the output
		// can differ between runs.
		for( Enumeration e = ((Hashtable) obj).keys(); e.hasMoreElements(); ){
			String key = (String) e.nextElement(); // ключ

			Object tmp = ((Hashtable) obj).get(key);
			if (!isNull(tmp)) {
				TypeDesc td = Types.getRegisterClass(tmp.getClass());
				if (td == null)
					throw new RuntimeException("Тип данных "
							+ tmp.getClass().getName()
							+ " не является зарегистрированным типом wsdl.");
				Element item = td.getConverter().java2Node("item",
						node, tmp);
				// Converters such as BlobConv add xsi:type when given a name. Here it is replaced
				// by datatype, which node2Java checks first.
				item.removeAttribute(xsiType);
				item.setAttribute("key", key);
				item.setAttribute("datatype", td.getTypeQName());
				item.setAttribute("isnull", "0");
			} else {
				// A Null marker is written as an empty item typed xsd:string without its SQL type
				// code, so reading it back builds a Null from the xsd:string descriptor's SQL
				// type.
				Element item = (Element) node.appendChild(doc
						.createElement("item"));
				item.setAttribute("key", key);
				item.setAttribute("datatype", "xsd:string");
				item.setAttribute("isnull", "1");
			}
		}
		return node;
	}

	public Object string2Java(String value) throws Exception {
		
		throw new Exception("HashtableConv.string2Java:" +  " Реализация не предусмотрена.");
		
	}

	public String java2String(Object obj) {
		return obj.toString();
	}

	public static boolean isNull(Object obj) {
		return obj instanceof Null;
	}

	public static Object getNull(int datatype) {
		return new Null(datatype);
	}

	public static int getDataType(Object obj) {
		// Returns the stored SQL type for a Null marker and 0 for any other object, including null
		// itself.
		return obj instanceof Null ? ((Null) obj).datatype : 0;
	}

	private static class Null {
		final int datatype;

		Null(final int datatype) {
			this.datatype = datatype;
		}
	}
}
