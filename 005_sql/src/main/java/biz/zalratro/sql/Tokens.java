/*
 * Enumerates the token kinds the scanner reports, from end of input and literals through SQL
 * keywords to punctuation and operators, and groups them into lookup lists. Each constant carries
 * optional display text, and keywords fall back to their constant name, which is the form the
 * scanner matches against upper-cased identifiers. The static lists tell whether a token is a
 * keyword, belongs to the indentifierKeywords subset, or can begin a statement.
 */
package biz.zalratro.sql;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * ANY, ILIKE, ESCAPE, STUFF and VARCHAR are constants but are absent from keywords, so the scanner
 * reports those words as IDENTIFIER. DAY, MONTH, YEAR and LEFT_OUTER_JOIN carry explicit texts and
 * are absent from keywords too, so identifier lookup never yields them.
 */
public enum Tokens {
	EOF
	,COMMENT

  , IDENTIFIER("Идентификатор")
  , TEMPTABLE("Временная таблица")
	, STRINGLITERAL
	, INTLITERAL
	, DOUBLELITERAL
	// ключевые слова
	, SELECT
	, INSERT
	, UPDATE
	, DELETE 
	
	, FROM
	, DISTINCT
	, INNER
	, LEFT
	, RIGHT
	, FULL
	, OUTER
	, JOIN
	, WHERE
	, GROUP
  , HAVING
	, UNION  
	, ORDER
  , ON
  , BY
  , ALL
  , AND
  , OR
  , IN
  , BETWEEN
  , AS
  , LEFT_OUTER_JOIN("(+)")
  
  , SET
  , INTO
  , VALUES
  , IS
  , NOT
  , NULL
  , EXISTS 
  , SOME
  , ANY
  , LIKE
  , ILIKE
  , ESCAPE
  , ASC
  , DESC
  , CAST
  , CROSS
  , NATURAL 
  , USING
  , RETURNING
  , CASE
  , WHEN
  , THEN
  , ELSE
  , END
  , OVER
  
  ,	PARTITION
  , NULLS
  
  , FIRST
  , LAST
  
  // Oracle
  , CONNECT 
  , PRIOR
  , START
  , WITH
  , SIBLINGS
  , NOCYCLE
  
  , FOR // Disambiguates granularity of locks
  , NOWAIT // Instructs database not to wait if requested rows are locked
  , LOCK
  
  , OFFSET
  , ROW
  , ROWS
  , COLLATE
  , STATISTICS
  , RECURSIVE
  
  , OPTION
  , RECOMPILE
  
  // SQL Server  
  , LOOP
  
  , TOP
  
  // MySQL
  , LIMIT
  
  , PERCENT
  
  // SQL:2008 
  , TIES
  
  , APPLY
  , NEXT
  , VALUE
  , BROWSE
  
  // MSSQL XML
  , XML
  , RAW
  , AUTO
  , EXPLICIT
  , PATH
  , BINARY
  , BASE64
  
  
  , TYPE
  , ROOT
  , XMLDATA
  , XMLSCHEMA
  , ELEMENTS
  , XSINIL
  , ABSENT
  
  , TRIM
  , BOTH
  , LEADING
  , TRAILING
  
  , FETCH
  , ONLY

  // MSSQL
  , MAX
  , NOEXPAND
  , INDEX
  , FORCESEEK
  , FORCESCAN
  
  , HOLDLOCK  
  , NOLOCK
  , PAGLOCK
  , READCOMMITTED
  , READCOMMITTEDLOCK
  , READPAST
  , READUNCOMMITTED
  , REPEATABLEREAD 
  , ROWLOCK  
  , SERIALIZABLE
  , SNAPSHOT
  , SPATIAL_WINDOW_MAX_CELLS
  , TABLOCK
  , TABLOCKX
  , UPDLOCK
  , XLOCK    
 
  , KEEPIDENTITY
 	, KEEPDEFAULTS
  , IGNORE_CONSTRAINTS
  , IGNORE_TRIGGERS
  , CREATE_TEMP_TABLE
  , DROP_TEMP_TABLE  
  
  , STUFF
  , VARCHAR
	
  , DECLARE
  , TABLE
  
  , PRIMARY
  , KEY
  , UNIQUE
  , CHECK
  , IDENTITY
  , ROWGUIDCOL
  
  , DATABASE_DEFAULT 
  
  , INSENSITIVE
  , SCROLL
  , CURSOR
  
  , LOCAL
  , GLOBAL
  
  , FORWARD_ONLY
  , STATIC
  , KEYSET
  , DYNAMIC
  , FAST_FORWARD
  
  , READ_ONLY  
  , SCROLL_LOCKS
  , OPTIMISTIC 
  , TYPE_WARNING
  , READ
  , OF
  
  , OPEN
  , CLOSE
  , DEALLOCATE
  , ABSOLUTE
  
  , RELATIVE
  
  , WHILE
  , BREAK
  , CONTINUE
  
  , BEGIN
  
  , EXEC
  , EXECUTE
  
  , DEFAULT
  , OUTPUT
  , IF
  
  , COLON(":")
	, SEMI(";")
	, COMMA(",")	
	, LPAREN("(")
	, RPAREN(")")
	, DOT(".")
	, EQ("=")	
	, GT(">")
	, GTEQ(">=")
	, LT("<")
	, LTEQ("<=")
	, LTGT("<>")
	, BANGEQ("!=")	
	, BAR("|")
  , BARBAR("||")
   
	, PLUS("+")
	, SUB("-")
	, STAR("*")
	, SLASH("/")	
	
	, DAY("1")
	, MONTH("2")
	, YEAR("3")
	
	;

	/**
	 * Display text, or null when the constant name serves instead.
	 */
	private final String sval;
	
  Tokens(String sval) {
  	this.sval = sval;
  }	
	Tokens() {
    this(null);		
	}
	
	/**
	 * Falls back to name(), so SELECT gives "SELECT" while COMMA gives ","; the scanner's keyword
	 * map is keyed on this value.
	 */
	public String sval() {
		return sval == null? name():sval;
	}
	/**
	 * Tokens print as their text; name() still returns the constant name.
	 */
	@Override
	public String toString() {
		return sval();
	}
  /**
   * Tokens the scanner turns from identifier text into keyword tokens. Its map copies this list
   * once, when the Scanner class loads, so later set() calls on this fixed-size list do not reach
   * it.
   */
  public static final Collection<Tokens> keywords = Arrays.asList(
      SELECT
      , INSERT
      , UPDATE
      , DELETE
      , DISTINCT
      , FROM
      , INNER
      , LEFT
      , RIGHT
      , FULL 
      , OUTER
      , JOIN
      , WHERE
      , GROUP
      , UNION  
      , ORDER      
      , HAVING
      , ON 
      , BY 
      , ALL 
      , AND
      , OR
      , IN 
      , BETWEEN
      , AS 
      , SET              
      , INTO             
      , VALUES           
      , IS               
      , NOT              
      , NULL             
      , EXISTS           
      , SOME  
      , LIKE             
      , ASC              
      , DESC             
      , CAST             
      , CROSS            
      , NATURAL          
      , USING            
      , RETURNING        
      , CASE             
      , WHEN             
      , THEN             
      , ELSE             
      , END 
      , OVER  
      ,	PARTITION
      , NULLS  
      , FIRST  
      , LAST   
      // Oracle  
      , CONNECT
      , PRIOR
      , START
      , WITH 
      , SIBLINGS
      , NOCYCLE  
      ,	FOR
      , NOWAIT
      , LOCK
      ,	OFFSET
      , ROW
      
      , ROWS 
      , COLLATE
      , STATISTICS
      , RECURSIVE
      , OPTION
      , RECOMPILE   
      // SQL Server
      , LOOP
      , TOP    
      // MySQL
      , LIMIT  
      , PERCENT         
      // SQL:2008 
      , TIES  
      , APPLY  
      , NEXT
      , VALUE
      , BROWSE    
      
      , XML 
      , RAW      
      , AUTO   
      , EXPLICIT
      , PATH 
      , BINARY
      , BASE64
      , TYPE      
      , ROOT     
      , XMLDATA
      , XMLSCHEMA 
      , ELEMENTS    
      , XSINIL
      , ABSENT
      , TRIM
      , BOTH
      , LEADING
      , TRAILING 
      
      , FETCH   
      , ONLY

      , MAX
      , NOEXPAND
      , INDEX
      , FORCESEEK
      , FORCESCAN
      
      , HOLDLOCK
      , NOLOCK
      , PAGLOCK
      , READCOMMITTED
      , READCOMMITTEDLOCK
      , READPAST
      , READUNCOMMITTED
      , REPEATABLEREAD
      , ROWLOCK
      , SERIALIZABLE
      , SNAPSHOT 
			, SPATIAL_WINDOW_MAX_CELLS       
			, TABLOCK
			, TABLOCKX
			, UPDLOCK
			, XLOCK
      		     
      , KEEPIDENTITY   
      , KEEPDEFAULTS
      , IGNORE_CONSTRAINTS
      , IGNORE_TRIGGERS
       
      , CREATE_TEMP_TABLE
      , DROP_TEMP_TABLE

      , DECLARE
      , TABLE
      
      , PRIMARY
      , KEY
      , UNIQUE
      , CHECK
      
      , IDENTITY
      , ROWGUIDCOL
      
      , DATABASE_DEFAULT 
      
      , INSENSITIVE   
      , SCROLL
      , CURSOR
            
      , LOCAL
      , GLOBAL
      
      , FORWARD_ONLY
      , STATIC
      , KEYSET
      , DYNAMIC
      , FAST_FORWARD
      
      , READ_ONLY 
      , SCROLL_LOCKS
      , OPTIMISTIC  
      , TYPE_WARNING
      , READ
      
      , OF 
      , OPEN 
      , CLOSE 
      
      , DEALLOCATE
      
      , ABSOLUTE
      , RELATIVE
            
      , WHILE
            
      , BEGIN
      , BREAK 
      , CONTINUE
      
      , EXEC
      , EXECUTE
      
      , DEFAULT
      , OUTPUT
      , IF  
      );
  /**
   * Every member also appears in keywords, and isIdentifierKeyword tests membership.
   */
  public static final Collection<Tokens> indentifierKeywords = Arrays.asList(
      SOME
      , NEXT
      , VALUE
      , BROWSE    
      
      , XML 
      , RAW      
      , AUTO   
      , EXPLICIT
      , PATH 
      , BINARY
      , BASE64
      , TYPE      
      , ROOT     
      , XMLDATA
      , XMLSCHEMA 
      , ELEMENTS    
      , XSINIL
    , ABSENT
             
      , MAX
      
      , ROWGUIDCOL
      
      , DATABASE_DEFAULT 

      , LOCAL

      , FORWARD_ONLY
      , STATIC
      , KEYSET
      , DYNAMIC
      , FAST_FORWARD 
      
      , READ_ONLY 
      , SCROLL_LOCKS
      , OPTIMISTIC  
      , TYPE_WARNING
      , READ
      
      , DEALLOCATE
      
      , ABSOLUTE
      , RELATIVE
      , BREAK 
      , CONTINUE
      
      , EXEC
      , OUTPUT
      , IF  
      );
  
  /**
   * A linear search over keywords; the scanner uses its own map instead.
   */
  public static boolean isKeyword(Tokens t) {
  	return keywords.contains(t);
  }
  public static boolean isIdentifierKeyword(Tokens t) {
  	return indentifierKeywords.contains(t);
  }
  
  /**
   * Private and read only by isStatementStart. Besides the DML keywords it holds WITH and the
   * declaration, cursor, temp-table and execution tokens.
   */
  private static final Collection<Tokens> statementStart = Collections.unmodifiableCollection(Arrays.asList(
    SELECT
    , WITH
  , INSERT
      , UPDATE
      , DELETE
      
      , CREATE_TEMP_TABLE
      , DROP_TEMP_TABLE
  
      , DECLARE

      , OPEN 
      , CLOSE 
      , DEALLOCATE
      
      , EXEC
      , EXECUTE
  ));
  
  /**
   * For example, WITH and SELECT return true, while FROM and IDENTIFIER return false.
   */
  public static boolean isStatementStart(Tokens t) {
  	return statementStart.contains(t);
  }
}
