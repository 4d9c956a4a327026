/*
 * Splits SQL text held in a char array into tokens, one per nextToken call, and records each
 * token's kind, source text, numeric value and starting line and column. The current character
 * lives in ch at index pos. scanChar advances without recording, while nextChar appends the
 * current character to sval before advancing, so a token's text is exactly what was consumed
 * through nextChar. Keywords are found by looking up the upper-cased identifier text in a map
 * built once from Tokens.keywords. Past the end of the buffer ch holds a sentinel, and consuming
 * it throws ScannerException.
 */
package biz.zalratro.sql;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

public class Scanner {
	
  public class ScannerException extends SQLException {
    private static final long serialVersionUID = 1L;
    public ScannerException(String t) {
       super(t );  
    } 
    
  }
  
  private final char[] buf;
  private int pos = -1;
  private char ch;
  private final StringBuilder sval = new StringBuilder();
  private double nval;
  private Tokens token;
  
  /**
   * scanChar moves tline and tcol along with the read position; line and col are copied from them
   * once whitespace has been skipped, so they mark where the current token starts.
   */
  private int tline = 1, tcol = 1;
  private int line = 1, col = 1;
  

  private boolean returnCommentsFlag = false;

  
  private boolean allowDelimetedIdentifiers = true;
  private boolean allowQuotedIdentifiers = false;
  /**
   * Stored in ch once pos passes the end of buf; a character with this code inside the text is
   * read the same way and ends the input.
   */
  private static final char EOF = (char)26;
  
  /**
   * Reads the first character and scans the first token, so token(), sval() and the position
   * accessors are valid right after construction.
   */
  public Scanner(char[] buf) throws SQLException {
    this.buf = buf;
    scanChar();
    nextToken();
  }
  
  public String getSourceBuffer() {
    return new String(buf);
  }
  public Scanner(String s) throws SQLException {
  	this(s.toCharArray());
  }
  
  public void setReturnCommentsFlag(boolean f) {
    returnCommentsFlag = f;
  }
  public boolean getReturnCommentsFlag() {
     return returnCommentsFlag;
  }
  
  public void setAllowDelimetedIdentifiers(boolean f) {
    allowDelimetedIdentifiers = f;
  }

  public boolean getAllowDelimetedIdentifiers() {
    return allowDelimetedIdentifiers;
  }
  
  public void setAllowQuotedIdentifiers(boolean f) {
    allowQuotedIdentifiers = f;
  }

  public boolean getAllowQuotedIdentifiers() {
    return allowQuotedIdentifiers;
  }

  /**
   * Every branch leaves ch on the first character after the token. A comment is skipped by calling
   * nextToken again unless returnCommentsFlag is set, in which case COMMENT is returned with the
   * comment text in sval.
   */
  public Tokens nextToken() throws SQLException {
    sval.setLength(0);
    nval=0;
    while (Characters.isWhitespace(ch)) scanChar();
    line = tline; col =tcol;
    if(ch=='/') {
    	nextChar();
    	if (ch=='*') {
        // The outer loop consumes one character per pass and the inner loop consumes a run of
        // asterisks; only a slash straight after that run closes the comment, and text that ends
        // inside the comment throws.
        for( ; ; ) {
        	nextChar();
          if (ch==EOF) {
          	throw new ScannerException("неожиданный конец выражения");
          }
          while (ch=='*') {
            nextChar();
            if (ch=='/') {
              nextChar();
              if (returnCommentsFlag) return token(Tokens.COMMENT);
              else return nextToken();
            }
          }
        }    		    		
    	} else {
    		return token("/",Tokens.SLASH);
    	}
    } else if (ch=='-') {
    	nextChar();
    	if (ch=='-') {
    		// The comment runs to the first CR or LF, and that character is consumed too unless
    		// the input has ended.
    		do {
    			nextChar();
    		} while(ch!=EOF && ch!='\r' && ch!='\n');
   			if (ch!=EOF) nextChar();
        if (returnCommentsFlag) return token(Tokens.COMMENT);
        else return nextToken();
     } else {
       return token("-",Tokens.SUB);
     }
    } else if (ch==EOF) {
      return token(Tokens.EOF);
    } else if (Characters.isIdentifierStart(ch)) {
      return scanIdentifier();
    } else if (ch=='@') {
    	// @name and @@name become IDENTIFIER with the at-signs kept in sval; otherwise back()
    	// steps the read position back so the characters reach the checks below.
    	nextChar();
    	if (ch=='@') {
    		nextChar();
    		if (Characters.isIdentifierStart(ch)) {
          return scanGlobalVar();          
    		} else
    			back();
    	}
    	if (Characters.isIdentifierStart(ch)) {
        return scanGlobalVar();          
  		} else
  			back();
    } else if (ch=='#') {
    	// #name and ##name become TEMPTABLE with the hash signs kept in sval; without a following
    	// identifier start, the position steps back once for each hash consumed.
    	nextChar();    	
    	boolean dbl = false;
    	if (ch=='#') {
    		nextChar();
    		dbl=true;    		
    	}
    	if (Characters.isIdentifierStart(ch)) {
        return scanTempTable();
    	} else {
    		if (dbl) {
    			back();
    		}
    		back();    		
    	}
    }
    if(Characters.isDigit(ch)) {
    	return scanNumber();
    }    
    // FIXME true literal
    // FIXME named parameter
    // FIXME bind variable
    switch(ch) {
      case '[':
        if(allowDelimetedIdentifiers) {
          return scanDelimetedIdentifier(']');          
        }
        break;
      case '(':
        // A plus and a closing parenthesis after '(' form the outer-join marker. They are read
        // with scanChar, so sval is set to "(+)" explicitly. If the plus is not followed by ')',
        // back() returns to the plus and the token is a plain LPAREN with sval "(".
        nextChar();
        // oracle join (+)
        if (ch=='+') {
        	scanChar();
        	if (ch==')') {
        		scanChar();
        		return token("(+)",Tokens.LEFT_OUTER_JOIN);
        	}
        	else back();
        }
        return token(Tokens.LPAREN);
      case ')':
        nextChar();
        return token(Tokens.RPAREN);
      case ':':
        nextChar();
        return token(Tokens.COLON);
      case ';':
        nextChar(); return token(Tokens.SEMI);
      case ',': 
        nextChar(); return token(Tokens.COMMA);
      case '.': 
        nextChar(); return token(Tokens.DOT);
      case '=': 
        nextChar(); return token(Tokens.EQ);
      case '>': 
        nextChar(); 
        if (ch=='=') {
        	nextChar();
        	return token(Tokens.GTEQ);
        } else return token(Tokens.GT);
      case '<': 
        nextChar(); 
        switch(ch) {
        case '=': 
          nextChar(); return token(Tokens.LTEQ);
        case '>':
          nextChar(); return token(Tokens.LTGT);
        default:
          return token(Tokens.LT);
        }
      case '!':
        nextChar();
        if (ch=='=') {
          nextChar();
          return token(Tokens.BANGEQ);
        } else {
        	throw new ScannerException("недопустимый символ '"+ch+"', ожидается '='");
        }
      case '|':
        nextChar();
        if (ch=='|') {
        	nextChar(); return token(Tokens.BARBAR); 
        } else return token(Tokens.BAR);
      case '+':
        nextChar(); return token(Tokens.PLUS);
      case '-':
        nextChar(); return token(Tokens.SUB);
      case '*':
        nextChar(); return token(Tokens.STAR);
      case '/':
        nextChar(); return token(Tokens.SLASH);
      case '\'':
        return scanStringLiteral(ch);
      case '"':
        // Double quotes delimit an identifier only when both identifier flags are set; otherwise
        // the text is scanned as a string literal.
        if(allowDelimetedIdentifiers&&allowQuotedIdentifiers) {
          return scanDelimetedIdentifier(ch);
        } else return scanStringLiteral(ch);
      case '%':
        nextChar(); return token(Tokens.PERCENT);
    }
    throw new ScannerException("недопустимый символ '"+ch+"'");
  }

  
  public String sval() {
  	return sval.toString();
  }
  public double nval() {
  	return nval;
  }
  
  public Tokens token() { return token; }
  
  public int col() { return col; }
  public int line() { return line; }
  
  public Tokens token(Tokens token) {
  	return this.token = token;
  }
  public Tokens token(String sval,Tokens token) {
    this.sval.setLength(0);
    this.sval.append(sval);
    return token(token);
  }
  /**
   * Starts on the opening quote q, which nextChar keeps in sval; a quote followed by anything but
   * a second q ends the literal. A double-quoted literal is rewritten in single-quote form: its
   * outer quotes become ', a doubled "" is kept as one ", and each inner ' is doubled, so "it's"
   * gives sval 'it''s'. In a single-quoted literal a doubled '' stays doubled, and a missing
   * closing quote throws once nextChar reaches the end.
   */
  private Tokens scanStringLiteral(char q) throws ScannerException {
    nextChar(); // ' or "
  	for(;;) {
      if (ch==q) {
      	nextChar();
      	if (ch!=q) {
          if (q=='"') {
    	      sval.replace(0,1,"'")
    	        .replace(sval.length()-1,sval.length(),"'");
          }
          return token(Tokens.STRINGLITERAL);      		
        }
        if (q=='"' && ch=='"' ) {
          // doubled quote as an escape
        	sval.deleteCharAt(sval.length()-1);
        }
      } else if (q=='"' && ch=='\'') {
      	sval.append('\'');
      }
    	nextChar();
  	}
  }
  /**
   * Consumes up to and including the closing character q, keeping both delimiters in sval; no
   * escape form is recognised, and a missing closer throws at the end of input.
   */
  private Tokens scanDelimetedIdentifier(char q) throws ScannerException {
    nextChar(); // " or [
    for(;;) {
      if (ch==q) {
        nextChar();    	  
      	return token(Tokens.IDENTIFIER);
      }
      nextChar();
    }
  }
  
  /**
   * The integer part is parsed as a long, and a fraction adds its digits divided by ten to the
   * power of their count, so 3.25 gives 3 + 25/100. A dot must be followed by a digit, and an
   * exponent needs an explicit sign: 1.5E+2 gives 150, while 1e5 throws. Digit runs too long for a
   * long make parseLong throw NumberFormatException.
   */
  private Tokens scanNumber() throws ScannerException {
  	String t = scanDigits();
  	nval = Long.parseLong(t,10);
    if (ch=='.' || ch=='E' || ch=='e') {
    	if (ch=='.') {
    		nextChar();
    		if (!Characters.isDigit(ch)) {
      	  throw new ScannerException("недопустимый символ '"+ch+"'");  			
    		}
    		t=scanDigits();
    		nval+=Long.parseLong(t,10)/Math.pow(10, t.length());
    	}
    	if (ch=='E' || ch=='e') {
    		nextChar();
    		int sign;
    		if (ch=='+') {
    			sign=1;
    		} else if (ch=='-') {
    			sign=-1;
    		} else {
    			throw new ScannerException("недопустимый символ '"+ch+"'");
    		}
    		nextChar();
    		if (!Characters.isDigit(ch)) {
        	throw new ScannerException("недопустимый символ '"+ch+"'");  			
    		}
    		String e = scanDigits();
    		nval*=Math.pow(10, sign*Integer.parseInt(e));
    	}
    	return token(Tokens.DOUBLELITERAL);
    } else {
    	return token(Tokens.INTLITERAL);
    }
  }
  private String scanDigits() throws ScannerException {
  	String t="";
  	while(Characters.isDigit(ch)) {
  		t+=ch;
  		nextChar();
  	}
  	return t;
  }
  
  /**
   * The lookup uses the upper-cased text, so keyword case does not matter, while sval keeps the
   * text as written.
   */
  private Tokens scanIdentifier() throws ScannerException { 
    nextChar(); // первый символ идентификатора
    while(Characters.isIdentifierPart(ch)) nextChar();
    if (keywords.containsKey(sval.toString().toUpperCase())) {
      return token(keywords.get(sval.toString().toUpperCase())); 
    }
    return token(Tokens.IDENTIFIER);
  }
  private Tokens scanTempTable() throws ScannerException {
    nextChar(); // первый символ идентификатора после знака #
    while(Characters.isIdentifierPart(ch)) nextChar();
    return token(Tokens.TEMPTABLE);
  }
  private Tokens scanGlobalVar() throws ScannerException {
    nextChar(); // первый символ идентификатора после @ или @@
    while(Characters.isIdentifierPart(ch)) nextChar();
    return token(Tokens.IDENTIFIER);
  }  
  
  /**
   * Consuming the sentinel is an error, and this is how every unterminated construct ends.
   */
  private char nextChar() throws ScannerException {
  	if (ch==EOF) {
  		throw new ScannerException("неожиданный конец выражения '"+sval + "'");
  	}
  	sval.append(ch);
  	return scanChar();
  }
  /**
   * CR counts a new line, and LF does so only when no CR comes before it, so CRLF counts as one
   * break.
   */
  private char scanChar() {
   	pos++;
   	if (pos>=buf.length) {
   		ch = EOF;
   		return ch;
   	}
   	tcol++;
   	ch = buf[pos];
   	if (ch=='\r') {
  	  	tline++;  		
  	  	tcol = 0; 		
   	}
  	if (ch=='\n') {  	  	 		
   	  tcol = 0; 		
   	  if (pos<=0 || buf[pos-1]!='\r') 
   	  	tline++;
   	}
   	ch = buf[pos];  	
  	return ch;
  }
  /**
   * Steps one character back, clamped at the start, and reloads ch; characters already appended to
   * sval stay there, and the line and column counters are not changed.
   */
  private char back() {
  	pos--; 
  	if (pos< 0) pos=0;
  	ch = buf[pos];
  	return ch;
  }
  
  /**
   * Built once at class load from Tokens.keywords and keyed by each token's sval(), which for
   * every listed keyword is the constant name.
   */
  private static Map<String, Tokens> keywords = new Hashtable<String, Tokens>();
  static {
  	for(Tokens t : Tokens.keywords) {
  		keywords.put(t.sval(), t);
  	}
  }
 
}
