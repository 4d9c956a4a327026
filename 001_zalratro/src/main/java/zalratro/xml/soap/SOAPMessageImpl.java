package zalratro.xml.soap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPPart;

import com.sun.xml.messaging.saaj.soap.SOAPDocumentImpl;
import com.sun.xml.messaging.saaj.soap.SOAPPartImpl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Body1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Header1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Message1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPPart1_1Impl;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;

import org.w3c.dom.Element;

/**
 * Сообщение SOAP 1.1 (реализация SAAJ), в котором тело - SOAPBodyImpl,
 * заголовок выбирает элементы по пространству имен, а прочие элементы
 * вне пространства имен SOAP - SOAPElementImpl.
 */
public class SOAPMessageImpl extends Message1_1Impl {

	public SOAPMessageImpl() {
	}

	public SOAPMessageImpl(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
		super(headers, in);
	}

	@Override
	public SOAPPart getSOAPPart() {
		if (soapPartImpl == null)
			soapPartImpl = new SOAPPart1_1Impl(this) {
				{
					document = new Document(this);
				}
			};
		return soapPartImpl;
	}

	/** Документ сообщения: создает элементы этого пакета */
	private static class Document extends SOAPDocumentImpl {

		Document(SOAPPartImpl part) {
			super(part);
		}

		@Override
		public Element createElementNS(String uri, String name) {
			Element el = super.createElementNS(uri, name);
			if (el instanceof Body1_1Impl)
				return new SOAPBodyImpl(this, el);
			if (el instanceof Header1_1Impl)
				return new Header(this, el);
			return el.getClass() == ElementImpl.class ? new SOAPElementImpl(this, el) : el;
		}

		/** Новая обертка узла DOM заменяет прежнюю */
		@Override
		public void register(javax.xml.soap.Node node) {
			getDomNode(node).setUserData(SAAJ_NODE, node, null);
		}
	}

	/** Заголовок сообщения */
	private static class Header extends Header1_1Impl {

		Header(SOAPDocumentImpl doc, Element elem) {
			super(doc, (Element) doc.getDomNode(elem));
		}

		/** Элементы заголовка из пространства имен uri (или с actor, равным uri) */
		@Override
		public Iterator<SOAPHeaderElement> examineHeaderElements(String uri) {
			List<SOAPHeaderElement> list = new ArrayList<SOAPHeaderElement>();
			Iterator<SOAPHeaderElement> it = examineAllHeaderElements();
			while (it.hasNext()) {
				SOAPHeaderElement e = it.next();
				if (uri.equals(e.getNamespaceURI()) || uri.equals(e.getActor()))
					list.add(e);
			}
			return list.iterator();
		}
	}
}
