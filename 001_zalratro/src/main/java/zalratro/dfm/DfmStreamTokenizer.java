/*
 * Extends StreamTokenizer with two one-shot modes that read the form text's string and hex values
 * straight from the reader. A caller sets a mode and then calls nextToken once; the mode clears
 * itself and sval receives the value read. ttype is left holding the raw character that followed,
 * so callers use skipWhitespace or skipEOL to resume normal tokens. Letters, underscore and
 * characters 160–255 form words, characters 0–32 are whitespace, and numbers are parsed as
 * doubles.
 */
package zalratro.dfm;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

public class DfmStreamTokenizer extends StreamTokenizer {

  private Reader reader;
  private boolean hexChars = false;
  private boolean unicodeChars = false;

  public DfmStreamTokenizer(Reader r) {
    super(r);
    // Kept so that the custom modes can read raw characters from the same source.
    this.reader = r;
    this.resetSyntax();
    this.wordChars('a', 'z');
    this.wordChars('A', 'Z');
    this.wordChars(160, 255);
    this.wordChars('_', '_');
    this.whitespaceChars(0, 32);
    this.parseNumbers();
  }

  public void setHexMode(boolean hexChars) {
    this.hexChars = hexChars;
  }

  public void setUnicodeChars(boolean unicodeChars) {
    this.unicodeChars = unicodeChars;
  }

  public int nextToken() throws IOException {
    if (this.hexChars) {
      final StringBuffer sb = new StringBuffer();
      char c = this.skipWhitespace(true);
      if (c != '}') {
        sb.append(c);
        do {
          c = (char)this.reader.read();
          if (c == '\r' || c == '\n')
            c = this.skipWhitespace(true);
          sb.append(c);
        } while ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'));
        sb.deleteCharAt(sb.length()-1);
        this.sval = sb.toString();
      }
      else
        this.sval = "}";
      this.nval = 0;
      this.ttype = c;
      this.hexChars = false;
      return this.ttype;
    }
    else if (this.unicodeChars) {
      this.sval = this.skipUnicodeString();
      this.nval = 0;
      this.unicodeChars = false;
      return this.ttype;
    }
    else
      return super.nextToken();
  }

  public void skipWhitespace() throws IOException {
    // Acts only when ttype is itself a whitespace character code, as the raw readers leave it;
    // otherwise the current token is kept.
    if(this.ttype >= 0 && this.ttype <= 32)
      this.ttype = this.skipWhitespace(false);
  }

  private char skipWhitespace(boolean skipLineBreaks) throws IOException {
    // Consumes characters up to the first one above a space and returns it.
    char c;
    while((c = (char)reader.read()) >= 0 && c <= ' ' || (c == '\r' && skipLineBreaks) || (c == '\n' && skipLineBreaks));
    return c;
  }

  public void skipEOL() throws IOException {
    // Skips a run of CR and LF and stores the first other character in ttype; any other ttype is
    // left unchanged.
    this.ttype = this.skipEOL((char)this.ttype);
  }

  private char skipEOL(char c) throws IOException {
    if(c == '\r' || c == '\n') {
      while(c == '\r' || c == '\n')
        c = (char)reader.read();
    }
    return c;
  }

  /**
   * Reads an optional '-' and decimal digits starting at c, stores the terminating character in
   * ttype and returns the value: "65," returns 65 with ttype ','. If c is neither a digit nor '-',
   * Integer.parseInt receives "" and throws NumberFormatException.
   */
  public int skipIntNumber(char c) throws IOException {
    final StringBuffer sb = new StringBuffer("");
    if((c >= '0' && c <= '9') || c == '-') {
      sb.append(c);
      do {
        c = (char)reader.read();
        sb.append(c);
      } while((c >= '0' && c <= '9'));
      sb.deleteCharAt(sb.length()-1);
      this.ttype = c;
    }
    return Integer.parseInt(sb.toString());
  }

  /**
   * Joins quoted runs, where '' stands for one apostrophe, with #n character codes between them.
   * 'it''s'#65 yields it's followed by A, and ttype ends on the character after 65. Reading also
   * stops at a line break or at the end of input.
   */
  public String skipUnicodeString() throws IOException {
    boolean openquote = (this.ttype == '\'');
    final StringBuffer sb = new StringBuffer("");
    int c = reader.read();
    // A quote right after the opening one is a doubled apostrophe, an empty piece before a '#'
    // code, or an empty string, which returns at once.
    while(openquote && c == '\'') {
      c = reader.read();
      if(c == '\'') { sb.append('\''); c = reader.read(); }
      else if(c == '#') { openquote = false; this.ttype = c; }
      else { this.ttype = c; return sb.toString(); }
    }
    read:
    while(c >= 0 && c != '\'' && c != '\n' && c != '\r') {
      if (openquote || this.ttype != '#') {
        sb.append((char)c);
        c = reader.read();
      }
      else {
        // '#' character code outside quotes
        if (c == '#')
          c = reader.read();
        sb.append((char)this.skipIntNumber((char)c));
        c = this.ttype;
      }
      if(openquote && c == '\'') {
        c = reader.read();
        while(c == '\'') {
          // doubled apostrophe inside quotes
          sb.append('\'');
          c = reader.read();
          if(c != '\'') {
            this.ttype = c;
            continue read;
          }
          c = reader.read();
        }
        if(c != '#') {
          this.ttype = c;
          break;
        }
        openquote = false;
      }
      else if(!openquote && c == '\'') {
        openquote = true;
        c = reader.read();
      }
      this.ttype = c;
    }
    return sb.toString();
  }
}
