/*
 * Fixed product name with major and minor version numbers.
 */
package zalratro.os;

public class Version {
	public static final String NAME = "Gelios";
	public static final int MAJOR = 1;
	public static final int MINOR = 0;
}
