package zalratro.utils;

public class JavaUtils {
	/** Имя класса без пакета. */
	public static String getClassShortName(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
