/*
 * Holds a parsed DOM document and a current node that acts as a cursor. readXml parses from a
 * reader, stream, file or string and resets both root and current to the new document. openTag
 * moves the cursor along a slash-separated path and leaves it unchanged on failure, while tagExist
 * only tests a path. The text helpers read the text directly under the cursor.
 */
package zalratro.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Дополнительные утилиты для работы с XML
 */
public class XmlHandler{
	private Document root = null;
	private Node current = null;
	public Node getCurrent(){
		return current;
	}
	/**
	 * Root follows the node's owner document; for a Document node the DOM returns null as owner,
	 * so root becomes null.
	 */
	public void setCurrent(Node node){
		current = node;
		root = current.getOwnerDocument();
	}
	public Node getRoot(){
		return root;
	}
	public String getCurrentText(){
		return getTextContent(current);
	}
	/**
	 * Only the node itself or its first child is examined: for <a>x<b/></a> the result is "x", for
	 * <a><b/>x</a> it is null.
	 */
	public static String getTextContent(Node curr){
		if(curr.getNodeType()==Node.TEXT_NODE)
			return curr.getNodeValue();
		Node nd = curr.getFirstChild();
		if(nd!=null && nd.getNodeType()==Node.TEXT_NODE)
			return nd.getNodeValue();
		return null;
	}
	
	public Document readXml(Reader reader) throws SAXException{
		return readXml(new InputSource(reader));
	}
	
	public Document readXml(InputStream stream) throws SAXException{
		return readXml(new InputSource(stream));
	}

	/**
	 * Every failure, including configuration and I/O errors, is rethrown as a SAXException
	 * wrapping it.
	 */
	public Document readXml(InputSource source) throws SAXException{
		try{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// внешние сущности в содержимом документа не подгружаются
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docbuilder = factory.newDocumentBuilder();
		docbuilder.setEntityResolver(new EntityResolver(){
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException,IOException{
				// DTD веб-приложения берётся из ресурсов javax/servlet/resources
				if(publicId!=null && publicId.toLowerCase().contains("web application")){
					URL url = new URL(systemId);
					{
						String file = url.getFile();
						int pos = file.lastIndexOf("/");
						if(pos!=-1)
							file = file.substring(pos+1);
						return new InputSource(
							ClassLoader.getSystemClassLoader().getResourceAsStream("javax/servlet/resources/"+file));
					}
				}
				// прочие внешние DTD и сущности не подгружаются
				return new InputSource(new StringReader(""));
			}
		});
		
		root = docbuilder.parse(source);
		current = root;
		return root;
		}catch(Exception ex){throw new SAXException(ex);}
	}
	/**
	 * The stream is closed whether or not parsing succeeds; only errors from opening and closing
	 * are wrapped here.
	 */
	public Document readXml(File xmlFile) throws SAXException{
		try{
			FileInputStream stream = new FileInputStream(xmlFile);
			try{
				return readXml(stream);
			}finally{
				stream.close();
			}
		}catch(IOException ex){throw new SAXException(ex);}
	}
	public Document readXml(String xml,String enc) throws SAXException{
		// кодировка не используется
		return readXml(xml);
	}
	public Document readXml(String xml) throws SAXException{
		return readXml(new StringReader(xml));
	}
	/**
	 * An absolute path starts from the document element, and its first name is matched among that
	 * element's children, so in <cfg><db/></cfg> "/db" opens db. StringTokenizer skips empty
	 * segments. Names match ignoring case and take the first child found.
	 */
	public boolean openTag(String path){
		// Without a parsed document or a set node there is nothing to navigate.
		if(current==null) return false;
		Node save_current = current;
		try{
			if(!isRelative(path))
				current = root.getDocumentElement();
			StringTokenizer st = new StringTokenizer(path ,"/");
			while(st.hasMoreTokens()){
				String token = st.nextToken();
				boolean found = false;
				if(token.equals("..")){
					current = current.getParentNode();
					found = current!=null;
				} else if(token.equals(".")){
					found = true;
				} else if(token.equalsIgnoreCase("[text]")){
					// A node without children makes the next call throw, which is caught like a
					// missing tag.
					current = current.getFirstChild();
					found = current.getNodeType()==Node.TEXT_NODE;
				} else if(token.equalsIgnoreCase("[cdata]")){
					current = current.getFirstChild();
					found = current.getNodeType()==Node.CDATA_SECTION_NODE;
				} else{
					NodeList nl = current.getChildNodes();
					for(int i=0; i<nl.getLength(); i++){
						if(nl.item(i).getNodeName().equalsIgnoreCase(token)){
							current = nl.item(i);
							found = true;
							break;
						}
					}
				}
				if(!found) throw new Exception("tag not found");
			}
			return true;
		}catch(Exception e){
			// Any failure, thrown or found=false, restores the cursor, so a failed path never
			// leaves it partway.
			current = save_current;
			return false;
		}
	}
	/**
	 * The cursor is restored even when the path exists.
	 */
	public boolean tagExist(String path){
		Node save_current = current;
		try{
			return openTag(path);
		}finally{
			current = save_current;
		}
	}
	private boolean isRelative(String path){
		return !path.startsWith("/");
	}
}
