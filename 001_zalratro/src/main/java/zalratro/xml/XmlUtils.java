/*
 * Static helpers for DOM work: finding and removing direct child elements by name, loading and
 * creating documents, writing them with an identity Transformer, and reading text content. Every
 * load and new document goes through getDocumentBuilderFactory, so the parser settings there apply
 * to all of them. A new factory and builder are made on each call.
 */
package zalratro.xml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Полезные методы, используемые при работе с XML.
 */
public class XmlUtils {
	/**
	 * Only direct children whose name matches exactly are removed; deeper descendants are not
	 * touched.
	 */
	public static void removeChildElements(Element element, String tagName) {
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (isElementNamed(list.item(i), tagName)) {
				element.removeChild(list.item(i));
				// список живой: после удаления следующий узел встаёт на место i
				i--;
			}
		}
	}

	public static boolean isElementNamedIgnoreCase(Node node, String tagName) {
		return isElement(node) && node.getNodeName().equalsIgnoreCase(tagName);
	}

	public static boolean isElementNamed(Node node, String tagName) {
		return isElement(node) && node.getNodeName().equals(tagName);
	}

	public static boolean isElement(Node node) {
		return node.getNodeType() == Node.ELEMENT_NODE;
	}

	/**
	 * Returns the first direct child element with exactly this name, walking siblings in document
	 * order; nodes below the children are not searched.
	 */
	public static Element findElementByTagName(Element element, String tagName) {
		Node node;
		for (node = element.getFirstChild(); node != null; node = node.getNextSibling()){
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)){
					return (Element)node;
			}
		}
		return null;
	}

	/**
	 * Same walk as findElementByTagName, but names compare ignoring case, so "Item" finds <item>.
	 */
	public static Element findElementByTagNameIgnoreCase(Element element, String tagName) {
		Node node;
		for (node = element.getFirstChild(); node != null; node = node.getNextSibling()){
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(tagName)){
					return (Element)node;
			}
		}
		return null;
	}

	public static Document loadDocument(String fileName) throws Exception {
		return loadDocument(new File(fileName));
	}

	public static Document loadDocument(File file) throws Exception {
		return getDocumentBuilder().parse(file);
	}

	public static Document loadDocument(Reader reader) throws Exception {
		return loadDocument(new InputSource(reader));
	}

	public static Document loadDocument(InputStream stream) throws Exception {
		return loadDocument(new InputSource(stream));
	}

	public static Document loadDocument(InputSource source) throws Exception {
		return getDocumentBuilder().parse(source);
	}

	public static Document newDocument() throws Exception {
		return getDocumentBuilder().newDocument();
	}

	/**
	 * The new element becomes the document element.
	 */
	public static Document newDocument(String tagName) throws Exception {
		Document document = newDocument();
		document.appendChild(document.createElement(tagName));
		return document;
	}

	public static DocumentBuilder getDocumentBuilder() throws Exception {
		return getDocumentBuilderFactory().newDocumentBuilder();
	}

	public static DocumentBuilderFactory getDocumentBuilderFactory() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// внешние сущности в содержимом документа не подгружаются
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// внешние DTD и параметрические сущности не подгружаются, раскрытие сущностей ограничено
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name belongs to the Xerces parser; a factory that does not recognize it
		// makes setFeature throw, and that exception propagates out of every load method.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setXIncludeAware(false);
		return factory;
	}

	/**
	 * The encoding property sets both the declared encoding and the byte encoding the Transformer
	 * writes to the stream.
	 */
	public static void documentToStream(Document document, OutputStream stream,
			String encoding) throws Exception {
		Transformer transformer = getTransformerFactory().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		Source source = new DOMSource(document);
		Result result = new StreamResult(stream);
		transformer.transform(source, result);
	}

	/**
	 * No encoding is set here; characters go to the writer, whose own charset decides the bytes.
	 */
	public static void documentToWriter(Document document, Writer writer)
			throws Exception {
		Transformer transformer = getTransformerFactory().newTransformer();
		Source source = new DOMSource(document);
		Result result = new StreamResult(writer);
		transformer.transform(source, result);
	}

	public static TransformerFactory getTransformerFactory() {
		return TransformerFactory.newInstance();
	}
	/** Возвращает текстовое содержимое тега с именем <code>tagName</code>
	 * вложенного в тег parent.
	 * @param parent родительский тег
	 * @param tagName имя искомого тега
	 * @return если тег найден, то возвращается его содержимое, иначе - null
	 */
	public static String getElementTextContent(Element parent, String tagName){
		Element tmp = findElementByTagName(parent, tagName);
		if(tmp==null) return null;
		return getTextContent(tmp);
	}
	/** Возвращает текстовое содержимое тега с именем <code>tagName</code>
	 * вложенного в тег parent.
	 * @param parent родительский тег
	 * @param tagName имя искомого тега
	 * @return если тег найден, то возвращается его содержимое, иначе - null
	 */
	public static String getElementTextContentIgnoreCase(Element parent, String tagName){
		Element tmp = findElementByTagNameIgnoreCase(parent, tagName);
		if(tmp==null) return null;
		return getTextContent(tmp);
	}
	/** возвращает полное содержимое текстовых тегов, включая дочерние
	 * (рекурсивно)
	 * @param node проверяемый тег
	 * @return содержимое
	 */
	public static String getTextContent(Node node){
		switch(node.getNodeType()){
			case Node.ELEMENT_NODE:
			case Node.ATTRIBUTE_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.ENTITY_NODE:
			case Node.ENTITY_REFERENCE_NODE:
			{
				StringBuffer sb = new StringBuffer();
				NodeList list = node.getChildNodes();
				for(int i = 0; i<list.getLength(); i++){
					if(!isCommentOrProcessingInstruction(list.item(i))) sb.append(getTextContent(list.item(i)));
				}
				return sb.toString();
			}
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.COMMENT_NODE: 
			case Node.PROCESSING_INSTRUCTION_NODE:
				return node.getNodeValue();
			case Node.DOCUMENT_TYPE_NODE:
			case Node.NOTATION_NODE:
			default:
				return null;
		}
	}

	private static boolean isCommentOrProcessingInstruction(Node node)
{
	return node.getNodeType()==Node.COMMENT_NODE || node.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE;
}

	/**
	 * Delegates to the class of the same name in zalratro.utils, which needs its full name because
	 * this class hides the simple name.
	 */
	public static Properties readAttributes(Element el) {
		return zalratro.utils.XmlUtils.readAttributes(el);
	}
}
