package biz.zalratro.sql;

/**
 * Классы символов для сканера SQL.
 */
public class Characters {

  private static final char EOF = (char)26;

  protected Characters() {
  }

  public static boolean isWhitespace(char ch) {
    return ch != EOF && Character.isWhitespace(ch);
  }

  public static boolean isDigit(char ch) {
    return ch >= '0' && ch <= '9';
  }

  public static boolean isIdentifierStart(char ch) {
    return ch == '_' || Character.isLetter(ch);
  }

  public static boolean isIdentifierPart(char ch) {
    return isIdentifierStart(ch) || isDigit(ch) || ch == '$';
  }
}
