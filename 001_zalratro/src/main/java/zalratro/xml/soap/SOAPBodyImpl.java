package zalratro.xml.soap;

import java.util.Iterator;

import javax.xml.soap.Node;
import javax.xml.soap.SOAPBodyElement;

import com.sun.xml.messaging.saaj.soap.SOAPDocumentImpl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Body1_1Impl;

import org.w3c.dom.Element;

/**
 * Тело сообщения SOAPMessageImpl (реализация SAAJ).
 */
public class SOAPBodyImpl extends Body1_1Impl implements NodeImpl {

	SOAPBodyImpl(SOAPDocumentImpl doc, Element elem) {
		super(doc, (Element) doc.getDomNode(elem));
	}

	/** Первый элемент тела (вызов RPC) или null */
	public SOAPBodyElement getBodyElement() {
		Iterator<Node> it = getChildElements();
		while (it.hasNext()) {
			Node n = it.next();
			if (n instanceof SOAPBodyElement)
				return (SOAPBodyElement) n;
		}
		return null;
	}
}
