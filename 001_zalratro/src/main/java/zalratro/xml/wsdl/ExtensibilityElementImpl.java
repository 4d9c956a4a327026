/*
 * Wraps a new DOM element, created in a helper document under the given name, as a WSDL
 * extensibility element whose type is an unqualified QName of that name.
 */
package zalratro.xml.wsdl;

import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class ExtensibilityElementImpl extends UnknownExtensibilityElement 
{
	private static final long serialVersionUID = 1L;

	public ExtensibilityElementImpl(String elementName, Document hlpdoc){
		super();
		this.setElementType(new QName(elementName));
		this.setElement(hlpdoc.createElement(elementName));
	}
}
