/*
 * Contract for building an XML DOM document from an HTTP request, with the resource locator
 * available.
 */
package ServiceClass;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * интерфейс генератора XML документов
 */
public
interface XMLGenerator {
	Document getXML(HttpServletRequest req, GResourceLocator locator) throws Exception;
}
