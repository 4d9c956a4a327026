package zalratro.utils;

import java.util.HexFormat;

/** Шестнадцатеричное кодирование (в верхнем регистре).
 */
public class HexBin {
	public static String encode(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	public static byte[] decode(String s) {
		return HexFormat.of().parseHex(s);
	}
}
