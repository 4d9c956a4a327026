package zalratro.xml.soap;

import com.sun.xml.messaging.saaj.soap.SOAPDocumentImpl;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;

import org.w3c.dom.Element;

/**
 * Элемент сообщения SOAPMessageImpl (реализация SAAJ).
 */
public class SOAPElementImpl extends ElementImpl implements NodeImpl {

	/**
	 * Элемент SAAJ для элемента, созданного в документе сообщения SOAPMessageImpl.
	 */
	public SOAPElementImpl(Element elem) {
		this((SOAPDocumentImpl) elem.getOwnerDocument(), elem);
	}

	SOAPElementImpl(SOAPDocumentImpl doc, Element elem) {
		super(doc, (Element) doc.getDomNode(elem));
	}
}
