package zalratro.xml.soap;

import javax.xml.soap.Name;

/**
 * Имя XML из строки вида "префикс:имя" (без URI пространства имен).
 */
public class NameImpl implements Name {

	private final String prefix;
	private final String localName;

	public NameImpl(String qualifiedName) {
		int p = qualifiedName.indexOf(':');
		prefix = p >= 0 ? qualifiedName.substring(0, p) : null;
		localName = qualifiedName.substring(p + 1);
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	@Override
	public String getQualifiedName() {
		return prefix != null ? prefix + ':' + localName : localName;
	}

	/** Префикс или null */
	@Override
	public String getPrefix() {
		return prefix;
	}

	/** URI не известен - null */
	@Override
	public String getURI() {
		return null;
	}
}
