package zalratro.xml.soap;

import zalratro.xml.NSConsts;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Фабрика сообщений SOAPMessageImpl.
 */
public class MessageFactory extends javax.xml.soap.MessageFactory {

	public static MessageFactory newInstance() throws SOAPException {
		return new MessageFactory();
	}

	/**
	 * Новое сообщение: конверт без тела (его добавляет вызывающий),
	 * с пространствами имен xsi, xsd, soapenc, tns для значений SOAPValue.
	 */
	@Override
	public SOAPMessage createMessage() throws SOAPException {
		SOAPMessage msg = new SOAPMessageImpl();
		SOAPEnvelope env = msg.getSOAPPart().getEnvelope();
		env.getBody().detachNode();
		for (String p : new String[] {NSConsts.NS_PREFIX_XSI, NSConsts.NS_PREFIX_SCHEMA_XSD, NSConsts.NS_PREFIX_SOAP_ENC, NSConsts.NS_PREFIX_TNS})
			env.addNamespaceDeclaration(p, NSConsts.getRegNSUri(p));
		return msg;
	}

	/**
	 * Сообщение из потока; без заголовков MIME считается text/xml.
	 */
	@Override
	public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
		if (headers == null) {
			headers = new MimeHeaders();
			headers.addHeader("Content-Type", "text/xml");
		}
		return new SOAPMessageImpl(headers, in);
	}
}
