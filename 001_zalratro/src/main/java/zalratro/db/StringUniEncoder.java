/*
 * Escapes a string for XML text. The four ASCII markup characters <, >, " and & become named
 * entities, and each run of non-ASCII characters is collected and written as decimal numeric
 * character references, one per code point. All other ASCII characters are copied unchanged, and
 * when nothing was escaped the input string itself is returned.
 */
package zalratro.db;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;

/**
 * Кодировщик UNICODE-строки для XML
 */
class StringUniEncoder {
    /**
     * Убираем конструктор
     */
    private StringUniEncoder() {
    }

    /**
     * Кодирование строки с пом. StringBuffer
     */
    public static String encode(String s) throws UnsupportedEncodingException {
        boolean needToChange = false;
        StringBuffer out = new StringBuffer(s.length());
        CharArrayWriter charArrayWriter = new CharArrayWriter();

        // The index is advanced inside each branch: by one for an ASCII character, and by the
        // whole run length for non-ASCII characters.
        for (int i = 0; i < s.length(); ) {
            char cc = s.charAt(i);
            int c = cc;
            if (c < 0x80) {
                // ASCII characters
                switch (cc) {
                    case '<':
                        out.append("&lt;");
                        needToChange = true;
                        break;
                    case '>':
                        out.append("&gt;");
                        needToChange = true;
                        break;
                    case '"':
                        out.append("&quot;");
                        needToChange = true;
                        break;
                    case '&':
                        out.append("&amp;");
                        needToChange = true;
                        break;
                    default:
                        out.append(cc);
                        break;
                }
                i++;
            } else {
                // Non-ASCII characters
                do {
                    charArrayWriter.write(c);
                    // A high surrogate followed by a low surrogate is written as a pair, so
                    // codePointAt later joins them; for example, U+1F600, stored as D83D DE00,
                    // becomes "&#128512;". A lone high surrogate is written alone and emitted as
                    // its own number.
                    if (c >= 0xD800 && c <= 0xDBFF) {
                        // use the trick for unicode chars from UTF-16 > 0x010000, where they are stored to surrogate pair via 2 chars
                        if (i + 1 < s.length()) {
                            int d = s.charAt(i + 1);
                            if (d >= 0xDC00 && d <= 0xDFFF) {
                                charArrayWriter.write(d);
                                i++;
                            }
                        }
                    }
                    // This steps past the current character. The loop condition then loads the
                    // next character into c, so the run continues only while characters are above
                    // 0x7F.
                    i++;
                } while (i < s.length() && (c = s.charAt(i)) > 0x7F);

                charArrayWriter.flush();
                String str = new String(charArrayWriter.toCharArray());
                // For example, "é" (0xE9) becomes "&#233;".
                for (int j = 0; j < str.length(); ) {
                    int cp = str.codePointAt(j);
                    out.append("&#" + cp + ";");
                    j += Character.charCount(cp);
                }
                // Empties the buffer for the next run; without this, earlier runs would be emitted
                // again.
                charArrayWriter.reset();
                needToChange = true;
            }
        }
        return (needToChange) ? out.toString() : s;
    }
}
