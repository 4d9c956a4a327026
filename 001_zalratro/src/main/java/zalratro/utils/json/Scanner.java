/*
 * Splits characters from a Reader into JSON tokens, with one character of lookahead in ch. Each
 * nextToken call skips whitespace and classifies by the first character. It leaves the kind in
 * token, the token's text in sval and, for numbers, its value in nval. The constructor reads the
 * first character and the first token, so token() is valid at once, and callers read it before
 * advancing.
 */
package zalratro.utils.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Класс для сканирования символов из строки или любого другого источника
 */
public class Scanner {
    private final Reader r;
    private char ch;
    private Tokens token;
    private StringBuilder sval = new StringBuilder();
    private double nval;
    /**
     * read() returning -1 is mapped to this character, so the same character appearing in the
     * input also ends scanning.
     */
    private static final char EOF = '\u001a';

    public Scanner(Reader r) throws Exception {
        this.r = r;
        scanChar();
        nextToken();
    }

    public Scanner(String s) throws Exception {
        this(new StringReader(s));
    }

    /**
     * Возвращает следующую токен в потоке. Если поток симолов исчерпан, то возвращает EOF-токен
     */
    public Tokens nextToken() throws Exception {
        // Cleared first because nextChar and scanString append to sval.
        sval.setLength(0);
        nval = 0;

        while (Characters.isWhitespace(ch)) {
            scanChar();
        }

        if (ch == EOF) {
            return token(Tokens.EOF);
        }

        // A leading '-' or digit starts a number; otherwise the first character picks punctuation,
        // a keyword scanner or the string scanner.
        if (Characters.isDigit(ch) || ch == '-') {
            return scanNumber();
        }

        switch (ch) {
            case ':':
                nextChar();
                return token(Tokens.COLON);
            case ',':
                nextChar();
                return token(Tokens.COMMA);
            case '[':
                nextChar();
                return token(Tokens.LBRACKET);
            case ']':
                nextChar();
                return token(Tokens.RBRACKET);
            case '{':
                nextChar();
                return token(Tokens.LBRACE);
            case '}':
                nextChar();
                return token(Tokens.RBRACE);
            case 'n':
                return scanNull();
            case 't':
                return scanTrue();
            case 'f':
                return scanFalse();
            case '"':
                return scanString();
        }
        throw new Exception("illegal character '" + ch + "' (" + (int) ch + ")");
    }

    private Tokens scanFalse() throws Exception {
        if (!accept("false")) {
            throw new Exception("illegal character '" + ch + "'");
        }
        return token(Tokens.FALSE);
    }

    private Tokens scanTrue() throws Exception {
        if (!accept("true")) {
            throw new Exception("illegal character '" + ch + "'");
        }
        return token(Tokens.TRUE);
    }

    private Tokens scanNull() throws Exception {
        if (!accept("null")) {
            throw new Exception("illegal character '" + ch + "'");
        }
        return token(Tokens.NULL);
    }

    /**
     * Characters matched before a mismatch stay consumed, so nulx fails at x. A keyword followed
     * by letters, as in truex, still succeeds, and the next call rejects x.
     */
    private boolean accept(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            if (!accept(s.charAt(i)))
                return false;
        }
        return true;
    }

    private boolean accept(char t) throws IOException {
        if (ch != t) {
            return false;
        }
        nextChar();
        return true;
    }

    /**
     * Builds the value from separate integer, fraction and exponent parts while nextChar keeps the
     * raw text in sval. Example: -12.5e2 gives 12, then 12 + 5/10 = 12.5, then 1250, then -1250.
     * An empty digit run, as after a lone '-' or 'e', or digits beyond the long range make
     * Long.parseLong throw NumberFormatException.
     */
    private Tokens scanNumber() throws Exception {
        int sign = 1;
        if (ch == '-') {
            sign = -1;
            nextChar();
        }
        String digits = scanDigits();
        nval = Long.parseLong(digits, 10);

        if (ch == '.') {
            nextChar();
            if (!Characters.isDigit(ch))
                throw new Exception("invalid float literal number");
            digits = scanDigits();
            nval += Long.parseLong(digits, 10) / Math.pow(10, digits.length());
        }
        if (ch == 'e' || ch == 'E') {
            nextChar();
            int exponentSign = 1;
            if (ch == '-' || ch == '+') {
                if (ch == '-') exponentSign = -1;
                nextChar();
            }
            digits = scanDigits();
            nval *= Math.pow(10, exponentSign * Long.parseLong(digits));
        }

        nval *= sign;
        return token(Tokens.NUMBER);
    }

    private String scanDigits() throws IOException {
        String t = "";
        while (Characters.isDigit(ch)) {
            t += ch;
            nextChar();
        }
        return t;
    }

    /**
     * scanChar is used instead of nextChar so sval receives only decoded characters, without the
     * quotes or backslashes. An escape not listed keeps the character after the backslash, so
     * backslash-slash yields a slash.
     */
    private Tokens scanString() throws Exception {
        scanChar();
        while (ch != '"') {
            if (ch == EOF)
                throw new Exception("unexpected eof");
            if (ch != '\\') {
                sval.append(ch);
                scanChar();
                continue;
            }
            scanChar();
            if (ch == EOF) throw new Exception("unexpected eof");
            String t;
            int i;
            switch (ch) {
                case '"':
                    break;
                case '\\':
                    break;
                case 'f':
                    ch = '\f';
                    break;
                case 'n':
                    ch = '\n';
                    break;
                case 'r':
                    ch = '\r';
                    break;
                case 't':
                    ch = '\t';
                    break;
                case 'b':
                    ch = '\b';
                    break;
                case 'u':
                    t = "";
                    for (i = 0; i < 4; i++) {
                        scanChar();
                        if (!Characters.isHexDigit(ch)) {
                            throw new Exception("illegal character '" + ch + "', hex digit expected");
                        }
                        t += ch;
                    }
                    // Exactly four hex digits are required; a surrogate pair arrives as two
                    // escapes appended one after the other.
                    ch = (char) Integer.parseInt(t, 16);
                    break;
            }
            sval.append(ch);
            scanChar();
        }
        // Consumes the closing quote.
        scanChar();
        return token(Tokens.STRING);
    }

    private Tokens token(Tokens token) {
        this.token = token;
        return token;
    }

    /**
     * Возвращает значение текущей токена
     */
    public Tokens token() {
        return token;
    }

    /**
     * Возвращает значение строки для токенов, раcпознаннных как число или строка
     */
    public String sval() {
        return sval.toString();
    }

    /**
     * Возвращает значение числа для токена, распознаннного как число
     */
    public double nval() {
        return nval;
    }

    /**
     * Records the current character in sval before advancing; used for punctuation, keywords and
     * numbers.
     */
    private char nextChar() throws IOException {
        sval.append(ch);
        return scanChar();
    }

    /**
     * Stores the character read in ch and returns it; once the stream is exhausted, further calls
     * keep yielding EOF.
     */
    private char scanChar() throws IOException {
        int t = r.read();
        if (t == -1) {
            return ch = EOF;
        }
        return ch = (char) t;
    }
}
