/*
 * Fixed set of token kinds shared by Scanner and JSONDeserializer. The constructors are private,
 * so these constants are the only instances and are compared with ==. Punctuation tokens carry
 * their symbol in sval.
 */
package zalratro.utils.json;

/**
 * Токены сериализации/десериализации JSON
 */
public class Tokens {
    public static final Tokens EOF = new Tokens("EOF");
    public static final Tokens ERROR = new Tokens("ERROR");

    public static final Tokens STRING = new Tokens("STRING");
    public static final Tokens NUMBER = new Tokens("NUMBER");
    public static final Tokens TRUE = new Tokens("TRUE");
    public static final Tokens FALSE = new Tokens("FALSE");
    public static final Tokens NULL = new Tokens("NULL");

    public static final Tokens LBRACKET = new Tokens("LBRACKET", "[");
    public static final Tokens RBRACKET = new Tokens("RBRACKET", "]");
    public static final Tokens LBRACE = new Tokens("LBRACE", "{");
    public static final Tokens RBRACE = new Tokens("RBRACE", "}");
    public static final Tokens COLON = new Tokens("COLON", ":");
    public static final Tokens COMMA = new Tokens("COMMA", ",");

    public final String name;
    public final String sval;

    private Tokens(String name, String sval) {
        this.name = name;
        this.sval = sval;
    }

    private Tokens(String name) {
        this(name, null);
    }

    @Override
    public String toString() {
        // Error messages show the symbol for punctuation and the name otherwise, e.g. ':' for
        // COLON and STRING for STRING.
        return sval != null ? sval : name;
    }
}
