/*
 * JAXB binding for a SOCKET-OPTIONS element. Each public field maps to one child element, and its
 * initializer stays as the default when that element is absent from the XML.
 */
package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SocketOptionsElement")
@XmlRootElement(name = "SOCKET-OPTIONS")
public class SocketOptionsElement implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "SO-REUSEADDR")
	public boolean reuseAddr = false;

	/**
	 * The default receive buffer is 6 * 1024 * 1024 = 6,291,456 bytes.
	 */
	@XmlElement(name = "SO-RCVBUF")
	public int rcvBuf = 6 * 1024 * 1024;

	@XmlElement(name = "SO-TCPNODELAY")
	public boolean tcpNoDelay = true;

	@XmlElement(name = "SO-SECURE")
	public boolean secure = false;

	@XmlElement(name = "SO-ARCHIVE")
	public boolean archive = false;

	@XmlElement(name = "SO-TIMEOUT")
	public int timeout = 100;
}
