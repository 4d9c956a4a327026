package zalratro.xml.soap;

import org.w3c.dom.Node;

/**
 * Узел сообщения SOAPMessageImpl.
 */
public interface NodeImpl extends javax.xml.soap.Node {

	/** Узел DOM (узел SAAJ сам реализует DOM документа сообщения) */
	default Node getNode() {
		return this;
	}
}
