/*
 * Transliterates Cyrillic text to Latin letters one character at a time, using a fixed map of the
 * 33 lowercase Russian letters. Characters not in the map pass through unchanged. The lookup
 * lowercases first, so "Щи" becomes "sh'i".
 */
package zalratro.utils;

import java.util.HashMap;
import java.util.Map;

public class translit {
	
	private static final Map<Character, String> translitMap = new HashMap<Character, String>();
	
	static {
		translitMap.put('а', "a");
		translitMap.put('б', "b");
		translitMap.put('в', "v");
		translitMap.put('г', "g");
		translitMap.put('д', "d");
		translitMap.put('е', "e");
		translitMap.put('ё', "jo");
		translitMap.put('ж', "zh");
		translitMap.put('з', "z");
		translitMap.put('и', "i");
		translitMap.put('й', "j");
		translitMap.put('к', "k");
		translitMap.put('л', "l");
		translitMap.put('м', "m");
		translitMap.put('н', "n");
		translitMap.put('о', "o");
		translitMap.put('п', "p");
		translitMap.put('р', "r");
		translitMap.put('с', "s");
		translitMap.put('т', "t");
		translitMap.put('у', "u");
		translitMap.put('ф', "f");
		translitMap.put('х', "h");
		translitMap.put('ц', "ts");
		translitMap.put('ч', "ch");
		translitMap.put('ш', "sh");
		translitMap.put('щ', "sh'");
		// The hard sign maps to an empty string and vanishes from the output.
		translitMap.put('ъ', "");
		translitMap.put('ы', "i");
		translitMap.put('ь', "'");
		translitMap.put('э', "e");
		translitMap.put('ю', "u");
		translitMap.put('я', "ja");
	}
	
	/**
	 * A null string throws NullPointerException from toCharArray.
	 */
	public static String doTranslit(String s) {
		StringBuffer buf = new StringBuffer();
		for( char ch: s.toCharArray() )
			buf.append( doTranslit(ch) );
		return buf.toString();
	}
	
	public static String doTranslit(char rus){
		// Uppercase Cyrillic yields lowercase Latin; Latin letters, digits and punctuation find no
		// entry and keep their original case.
		String ret = translitMap.get(Character.toLowerCase(rus));
		return (ret != null) ? ret: Character.toString(rus);
	}

}
