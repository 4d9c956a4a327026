package zalratro.utils.json;

/**
 * Классы символов для сканера JSON: те же, что у сканера SQL, и шестнадцатеричные цифры.
 */
public class Characters extends biz.zalratro.sql.Characters {

    public static boolean isHexDigit(char ch) {
        return isDigit(ch) || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
    }
}
