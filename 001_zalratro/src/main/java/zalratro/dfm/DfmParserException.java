/*
 * Checked exception signalling malformed form text or an unbalanced traversal.
 */
package zalratro.dfm;

public class DfmParserException extends Exception {
  public DfmParserException(String s) {
    super(s);
  }
}
