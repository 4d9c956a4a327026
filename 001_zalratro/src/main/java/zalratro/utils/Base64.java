package zalratro.utils;

/** Кодирование Base64 через java.util.Base64.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Переводы строк и прочие символы вне алфавита пропускаются. */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
