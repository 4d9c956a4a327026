/*
 * JAXB binding for a WEBAPPS element whose children are gathered into one untyped list. With lax
 * handling, a child whose tag matches a root element known to the JAXB context, such as FILELIST
 * or APPLICATION, can be unmarshalled into the nested classes, and any other child stays a DOM
 * element. A FileListElement can be turned into an ApplicationElement so that both shapes can be
 * handled alike.
 */
package zalratro.os.server.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

// WEBAPPS: \WEBAPPS
@XmlType(name = "WebappsElement")
@XmlRootElement(name = "WEBAPPS")
public class WebappsElement implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAnyElement(lax = true)
	public List<Object> elements;

	@XmlType(name = "FileListElement")
	@XmlRootElement(name = "FILELIST")
	public static class FileListElement implements Serializable {
		private static final long serialVersionUID = 1L;

		@XmlAttribute(name = "uripath")
		public String uriPath;

		@XmlAttribute(name = "docroot")
		public String docRoot;

		/**
		 * Copies docroot into docBase and uripath into contextPath; name, alias, path and both
		 * charsets of the result stay null.
		 */
		public ApplicationElement toApplication() {
			ApplicationElement ret = new ApplicationElement();
			ret.docBase = docRoot;
			ret.contextPath = uriPath;
			return ret;
		}
	}

	@XmlType(name = "ApplicationElement")
	@XmlRootElement(name = "APPLICATION")
	public static class ApplicationElement implements Serializable {
		private static final long serialVersionUID = 1L;

		@XmlAttribute(name = "name")
		public String name;

		@XmlAttribute(name = "alias")
		public String alias;

		@XmlAttribute(name = "path")
		public String path;

		@XmlAttribute(name = "docBase")
		public String docBase;

		@XmlAttribute(name = "contextPath")
		public String contextPath;

		@XmlAttribute(name = "request-charset")
		public String requestCharset;

		@XmlAttribute(name = "response-charset")
		public String responseCharset;
	}
}
