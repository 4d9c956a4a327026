package zalratro.utils.javac;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/** Исходный код Java-класса из строки.
 */
public class StringJavaSource extends SimpleJavaFileObject {

	private final String code;

	public StringJavaSource(String className, String code) {
		super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
		this.code = code;
	}

	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors) {
		return code;
	}
}
