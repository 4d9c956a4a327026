/*
 * Recursive-descent parser that reads a token stream holding one or more SQL or T-SQL statements,
 * writes each accepted token back into a caller's StringBuffer, and records which tables,
 * procedures, parameters and temporary tables the text uses. parse wraps the Scanner in a
 * TokensBuffer kept in s, and parseStatementBody picks a DML, cursor, control-flow or temp-table
 * routine from the first token. Those routines descend through query, expression, term and factor
 * methods, and every consumed token passes through accept, which returns the current text and
 * advances. Two stacks shape the output: bExpr tells expression methods whether predicates,
 * AND/OR, NOT and EXISTS are allowed, and queryContextStack gives each query expression its own
 * depth and TOP value. Flags set before parsing choose the parameter placeholder, forced WITH
 * RECURSIVE, OFFSET 0 ROWS in nested ORDER BY, and PostgreSQL rewrites such as TOP to LIMIT, LIKE
 * to ILIKE and STUFF ... FOR XML PATH to STRING_AGG.
 */
package biz.zalratro.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method shares the instance state: the token buffer, both stacks, tmpBuf and the collected
 * lists. For that reason parse is synchronized. Nothing in this class clears the collected lists,
 * the CTE list or the temp-table list, so they accumulate over successive parse calls on one
 * instance.
 */
public class Parser {

	private static final Logger logger = LoggerFactory.getLogger(Parser.class);

	/**
	 * Current token buffer. parse sets it and resets it to null in its finally block, so the
	 * parse* methods and ParserException work only while a parse call is running.
	 */
	private TokensBuffer s=null;

	/**
	 * Upper-cased names of referenced database tables, each stored once, in the order first seen;
	 * addTable leaves out CTE names.
	 */
	public final List<String> tables;

	/**
	 * For each upper-cased table name, the OR of every access bit passed to addTable; a table that
	 * is both read and deleted from carries both bits.
	 */
	public final Map<String,Integer> tableActionMask;

	/**
	 * Upper-cased names of called procedures and non-aggregate functions, with no duplicates.
	 */
	public final List<String> procedures;

	/**
	 * Names of :name parameters in expressions, one entry per occurrence: a name used twice
	 * appears twice, and a placeholder's number is its position in this list.
	 */
	public final List<String> params;

	/**
	 * Names of the parameters after RETURNING ... INTO; they are numbered separately from params.
	 */
	public final List<String> returnParams;


	/**
	 * Upper-cased CTE names that isCommonTable checks, so addTable skips references to them; the
	 * list persists across parse calls on the same instance.
	 */
	private final List<String> commonTableNames = new ArrayList<String>();
	//список имен временных таблиц
	private final List<String> tempTables = new ArrayList<String>();


	//Флаг - добавлять во вложенных запросах после
	//ORDER BY ...
	//OFFSET 0 ROWS
	private boolean appendOffsetRows = false;

	//Флаг - параметры вида :name заменяются шаблоном, а их имена собираются в список
	private boolean parseParam = true;

	//Для параметров замена на 'SQL-шаблон' + порядковый номер
	private String paramPattern = "?";

	//Флаг - всегда добавлять RECURSIVE после WITH
	private boolean forceWithRecursive = false;

	//буфер вспомогательных операций
	protected final StringBuilder tmpBuf = new StringBuilder(50);

	/**
	 * Read-only view. tempTables gains an entry each time a temp-table token appears, whether in
	 * CREATE, DROP or a table reference, so names can repeat.
	 */
	public List<String> getTempTables() {
		return Collections.unmodifiableList(tempTables);
	}

	public void setAppendOffsetRows(boolean flagAppendOffsetRows) {
		appendOffsetRows = flagAppendOffsetRows;
	}

	public boolean isAppendOffsetRows() {
		return appendOffsetRows;
	}

	//флаг нужно ли заменить синтаксис SQL на PostgreSQL в SQL-выражении
	private boolean postgreSql = false;

	public boolean isPostgreSql() {
		return postgreSql;
	}

	public void setPostgreSql(boolean flagPostgreSql) {
		postgreSql = flagPostgreSql;
	}

	public boolean isParseParam() {
		return parseParam;
	}

	public void setParseParam(boolean flagParseParam) {
		parseParam = flagParseParam;
	}

	public void setParamPattern(String x) {
		paramPattern = x;
	}

	public void setForceWithRecursive(boolean forceWithRecursive) {
		this.forceWithRecursive = forceWithRecursive;
	}

	/**
	 * Starts with fresh, empty, mutable collections; the results are then read from the public
	 * fields.
	 */
	public Parser() {
		this(new ArrayList<String>(), new HashMap<String, Integer>(),
				new ArrayList<String>(),
				new ArrayList<String>(),
				new ArrayList<String>());
	}

	/**
	 * Stores the given collections by reference, so collected names go straight into the caller's
	 * lists and map. These must therefore be mutable.
	 */
	public Parser(List<String> tables,
			Map<String,Integer> tableActionMask,
			List<String> procedures,
			List<String> params,
			List<String> returnParams) {
		this.tables=tables;
		this.tableActionMask=tableActionMask;
		this.procedures=procedures;
		this.params=params;
		this.returnParams=returnParams;
	}

	/**
	 * Разбор последовательности SQL-выражений.
	 * @param t поток токенов
	 * @param buf буфер, куда будут помещены токены SQL-выражения
	 * @return тип первого SQL-выражения: 1 = select; 2 = insert; 3 = update; 4 = delete;
	 * -1 = временная таблица; -2 = команда T-SQL
	 * @throws SQLException
	 */
	public synchronized
		int parse(Scanner t,StringBuffer buf) throws SQLException {
		// A new buffer is built for each call and released in finally, so a later call never sees
		// leftover tokens.
		this.s = new TokensBuffer(t);
		try {

			// Only the first statement's type is returned. Later statements are still appended to
			// buf, but their types are discarded.
			int sqlaction_id=parseStatement(buf);

			while(this.s.token()!=Tokens.EOF) {
				// A SEMI or COMMA separator is written once, and the run of separators and
				// single-space tokens after it is skipped; "; ;" between two statements therefore
				// becomes one separator in the output.
				if (this.s.token()==Tokens.SEMI ||
					this.s.token()==Tokens.COMMA) {

					buf.append(this.s.token());
					while(this.s.token()==Tokens.SEMI ||
						this.s.token() == Tokens.COMMA ||
						this.s.token().toString().equals(" ")) accept();
				}
				// len records the buffer size before the next statement, so a failure can be
				// judged by whether that statement already wrote output.
				int len=buf.length();
				try {
					if(this.s.token()!=Tokens.EOF) {
						parseStatement(buf);
					}
				} catch (SQLException ex) {
					//Ошибка после того, как часть выражения уже записана
					if( buf.length() > len) {
						// Part of the statement is already in buf and cannot be taken back, so the
						// error is passed to the caller.
						throw ex;
					}
					//Нераспознанный хвост: пишем в лог и возвращаем результат первого выражения
					logger.info("SQL:\r\n" + s.getSourceBuffer());
					logger.error("",ex);
					// Nothing was written, meaning the trailing text is no recognizable statement.
					// It is logged together with the source text and ignored, and the first
					// statement's type is still returned.
					return sqlaction_id;
				}
			}
			return sqlaction_id;

		} finally {
			this.s=null;
		}
	}




	/**
	 * Single entry point for any statement, used at top level and inside IF, WHILE and BEGIN ...
	 * END bodies.
	 */
	private int parseStatement(StringBuffer buf) throws SQLException, ParserException {
		return parseStatementBody(buf);
	}

	/**
	 * Синтаксис DML-запроса:
	 * statement ::= query-expression
	 *             | insert-statement
	 *             | update-statement
	 *             | delete-statement
	 *             | tsql-command
	 *             | temp-table
	 * @param buf
	 * @return
	 * @throws SQLException
	 */
	private int parseStatementBody(StringBuffer buf) throws SQLException, ParserException {

		// The current token alone selects the branch. WITH here always leads into a SELECT, and
		// BREAK is copied as one token. Any other starting token raises ParserException, which
		// parse swallows only after the first statement and only when nothing was written.
		switch (s.token()) {
		case WITH:
			parseCommonTableExpressions(buf);
			buf.append(" ");
			parseSelect(buf);
			return SQLAction.SELECT;
		case SELECT:
			parseSelect(buf);return SQLAction.SELECT;
		case INSERT:
			parseInsert(buf);return SQLAction.INSERT;
		case UPDATE:
			parseUpdate(buf);return SQLAction.UPDATE;
		case DELETE:
			parseDelete(buf);return SQLAction.DELETE;
		case CREATE_TEMP_TABLE:
		case DROP_TEMP_TABLE:
			parseTempTable(buf);return SQLAction.TEMPTABLE;
		case BREAK:
			buf.append(" ").append(accept());return SQLAction.TSQL;
		case DECLARE:
		case OPEN:
		case CLOSE:
		case DEALLOCATE:
		case FETCH:
		case WHILE:
		case EXEC:
		case EXECUTE:
		case SET:
		case IF:
			buf.append(" ");
			parseTSQL(buf);return SQLAction.TSQL;
		default:
			throw new ParserException("Ожидается SQL-выражение");
		}
	}

	/**
	 * Reached only from parseStatementBody, with one of DECLARE, OPEN, CLOSE, DEALLOCATE, FETCH,
	 * WHILE, EXEC, EXECUTE, SET or IF current; each of these has a branch below.
	 */
	private void parseTSQL(StringBuffer buf) throws SQLException {
		if (s.token()==Tokens.DECLARE) {
			parseDeclare(buf);return;
		}

		// OPEN, CLOSE or DEALLOCATE, then an optional GLOBAL, then the cursor name. No leading
		// space is written because the caller already added one.
		if (acceptAny(buf,false,Tokens.OPEN,Tokens.CLOSE,Tokens.DEALLOCATE)) {
			acceptAny(buf, true, Tokens.GLOBAL);
			buf.append(" ").append(accept(Tokens.IDENTIFIER));return;
		}
		if (s.token()==Tokens.FETCH) {
			parseFetch(buf);return;
		}
		if (s.token()==Tokens.WHILE) {
			parseWhile(buf);return;
		}
		if (isNextToken(Tokens.EXEC,Tokens.EXECUTE)) {
			parseExec(buf);return;
		}
		if (s.token()==Tokens.SET) {
			parseSet(buf);return;
		}
		if (s.token()==Tokens.IF) {
			parseIf(buf);return;
		}
	}

	/**
	 * IF condition followed by one statement or a BEGIN ... END block, with an optional ELSE of
	 * the same shape. The condition is parsed in boolean context, so it may hold predicates and
	 * AND/OR.
	 */
	private void parseIf(StringBuffer buf) throws SQLException {
		buf.append(accept(Tokens.IF));
		buf.append(" ");
		parseBooleanExpression(buf);
		parseStatementOrBlock(buf);
		if (s.token()==Tokens.ELSE) {
			buf.append(" ").append(accept()).append(" ");
			parseStatementOrBlock(buf);
		}
	}

	/**
	 * BEGIN starts a block; any other token must begin a single statement that parseStatement
	 * accepts.
	 */
	private void parseStatementOrBlock(StringBuffer buf) throws SQLException, ParserException {
		if (s.token()==Tokens.BEGIN) {
			parseStatementBlock(buf);
		} else {
			parseStatement(buf);
		}
	}

	private void parseSet(StringBuffer buf) throws SQLException {
		buf.append(accept(Tokens.SET));
		buf.append(" ").append(accept(Tokens.IDENTIFIER));
		if (s.token()==Tokens.DOT) {
			buf.append(accept()).append(accept(Tokens.IDENTIFIER));
		}
		buf.append(accept(Tokens.EQ));
		parseExpression(buf);
	}

	private void parseExec(StringBuffer buf) throws SQLException {
		buf.append(accept(Tokens.EXEC,Tokens.EXECUTE));
		String name = accept(Tokens.IDENTIFIER);
		if (s.token()==Tokens.EQ) {
			// exec @retval = procedure param;
			buf.append(" ").append(name).
				append(accept());
			name=accept(Tokens.IDENTIFIER);
		}
		addProcedure(name);
		buf.append(" ").append(name);
		// A ';' right after the procedure name must be followed by an integer procedure number.
		if (acceptAny(buf,false,Tokens.SEMI)) {
			buf.append(accept(Tokens.INTLITERAL));
		}
		buf.append(" ");
		// At least one argument is always attempted, and further arguments follow as long as
		// commas do.
		parseExecParam(buf);
		while(acceptAny(buf,false,Tokens.COMMA)) {
			parseExecParam(buf);
		}
	}

	private void parseExecParam(StringBuffer buf) throws SQLException {
		// named param?
		if (s.token()==Tokens.IDENTIFIER) {
			// Peeks one token ahead and steps back, so the identifier is still current. An
			// identifier followed by '=' is a named argument, @p = value.
			boolean isNamed=s.nextToken()==Tokens.EQ;
			s.back();
			if (isNamed) {
				buf.append(accept());
				buf.append(accept(Tokens.EQ));
				parseExecParamValue(buf);
				return ;
			}
		}

		// Parse errors in a positional value are swallowed. This is how 'EXEC proc' with no
		// arguments gets through: the first attempt fails at end of input without consuming
		// anything, and the argument list ends.
		try {
			parseExecParamValue(buf);
		} catch(SQLException ex) {
			// нераспознанное значение параметра пропускается
		}
	}

	/**
	 * A value is DEFAULT, a variable with an optional OUTPUT, or any value term such as a literal,
	 * a :param or a parenthesized expression.
	 */
	private void parseExecParamValue(StringBuffer buf) throws SQLException {
		if (acceptAny(buf,false,Tokens.DEFAULT)) return ;
		if (acceptAny(buf,false,Tokens.IDENTIFIER)) {
			acceptAny(buf,true, Tokens.OUTPUT);
			return ;
		}
		parseValueTerm(buf);
	}

	/**
	 * WHILE condition followed directly by BREAK or CONTINUE, or by one statement or a BEGIN ...
	 * END block.
	 */
	private void parseWhile(StringBuffer buf) throws SQLException {
		buf.append(accept(Tokens.WHILE));
		buf.append(" ");
		parseBooleanExpression(buf);

		if (!acceptAny(buf,true,Tokens.BREAK,Tokens.CONTINUE)) {
			parseStatementOrBlock(buf);
		}

	}

	/**
	 * BEGIN statement {;} statement ... END, with at least one statement before END. A SEMI token
	 * is appended after each inner statement and extra semicolons in the input are skipped, so
	 * each inner statement gets one separator in the output.
	 */
	private void parseStatementBlock(StringBuffer buf) throws SQLException {
		buf.append(" ").append(accept(Tokens.BEGIN)).
			append(" ");

		parseStatement(buf);
		buf.append(Tokens.SEMI);
		while(true) {
			if (this.s.token() ==Tokens.SEMI) {
				accept();continue;
			}
			if (this.s.token() ==Tokens.END) {
				buf.append(" ").append(accept(Tokens.END));
				return;
			}
			parseStatement(buf);
			buf.append(Tokens.SEMI);
		}
	}

	private void parseFetch(StringBuffer buf) throws SQLException {
		buf.append(accept(Tokens.FETCH));

		boolean f=acceptAny(buf, true,
				Tokens.ABSOLUTE,
				Tokens.RELATIVE);
		if (f) {
			// ABSOLUTE and RELATIVE take the row count as an integer literal or as a variable.
			buf.append(" ").
				append(accept(Tokens.INTLITERAL,
						Tokens.IDENTIFIER));
		} else {
			f=acceptAny(buf, true,
						Tokens.NEXT,
						Tokens.PRIOR,
						Tokens.FIRST,
						Tokens.LAST);
		}
		if (f) {
			buf.append(" ").append(accept(Tokens.FROM));
		}

		acceptAny(buf,true,Tokens.GLOBAL);

		buf.append(" ").append(accept(Tokens.IDENTIFIER));

		if (acceptAny(buf, true, Tokens.INTO)) {
			// After the first INTO variable, each comma is copied and must be followed by another
			// identifier; 'INTO @a, @b' is written as ' INTO @a,@b'.
			buf.append(" ").append(accept(Tokens.IDENTIFIER));
			//list
			while(acceptAny(buf, false,Tokens.COLON,Tokens.COMMA,
					Tokens.IDENTIFIER)) {
				buf.append(accept(Tokens.IDENTIFIER));
			}
		}
	}



	/**
	 * Объявление переменных T-SQL - declare
	 * @param buf
	 * @throws SQLException
	 */
	private void parseDeclare(StringBuffer buf) throws SQLException {
		// The first item may be a table variable, and if it is, the list stops there and any
		// following comma is left for the caller. Otherwise further comma-separated items are
		// parsed with table variables not allowed.
		buf.append(accept(Tokens.DECLARE));
		boolean table=parseDeclareItem(buf,true);
		while (s.token()==Tokens.COMMA) {
			if(table)
				break;
			buf.append(accept());
			parseDeclareItem(buf,false);
		}

	}

	/**
	 *
	 * @param buf
	 * @param allowTable если true, разрешить объявление табличной переменной
	 * @return true, если это табличная переменная
	 * @throws SQLException
	 */
	private boolean parseDeclareItem(StringBuffer buf,boolean allowTable) throws SQLException {
		// The variable or cursor name comes first. INSENSITIVE, SCROLL or CURSOR after it switches
		// to the cursor syntax below; anything else is a scalar or table variable with an optional
		// AS.
		buf.append(" ").append(accept(Tokens.IDENTIFIER));

		if (s.token()==Tokens.INSENSITIVE ||
			s.token()==Tokens.SCROLL ||
			s.token()==Tokens.CURSOR) {
			// объявление курсора разбирается ниже
		} else {
			acceptAny(buf,true,Tokens.AS);

			if (s.token()==Tokens.TABLE && allowTable) {
				// table variable
				buf.append(" ");
				parseTableTypeDefinition(buf);
				return true;
			} else {
				// скалярная переменная
				buf.append(" ");
				parseTypeSpecification(buf);
				// Only scalar variables take an initializer, '= value', parsed as a single value
				// term.
				if (s.token()==Tokens.EQ) {
					buf.append(accept());
					parseValueTerm(buf);
				}
			}
			return false;
		}

		// The ISO form puts INSENSITIVE or SCROLL before CURSOR, and when it is used the T-SQL
		// option groups after CURSOR are not looked for.
		boolean isoSyntax=acceptAny(buf,true, Tokens.INSENSITIVE,
			Tokens.SCROLL);


		// признак расширенного синтаксиса курсора T-SQL
		boolean tsqlSyntax = false;
		buf.append(" ").append(accept(Tokens.CURSOR));

		// Each option group is optional and yields at most one keyword, in this fixed order;
		// tsqlSyntax becomes true if any group matched. 'CURSOR LOCAL FAST_FORWARD FOR ...' sets
		// it, while 'CURSOR FOR ...' leaves it false.
		if (!isoSyntax) {
			tsqlSyntax|=acceptAny(buf,true, Tokens.LOCAL,Tokens.GLOBAL);
			tsqlSyntax|=acceptAny(buf,true, Tokens.FORWARD_ONLY,Tokens.SCROLL);
			tsqlSyntax|=acceptAny(buf,true, Tokens.STATIC,Tokens.KEYSET,
				Tokens.DYNAMIC, Tokens.FAST_FORWARD);
			tsqlSyntax|=acceptAny(buf,true, Tokens.READ_ONLY, Tokens.SCROLL_LOCKS,
				Tokens.OPTIMISTIC);
			tsqlSyntax|=acceptAny(buf,true, Tokens.TYPE_WARNING);
		}
		buf.append(" ").append(accept(Tokens.FOR)).
			append(" ");

		// A query starting with WITH goes through parseSelect, as at statement level. Any other
		// query is parsed as a plain query expression, so a trailing FOR is left to the cursor
		// rules below.
		if (this.s.token()==Tokens.WITH) {
			parseCommonTableExpressions(buf);
			buf.append(" ");
			parseSelect(buf);
		} else {
			parseQueryExpression(buf);
		}

		if (acceptAny(buf,true,Tokens.FOR)) {
			// FOR READ ONLY is accepted only with ISO or bare syntax. With T-SQL options, FOR must
			// be followed by UPDATE [OF col, ...].
			if (!tsqlSyntax && acceptAny(buf,true,Tokens.READ)) {
				buf.append(" ").append(accept(Tokens.ONLY));
			} else {
				buf.append(" ").append(accept(Tokens.UPDATE));
				if (acceptAny(buf,true,Tokens.OF)) {
					buf.append(" ").append(accept(Tokens.IDENTIFIER));
					while(acceptAny(buf, false, Tokens.COMMA)) {
						buf.append(accept(Tokens.IDENTIFIER));
					}
				}
			}
		}

		// A cursor is never a table variable, so the DECLARE list may continue after it.
		return false;

	}

	/**
	 *
	 * @param buf
	 * @throws SQLException
	 */
	private void parseTableTypeDefinition(StringBuffer buf) throws SQLException {

		// TABLE ( item {, item} ) needs at least one column definition or table constraint. No
		// spaces are written around the parentheses and commas.
		buf.append(accept(Tokens.TABLE)).
			append(accept(Tokens.LPAREN));

		parseColumnDefinitionOrTableConstraint(buf);
		while(acceptAny(buf,false, Tokens.COMMA)) {
			parseColumnDefinitionOrTableConstraint(buf);
		}
		buf.append(accept(Tokens.RPAREN));

	}

	private void parseColumnDefinitionOrTableConstraint(StringBuffer buf) throws SQLException {
		// A table-level PRIMARY KEY (cols) or UNIQUE (cols). isNextToken checks for either keyword
		// without consuming it.
		if (isNextToken(Tokens.PRIMARY,Tokens.UNIQUE)) {
			if (acceptAny(buf, false, Tokens.PRIMARY)) {
				buf.append(" ").append(accept(Tokens.KEY));
			} else {
				buf.append(accept(Tokens.UNIQUE));
			}
			buf.append(accept(Tokens.LPAREN));
			buf.append(accept(Tokens.IDENTIFIER));
			while (acceptAny(buf, false, Tokens.COMMA)) {
				buf.append(accept(Tokens.IDENTIFIER));
			}
			buf.append(accept(Tokens.RPAREN));
		} else {
			// CHECK (condition) as a table constraint; the condition is parsed in boolean context.
			if (acceptAny(buf, false, Tokens.CHECK)) {
				buf.append(accept(Tokens.LPAREN));
				parseBooleanExpression(buf);
				buf.append(accept(Tokens.RPAREN));
			} else {
				// Otherwise an identifier starts a column definition: name, type, optional
				// COLLATE, then either DEFAULT expression or IDENTITY [(seed, increment)], an
				// optional ROWGUIDCOL, and column constraints until a comma or ')' ends the
				// column.
				if (acceptAny(buf, false, Tokens.IDENTIFIER)) {
					buf.append(" ");
					parseTypeSpecification(buf);
					if (acceptAny(buf,true,Tokens.COLLATE)) {
						buf.append(" ");
						parseCollationDefinition(buf);
					}
					if (acceptAny(buf, true, Tokens.DEFAULT)) {
						buf.append(" ");
						parseExpression(buf);
					} else if (acceptAny (buf, true,Tokens.IDENTITY)) {
						if (acceptAny(buf,false,Tokens.LPAREN)) {
							buf.append(accept(Tokens.INTLITERAL));
							buf.append(accept(Tokens.COMMA));
							buf.append(accept(Tokens.INTLITERAL));
							buf.append(accept(Tokens.RPAREN));
						}
					}
					acceptAny(buf,true,Tokens.ROWGUIDCOL);
					// <column_constraint>...
					while(!isNextToken(Tokens.COMMA,Tokens.RPAREN)) {
						// This loop ends only at ',' or ')', so any unrecognized word at this
						// point reaches parseColumnConstraint and raises its error.
						buf.append(" "); parseColumnConstraint(buf);
					}
				} else {
					throw new SQLException("Ожидается <column_definition> или <table_constraint>");
				}
			}
		}
	}

	/**
	 * Reads exactly one column constraint per call: NULL, UNIQUE, NOT NULL, PRIMARY KEY or CHECK
	 * (condition). Anything else is an error.
	 */
	private void parseColumnConstraint(StringBuffer buf) throws SQLException {
		if (acceptAny(buf,false,Tokens.NULL,Tokens.UNIQUE)) {
			return;
		}
		if (acceptAny(buf,false,Tokens.NOT)) {
			buf.append(" ").append(accept(Tokens.NULL));
			return ;
		}
		if (acceptAny(buf,false,Tokens.PRIMARY)) {
			buf.append(" ").append(accept(Tokens.KEY));
			return ;
		}
		if (acceptAny(buf,false,Tokens.CHECK)) {
			buf.append(accept(Tokens.LPAREN));
			parseBooleanExpression(buf);
			buf.append(accept(Tokens.RPAREN));
			return ;
		}

		throw new SQLException("Ожидается <column_constraint>");
	}

	/**
	 * {CREATE/DROP} #TEMPTABLE
	 * @param buf
	 * @throws SQLException
	 */
	private void parseTempTable(StringBuffer buf) throws SQLException {
		// token is saved before accept moves past it, so the branch below knows whether the
		// command was CREATE or DROP.
		Tokens token = this.s.token();
		String tableName = "";
		String metaData = "";
		accept(Tokens.CREATE_TEMP_TABLE, Tokens.DROP_TEMP_TABLE);
		//CREATE
		if (token == Tokens.CREATE_TEMP_TABLE) {
			// Both CREATE and DROP record the name in tempTables, even when it is already listed.
			tableName = accept(Tokens.TEMPTABLE);
			tempTables.add(tableName);
			//описание столбцов
			metaData = accept(Tokens.STRINGLITERAL);
			//убираем обрамляющие кавычки
			metaData = metaData.substring(1, metaData.length() - 1);
			//убираем удвоенные апострофы
			metaData = metaData.replaceAll("''", "\'");
			// The column list arrives as a string literal. Its outer quotes are cut off and
			// doubled apostrophes are collapsed, so '(id int, s varchar(5) default ''x'')' becomes
			// (id int, s varchar(5) default 'x'). The TRY/CATCH written here creates the table,
			// and if creation fails it empties the existing table instead.
			buf.append(" BEGIN TRY \r\n")
			.append(" CREATE TABLE ").append(tableName).append(" \r\n")
			.append(metaData).append(" \r\n")
			.append(" END TRY \r\n")
			.append(" BEGIN CATCH \r\n")
			.append(" DELETE FROM ").append(tableName).append(" \r\n")
			.append(" END CATCH \r\n");
			// A temp-table command must be the end of the input; anything after it raises
			// ParserException.
			checkEof();
		//DROP
		} else if (token == Tokens.DROP_TEMP_TABLE) {
			tableName = accept(Tokens.TEMPTABLE);
			tempTables.add(tableName);
			// DROP is wrapped so that a failed drop leaves the batch through RETURN instead of
			// raising an error.
			buf.append(" BEGIN TRY \r\n")
			.append(" drop table ").append(tableName).append(" \r\n")
			.append(" END TRY \r\n")
			.append(" BEGIN CATCH \r\n")
			.append(" RETURN \r\n")
			.append(" END CATCH \r\n");
			checkEof();
		}
	}

	/**
	 * Синтаксис <common-table-expressions>:<br>
	 * WITH [RECURSIVE] <identifier[(column-name-list)]> AS (<query-expression>) [,...]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseCommonTableExpressions(StringBuffer buf) throws SQLException {
		// When forceWithRecursive is set and the input has no RECURSIVE, the keyword's text is
		// inserted, so 'WITH x AS (...)' is written as 'WITH RECURSIVE x AS (...)'.
		buf.append(accept(Tokens.WITH)).append(" ");

		if (this.s.token() ==Tokens.RECURSIVE) {
			buf.append(accept()).append(" ");
		} else if (forceWithRecursive) {
			buf.append(Tokens.RECURSIVE.sval()).append(" ");
		}

		parseCommonTableExpression(buf);
		while(this.s.token()==Tokens.COMMA) {
			buf.append(accept());
			parseCommonTableExpression(buf);
		}
	}


	private void parseCommonTableExpression
		(StringBuffer buf) throws SQLException {
		String name = accept(Tokens.IDENTIFIER);
		// The name is stored upper-cased, so later FROM references to it in any letter case are
		// not counted as database tables.
		commonTableNames.add(name.toUpperCase());
		buf.append(name);
		if (this.s.token() ==Tokens.LPAREN) {
			buf.append(accept());
			parseColumnList(buf);
			buf.append(accept(Tokens.RPAREN));
		}
		buf.append(" ").append(accept(Tokens.AS)).
			append(" ");
		// The CTE body must be in parentheses. It is parsed as a full query expression at the same
		// depth as a top-level query, so UNION and ORDER BY are allowed inside it.
		buf.append(accept(Tokens.LPAREN));
		parseQueryExpression(buf);
		buf.append(accept(Tokens.RPAREN));
	}

	/**
	 * Null-safe, case-insensitive check against the CTE names collected so far.
	 */
	private boolean isCommonTable(String tableName) {
		return tableName!=null && commonTableNames.contains(tableName.toUpperCase());
	}

	/**
	 * Синтаксис оператора DELETE FROM:<br>
	 * delete-statement ::= DELETE FROM table-ref [WHERE boolean-expression]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseDelete(StringBuffer buf) throws SQLException {
		// DELETE FROM table-ref [WHERE ...]; the table is recorded with the DELETE access bit.
		buf.append(accept(Tokens.DELETE)).
			append(" ").append(accept(Tokens.FROM)).
			append(" ");
		parseTableRef(buf, SQLAction.DELETE_MASK_BIT);
		if (this.s.token() ==Tokens.WHERE) {
			buf.append(" "); parseWhereClause(buf);
		}

		// After the statement, only end of input, ';', ',', END or ELSE may follow. This lets the
		// statement sit at top level, inside a block, or before an ELSE.
		if (this.s.token() !=Tokens.EOF && this.s.token() !=Tokens.SEMI && this.s.token() !=Tokens.COMMA
				&& this.s.token() !=Tokens.END && this.s.token() !=Tokens.ELSE) {
			throw new ParserException("SQL-выражение завершается некорректно");
		}
	}

	/**
	 * Синтаксис ссылки на таблицу:<br>
	 * table-ref ::= [prefix.]table-name-or-view-name [alias]
	 * @param buf
	 * @param maskBit какие операции с таблицей:<br>
	 * SELECT = 1;<br>
	 * INSERT = 2;<br>
	 * UPDATE = 4;<br>
	 * DELETE = 8;
	 * @throws SQLException
	 */
	private void parseTableRef(StringBuffer buf, int maskBit) throws SQLException {

		// A temp-table token is copied and recorded in tempTables only; it never reaches tables or
		// replaceTableName.
		if (this.s.token() ==Tokens.TEMPTABLE) {
			String tableName = accept();
			tempTables.add(tableName);
			buf.append(tableName);
		} else {
			String tableName= accept(Tokens.IDENTIFIER);
			// With a prefix, 'prefix.' is written as it stands, and only the last identifier is
			// recorded and passed through replaceTableName; 'dbo.Orders' records ORDERS. Only one
			// dot is handled.
			if (this.s.token() ==Tokens.DOT) {
				buf.append(tableName);
				buf.append(accept());
				tableName=accept(Tokens.IDENTIFIER);
			}
			addTable(tableName,maskBit);
			buf.append(replaceTableName(tableName));
		}

		// Any identifier after the name, including keywords that isIdentifier accepts, is taken as
		// an alias.
		if (isIdentifier(this.s.token())) { //алиас
			buf.append(" ").append(accept());
		}
	}

	/**
	 * Синтаксис оператора update:<br>
	 * update-statement ::= UPDATE table-ref SET set-list [WHERE boolean-expression]
	 *                      [RETURNING value-expression [, ...] INTO param [, ...]]
	 *                    | UPDATE STATISTICS table-name index-name
	 * где
	 * param ::= :name
	 * @param buf
	 * @throws SQLException
	 */
	private void parseUpdate(StringBuffer buf) throws SQLException {

		// UPDATE STATISTICS table index is copied and the method returns early, without recording
		// the table.
		buf.append(accept(Tokens.UPDATE)).
			append(" ");

		if (this.s.token() ==Tokens.STATISTICS) {
			buf.append(accept()).append(" ")
				.append(accept(Tokens.IDENTIFIER)).append(" ")
				.append(accept(Tokens.IDENTIFIER));
			return;
		}

		parseTableRef(buf,SQLAction.UPDATE_MASK_BIT);
		buf.append(" ").append(accept(Tokens.SET)).
			append(" ");
		parseSetList(buf);
		if (this.s.token()==Tokens.WHERE) {
			buf.append(" ");
			parseWhereClause(buf);
		}

		// RETURNING expressions and INTO parameters must pair up: count rises once per expression
		// and falls once per parameter. 'RETURNING a, b INTO :x' leaves count at 1 and throws.
		// These parameters go to returnParams, not params.
		if (this.s.token()==Tokens.RETURNING) {
			buf.append(" ").append(accept()).
				append(" ");

			int count = 0;
			//значения
			while(true) {
				parseValueExpression(buf);
				count++;
				if (this.s.token()!=Tokens.COMMA) break; else buf.append(accept());
			}
			buf.append(" ").append(accept(Tokens.INTO)).append(" ");
			//список параметров
			while(true) {
				parseParam(buf, returnParams);
				count--;
				if (this.s.token()!=Tokens.COMMA) break; else buf.append(accept());
			}

			if (count != 0) {
				throw new SQLException("Неверное количество параметров");
			}
		}
	}

	private void parseSetList(StringBuffer buf) throws SQLException {
		parseSetSpecification(buf);
		while (this.s.token() ==Tokens.COMMA) {
			buf.append(accept());
			parseSetSpecification(buf);
		}
	}

	/**
	 * A possibly qualified column, '=', then a value expression. Because the right side is in
	 * value context, an '=' inside it is not read as a predicate.
	 */
	private void parseSetSpecification(StringBuffer buf) throws SQLException {
		parseColumnName(buf);
		buf.append(accept(Tokens.EQ));
		parseValueExpression(buf);

	}

	/**
	 * Синтаксис оператора INSERT INTO:<br>
	 * insert-statement ::= INSERT INTO table-ref [(column-list)] VALUES (value-list) [,...n]
	 *                    | INSERT INTO table-ref [(column-list)] query-expression
	 * @param buf
	 * @throws SQLException
	 */
	private void parseInsert(StringBuffer buf) throws SQLException {
		// The table is recorded with the INSERT access bit. The source is a query only when the
		// next token is SELECT; any other token must be VALUES followed by one or more
		// parenthesized rows.
		buf.append(accept(Tokens.INSERT)).
			append(" ").append(accept(Tokens.INTO)).
			append(" ");
		parseTableRef(buf,SQLAction.INSERT_MASK_BIT);

		if (this.s.token() ==Tokens.LPAREN) {
			buf.append(accept());
			parseColumnList(buf);
			buf.append(accept(Tokens.RPAREN));
		}
		buf.append(" ");

		if (this.s.token() ==Tokens.SELECT) {
			parseQueryExpression(buf);
		} else {
			buf.append(accept(Tokens.VALUES)).
				append(" ");

			parseInsertRow(buf);
			while (this.s.token() ==Tokens.COMMA) {
				buf.append(accept()); parseInsertRow(buf);
			}
		}
	}

	/**
	 * A row may be empty, '()', or a comma-separated list of value expressions.
	 */
	private void parseInsertRow(StringBuffer buf) throws SQLException {

		buf.append(accept(Tokens.LPAREN));
		if (this.s.token() !=Tokens.RPAREN) {
			parseValueExpression(buf);
			while(this.s.token() ==Tokens.COMMA) {
				buf.append(accept());
				parseValueExpression(buf);
			}
		}
		buf.append(accept(Tokens.RPAREN));
	}

	/**
	 * An empty list is allowed: when ')' is current, nothing is written and the caller consumes
	 * the parenthesis.
	 */
	private void parseColumnList(StringBuffer buf) throws SQLException {
		if (this.s.token() ==Tokens.RPAREN) return ;
		parseColumnName(buf);
		while (this.s.token() ==Tokens.COMMA) {
			buf.append(accept());
			parseColumnName(buf);
		}
	}

	/**
	 * Синтаксис имени столбца:<br>
	 * column-name ::= [table-name.]identifier<br>
	 * Пример:<br>
	 * tt.ID
	 * @param buf
	 * @throws SQLException
	 */
	private void parseColumnName(StringBuffer buf) throws SQLException {
		buf.append(accept(Tokens.IDENTIFIER));
		if (this.s.token() ==Tokens.DOT) {
			buf.append(accept()); buf.append(accept(Tokens.IDENTIFIER));
		}
	}

	/**
	 * A query expression followed by the optional FOR UPDATE/BROWSE and OPTION(...) suffixes, in
	 * that order. FOR XML is handled earlier, inside parseQueryExpression.
	 */
	private void parseSelect(StringBuffer buf) throws SQLException {
		parseQueryExpression(buf);
		if (this.s.token() ==Tokens.FOR) {
			parseForClause(buf);
		}
		if (this.s.token() ==Tokens.OPTION) {
			parseOption(buf);
		}
	}

	/**
	 * Проверка, что SQL-выражение заканчивается корректно
	 * @throws SQLException
	 */
	private void checkEof() throws SQLException {
		// Used by temp-table commands, which must be the end of the input.
		if (this.s.token() !=Tokens.EOF) {
			throw new ParserException("SQL-выражение завершается некорректно");
		}
	}

	/**
	 * Синтаксис <for-clause>:<br>
	 * FOR {UPDATE [NOWAIT | WITH LOCK] | BROWSE}
	 * @param buf
	 * @throws SQLException
	 */
	private void parseForClause(StringBuffer buf) throws SQLException {

		// t keeps the keyword before accept consumes it, so NOWAIT and WITH LOCK are looked for
		// only after UPDATE, never after BROWSE.
		buf.append(" ").append(accept(Tokens.FOR));
		Tokens t = this.s.token();

		buf.append(" ").append(accept(Tokens.UPDATE, Tokens.BROWSE));
		if (t==Tokens.UPDATE) {
			if (this.s.token() ==Tokens.NOWAIT) {
				buf.append(" ").append(accept());
			} else if (this.s.token() ==Tokens.WITH) {
				buf.append(" ").append(accept()).append(" ").append(accept(Tokens.LOCK));
			}
		}

	}

	/**
	 * The OPTION token is copied without a check. The parenthesized list holds one or more
	 * comma-separated entries, each RECOMPILE or LOOP JOIN.
	 */
	private void parseOption(StringBuffer buf) throws SQLException, ParserException {
		buf.append(" ").append(accept());
		buf.append(accept(Tokens.LPAREN));
		while(true) {
			switch(this.s.token()) {
			case RECOMPILE:
				buf.append(accept());
				break;
			case LOOP:
				buf.append(accept()).append(" ").append(accept(Tokens.JOIN));
				break;
			default:
				throw new ParserException("Ожидается RECOMPILE или LOOP JOIN");
			}
			if (this.s.token() !=Tokens.COMMA) break;
			buf.append(accept());
		}
		buf.append(accept(Tokens.RPAREN));
	}

	/**
	 * Holds the saved outer contexts. parseQueryExpression and OVER clauses push the current
	 * context and restore it in a finally block, so an error inside a subquery still leaves the
	 * outer context in place.
	 */
	private Stack<QueryContext> queryContextStack = new Stack<QueryContext>();
	/**
	 * Root context, at level 0. The outermost query expression runs at level 1, and each nested
	 * one runs one level deeper.
	 */
	private QueryContext queryContext = new QueryContext(0);

    /**
     * State for one query expression: its depth, whether TOP appeared, and, for PostgreSQL, the
     * TOP value's text to emit later as LIMIT.
     */
    private class QueryContext {
        private final int level;

        private boolean topExist = false;
        private void setTopExist(boolean topExist) {
            this.topExist = topExist;
        }
        private boolean isTopExist() {
        	return this.topExist;
        }

		private String top = "";
		public String getTop() {
			return top;
		}
		public void setTop(String top) {
			this.top = top;
		}

		private QueryContext(int level) {
            this.level = level;
        }

        /**
         * Only the level is taken from the parent, so a subquery starts with no TOP of its own.
         */
        private QueryContext(QueryContext parentContext) {
            this.level = parentContext.level + 1;
        }

    }

	/**
	 * Синтаксис <query-expression>:<br>
	 * <query-term> {UNION [ALL] <query-term>} [ORDER BY ...] [FOR XML ...]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseQueryExpression(StringBuffer buf) throws SQLException {
		// A fresh child context is made current before parsing, so a TOP in this query does not
		// carry over to the enclosing one.
		queryContextStack.push(queryContext);
		queryContext = new QueryContext(queryContext);

        try {
            parseQueryTerm(buf);
            while (this.s.token() ==Tokens.UNION) {
                buf.append(" ").append(accept());
                if (this.s.token() ==Tokens.ALL) {
                    buf.append(" ").append(accept());
                }
                buf.append(" ");
                parseQueryTerm(buf);
            }

            if (this.s.token() ==Tokens.ORDER) {
                buf.append(" ");
                // level > 1 means this query expression is nested in another one, which is what
                // allows parseOrderByClause to append OFFSET 0 ROWS.
                parseOrderByClause(buf, queryContext.level > 1);

                if (postgreSql) {
	                //При синтаксисе FOR..XML для PostgreSQL
	                //инструкция ORDER BY удаляется
	                if (this.s.token() == Tokens.FOR && this.s.lookAhead() == Tokens.XML) {
	                    // For PostgreSQL, an ORDER BY followed directly by FOR XML is removed: buf
	                    // is cut from one character before the last upper-cased occurrence of the
	                    // ORDER token's text to the end.
	                    buf.delete(buf.toString().toUpperCase().lastIndexOf(Tokens.ORDER.toString()) - 1, buf.length());
	                }
                }
            } else if (queryContext.isTopExist() && postgreSql) {
            	// With no ORDER BY, a PostgreSQL TOP becomes a trailing LIMIT here; 'SELECT TOP 5
            	// a FROM t' ends up as 'SELECT a FROM t LIMIT 5'.
            	buf.append(" ").append(Tokens.LIMIT).append(" ").append(queryContext.getTop());
            }

            //Поддержка синтаксиса Ms SQL FOR XML AUTO | RAW | EXPLICIT | PATH
            if (this.s.token() == Tokens.FOR && this.s.lookAhead() == Tokens.XML) {
                buf.append(" ");
                parseForXML(buf);

                //для PostgreSQL эта директива удаляется
                if (postgreSql) {
                    // For PostgreSQL, the FOR XML text just written is cut off the same way, by
                    // searching back for the FOR token's text.
                    buf.delete(buf.toString().toUpperCase().lastIndexOf(Tokens.FOR.toString()) - 1, buf.length());
                }
            }
        } finally {
        	// The outer context is restored even if parsing threw.
        	queryContext = queryContextStack.pop();
        }
	}

    /**
	 *   FOR XML {
            { RAW [ ( ’ElementName’ ) ] | AUTO | EXPLICIT | PATH [ ( ’ElementName’ ) ] }
              [
                 , [ BINARY BASE64 ]
                 , [ TYPE ]
                 , [ ROOT [ ( ’RootName’ ) ] ]
                 , [ XMLDATA ]
                 , [ XMLSCHEMA [ ( ’TargetNameSpaceURI’ ) ] ]
                 , [ ELEMENTS [ XSINIL | ABSENT ] ]
              ]
      }
	 */
	private void parseForXML(StringBuffer buf) throws SQLException {
		// FOR XML and a mode. RAW and PATH may carry a ('name') literal, and comma-separated
		// directives follow.
		buf.append(accept(Tokens.FOR))
				.append(" ")
				.append(accept(Tokens.XML));

		Tokens t = this.s.token();
		buf.append(" ").append(accept(Tokens.RAW, Tokens.AUTO, Tokens.EXPLICIT, Tokens.PATH));
		switch (t) {
			case RAW:
			case PATH: {
				tryParseStringLiteralInParen(buf);
				break;
			}
			default:
				break;
		}

		parseForXMLDirectives(buf);
	}

	/**
	 * Reads an optional ('literal') and returns whether it was there. Once '(' is present, exactly
	 * one string literal and ')' must follow.
	 */
	private boolean tryParseStringLiteralInParen(StringBuffer buf) throws SQLException {
		if (this.s.token() == Tokens.LPAREN) { //is ElementName example: RAW('ElementName')
			buf.append(accept())
					.append(accept(Tokens.STRINGLITERAL))
					.append(accept(Tokens.RPAREN));
			return true;
		}

		return false;
	}

	/**
	 * BINARY must be followed by BASE64, ROOT and XMLSCHEMA take an optional ('name'), and
	 * ELEMENTS takes an optional XSINIL or ABSENT; TYPE and XMLDATA stand alone.
	 */
	private void parseForXMLDirectives(StringBuffer buf) throws SQLException {
		while(this.s.token()== Tokens.COMMA) {
			buf.append(accept());

			Tokens t = this.s.token();
			buf.append(" ").append(accept(Tokens.BINARY,
					Tokens.TYPE,
					Tokens.ROOT,
					Tokens.XMLDATA,
					Tokens.XMLSCHEMA,
					Tokens.ELEMENTS));

			switch (t) {
				case BINARY: {
					buf.append(" ").append(accept(Tokens.BASE64));
					break;
				}
				case ROOT:
				case XMLSCHEMA: {
					tryParseStringLiteralInParen(buf);
					break;
				}
				case ELEMENTS: {
					if (this.s.token() == Tokens.XSINIL || this.s.token() == Tokens.ABSENT) {
						buf.append(" ").append(accept());
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Синтаксис <query-term>:<br>
	 * <query-specification> | ( <query-expression> )
	 * @param buf
	 * @throws SQLException
	 */
	private void parseQueryTerm(StringBuffer buf) throws SQLException {
		// A parenthesized term is a full query expression one level deeper; anything else must be
		// a SELECT specification.
		if (this.s.token() ==Tokens.LPAREN) {
			buf.append(accept());
			parseQueryExpression(buf);
			buf.append(accept(Tokens.RPAREN));
		} else {
			parseQuerySpecification(buf);
		}
	}

	private static final Pattern oracleHintRe = Pattern.compile(
		"(?ims)^(?:\\/\\*|--)\\+.+");

	/**
	 * Синтаксис <query-specification><br>
	 * SELECT [hint] [FIRST n | TOP n [PERCENT] [WITH TIES]] [ALL | DISTINCT] <select-list> <table-expression><br>
	 * Oracle hint: / *+ hint... * /
	 * @param buf
	 * @throws SQLException
	 */
	private void parseQuerySpecification(StringBuffer buf) throws SQLException {

		//hint - oracle
		this.s.setReturnCommentsFlag(true);
		// Comment tokens are returned only until the finally block. The flag must be on before
		// accept moves past SELECT, because that advance reads the token that may be a comment.
		// Hint comments are copied; other comments are dropped.
		try {
			buf.append(accept(Tokens.SELECT));
			while(this.s.token() ==Tokens.COMMENT) {
				String x = accept();
				if (oracleHintRe.matcher(x).matches()) {
					buf.append(" ").append(x);
				}
			}
		} finally {
			this.s.setReturnCommentsFlag(false);
		}

		// FIRST n takes only an integer literal. TOP takes a value factor, so 'TOP 10', 'TOP (@n)'
		// and 'TOP :n' are all accepted.
		if (this.s.token() ==Tokens.FIRST) {
			buf.append(" ").append(accept()).
				append(" ").append(accept(Tokens.INTLITERAL));
		} else if (this.s.token() ==Tokens.TOP) {
			if (!postgreSql) {
				buf.append(" ").append(accept()).
					append(" ");
				parseValueFactor(buf);
			} else {
				// для PostgreSQL TOP заменяется на LIMIT
				this.s.nextToken();
				StringBuffer topValue = new StringBuffer();
				parseValueFactor(topValue);
				queryContext.setTop(topValue.toString());
			}
			// PERCENT and WITH TIES are copied for other dialects and dropped for PostgreSQL.
			if (this.s.token() ==Tokens.PERCENT) {
				if (!postgreSql) {
					buf.append(" ").append(accept());
				} else {
					this.s.nextToken();
				}
			}
			if (this.s.token() ==Tokens.WITH) {
				if (!postgreSql) {
					buf.append(" ").append(accept()).
						append(" ").append(accept(Tokens.TIES));
				} else {
					this.s.nextToken();
					accept(Tokens.TIES);
				}
			}
			// Marking the context makes ORDER BY, or the end of the query expression, emit LIMIT,
			// and it stops OFFSET 0 ROWS from being added.
			queryContext.setTopExist(true);
		}
		if (this.s.token() ==Tokens.ALL || this.s.token() ==Tokens.DISTINCT) {
			buf.append(" ").append(accept());
		}
		buf.append(" ");
		// The select list is followed by a mandatory FROM clause; a query specification without
		// FROM fails in parseFromClause.
		parseSelectList(buf);
		buf.append(" ");
		parseTableExpression(buf);
	}

	/**
	 * Синтаксис <table-expression>:<br>
	 * FROM <from-clause> [WHERE <boolean-expression>]
	 *          [ GROUP BY <group-by-list> ]
	 *          [ HAVING <boolean-expression>]
	 *          [ CONNECT BY ... ] [ START WITH ... ]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseTableExpression(StringBuffer buf) throws SQLException {

		parseFromClause(buf);
		if (this.s.token() ==Tokens.WHERE) {
			buf.append(" ");
			parseWhereClause(buf);
		}
		// предложения могут идти в любом порядке, каждое не более одного раза
		boolean groupby=false,connectby=false,startwith=false,having=false;
		// GROUP BY, HAVING, CONNECT BY and START WITH may come in any order, each at most once. A
		// second occurrence of one ends the loop and is left for the caller.
		while(true) {
			if (this.s.token() ==Tokens.GROUP && !groupby) {
				buf.append(" ");
				parseGroupByClause(buf);
				groupby=true;continue;
			}
			if (this.s.token() ==Tokens.HAVING && !having) {
				buf.append(" ");
				parseHavingClause(buf);
				having=true;continue;
			}
			if (this.s.token() ==Tokens.CONNECT && !connectby) {
				buf.append(" ");
				parseConnectByClause(buf);
				connectby=true;continue;
			}
			if (this.s.token() ==Tokens.START && !startwith) {
				buf.append(" ");
				parseStartWithClause(buf);
				startwith=true; continue;
			}
			break;
		}
	}

	/**
	 * Синтаксис <start-with-clause>
	 * START WITH <boolean-expression>
	 * @param buf
	 * @throws SQLException
	 */
	private void parseStartWithClause(StringBuffer buf) throws SQLException {
		// START WITH followed by a boolean condition.
		buf.append(accept(Tokens.START)).append(" ");
		buf.append(accept(Tokens.WITH)).append(" ");
		parseBooleanExpression(buf);
	}

	/**
	 * Синтаксис <connect-by-clause>
	 * CONNECT BY [NOCYCLE] PRIOR <boolean-expression>
	 * @param buf
	 * @throws SQLException
	 */
	private void parseConnectByClause(StringBuffer buf) throws SQLException {
		// PRIOR must come right after BY or NOCYCLE: 'CONNECT BY PRIOR id = parent' passes, while
		// 'CONNECT BY id = PRIOR parent' is rejected.
		buf.append(accept(Tokens.CONNECT)).append(" ");
		buf.append(accept(Tokens.BY)).append(" ");
		if (this.s.token() ==Tokens.NOCYCLE) {buf.append(accept()).append(" ");}
		buf.append(accept(Tokens.PRIOR)).append(" ");
		parseBooleanExpression(buf);

	}

	/**
	 * Delegates to parseQueryExpression, so every subquery gets its own query context.
	 */
	private void parseSubquery(StringBuffer buf) throws SQLException {
		parseQueryExpression(buf);
	}

	/**
	 * Синтаксис <from-clause>:<br>
	 * FROM <table-ref> [, <table-ref>]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseFromClause(StringBuffer buf) throws SQLException {
		// Comma-separated table references, each of which may carry its own joins.
		buf.append(accept(Tokens.FROM));
		buf.append(" ");
		parseTableReference(buf);
		while (this.s.token() ==Tokens.COMMA) {
			buf.append(accept());
			parseTableReference(buf);
		}
	}

	/**
	 * Синтаксис <table-reference>:<br>
	 * table-ref ::= table-name-or-view-name [alias]<br>
	 * | ( <query-expression > ) [alias]<br>
	 * | function-name ( <parameter-list> ) [alias]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseTableReference(StringBuffer buf) throws SQLException {

		// A derived table in parentheses gets its own query context. TABLE(...) wraps another
		// table reference. Temp tables are recorded only in tempTables.
		if (this.s.token() ==Tokens.LPAREN) {
			buf.append(accept()); parseQueryExpression(buf);buf.append(accept(Tokens.RPAREN));
		} else if (this.s.token() ==Tokens.TABLE) {
			buf.append(accept()).append(accept(Tokens.LPAREN));
			parseTableReference(buf);
			buf.append(accept(Tokens.RPAREN));
		} else if (this.s.token() ==Tokens.TEMPTABLE) {
			String tableName = accept();
			tempTables.add(tableName);
			buf.append(tableName);
		} else {
            // Unlike parseTableRef, a prefixed name is kept whole: 'dbo.T' is passed to
            // replaceTableName and recorded as DBO.T.
            String objName = accept(Tokens.IDENTIFIER);

            if (this.s.token() == Tokens.DOT) {
                objName = objName + accept() + accept(Tokens.IDENTIFIER);
            }

            // A '(' after the name makes it a table-valued function call, recorded in procedures.
            // Otherwise it is a table, recorded with the SELECT bit.
            if (this.s.token() == Tokens.LPAREN) {
                buf.append(replaceProcName(objName));buf.append(accept());
                addProcedure(objName);
                parseParameterList(buf);
                buf.append(accept(Tokens.RPAREN));
            } else {
                buf.append(replaceTableName(objName));
                addTable(objName,SQLAction.SELECT_MASK_BIT);
			}
		}

		if (isIdentifier(this.s.token())) {
			buf.append(" ").append(accept());
		}

		// Hints come after the alias, as in 't x WITH (NOLOCK)'.
		if (this.s.token() ==Tokens.WITH) {
			buf.append(" ");
			parseTableHints(buf);
		}

		// Joins are consumed in a loop. Each joined reference is itself parsed by this method, so
		// its own joins nest inside before the ON condition is read.
		while(this.s.token() ==Tokens.LEFT ||
				this.s.token() ==Tokens.RIGHT ||
				this.s.token() ==Tokens.FULL ||
				this.s.token() ==Tokens.INNER ||
				this.s.token() ==Tokens.JOIN ||
				this.s.token() ==Tokens.CROSS ||
				this.s.token() ==Tokens.OUTER) {
			buf.append(" "); parseJoinClause(buf);
		}
	}

	/*
	[ WITH ( <table_hint> [ ,...n ] ) ]
	*/
	private void parseTableHints(StringBuffer buf) throws SQLException {
		// WITH ( hint {, hint} ): at least one hint is needed.
		buf.append(accept(Tokens.WITH));
		buf.append(accept(Tokens.LPAREN));
		parseTableHint(buf);
		while (this.s.token() == Tokens.COMMA) {
			buf.append(accept());parseTableHint(buf);
		}
		buf.append(accept(Tokens.RPAREN));
	}

	/*
	<table_hint> ::=
	    [ NOEXPAND ] INDEX ( index_val [ ,...n ] )
	    | INDEX = ( index_literal )
	    | FORCESEEK [( index_val ( index_column_name [ ,... ] ) ) ]
	    | FORCESCAN
	    | HOLDLOCK
	    | NOLOCK
	    | PAGLOCK
	    | READCOMMITTED
	    | READCOMMITTEDLOCK
	    | READPAST
	    | READUNCOMMITTED
	    | REPEATABLEREAD
	    | ROWLOCK
	    | SERIALIZABLE
	    | SNAPSHOT
	    | SPATIAL_WINDOW_MAX_CELLS = integer
	    | TABLOCK
	    | TABLOCKX
	    | UPDLOCK
	    | XLOCK
	    | KEEPIDENTITY
	    | KEEPDEFAULTS
	    | IGNORE_CONSTRAINTS
	    | IGNORE_TRIGGERS
	*/
	private void parseTableHint(StringBuffer buf) throws SQLException {
		// NOEXPAND is only a prefix. If INDEX does not follow it, the final accept decides whether
		// the next word is a valid hint.
		if (this.s.token() == Tokens.NOEXPAND) {
			buf.append(accept()).append(" ");
		}
		if (this.s.token() == Tokens.INDEX) {
			buf.append(accept());
			if (this.s.token() == Tokens.EQ) {
				// The two INDEX forms: INDEX = (name), or INDEX (name, ...) with one or more
				// names.
				buf.append(accept());buf.append(accept(Tokens.LPAREN));buf.append(accept(Tokens.IDENTIFIER));buf.append(accept(Tokens.RPAREN));
			} else {
				buf.append(accept(Tokens.LPAREN));buf.append(accept(Tokens.IDENTIFIER));
				while(this.s.token() == Tokens.COMMA) {
					buf.append(accept());buf.append(accept(Tokens.IDENTIFIER));
				}
				buf.append(accept(Tokens.RPAREN));
			}
		} else if (this.s.token() == Tokens.FORCESEEK) {
			buf.append(accept());
			if (this.s.token() == Tokens.LPAREN) {
				// FORCESEEK (index (col, ...)): an index name followed by a parenthesized column
				// list.
				buf.append(accept());buf.append(accept(Tokens.IDENTIFIER));buf.append(accept(Tokens.LPAREN));buf.append(accept(Tokens.IDENTIFIER));
				while(this.s.token() == Tokens.COMMA) {
					buf.append(accept());buf.append(accept(Tokens.IDENTIFIER));
				}
				buf.append(accept(Tokens.RPAREN));buf.append(accept(Tokens.RPAREN));
			}
		} else if (this.s.token() == Tokens.SPATIAL_WINDOW_MAX_CELLS) {
			buf.append(accept());buf.append(accept(Tokens.EQ));buf.append(accept(Tokens.INTLITERAL));
		} else {
			// The remaining hints are single keywords. INDEX, FORCESEEK and
			// SPATIAL_WINDOW_MAX_CELLS also appear in this list, but the branches above take them
			// first, so here they only add to the error text.
			buf.append(accept(Tokens.INDEX, Tokens.FORCESEEK, Tokens.FORCESCAN, Tokens.HOLDLOCK, Tokens.NOLOCK,
							Tokens.PAGLOCK, Tokens.READCOMMITTED, Tokens.READCOMMITTEDLOCK, Tokens.READPAST,
							Tokens.READUNCOMMITTED, Tokens.REPEATABLEREAD, Tokens.ROWLOCK, Tokens.SERIALIZABLE,
							Tokens.SNAPSHOT, Tokens.SPATIAL_WINDOW_MAX_CELLS, Tokens.TABLOCK, Tokens.TABLOCKX,
							Tokens.UPDLOCK,	Tokens.XLOCK, Tokens.KEEPIDENTITY, Tokens.KEEPDEFAULTS,
							Tokens.IGNORE_CONSTRAINTS, Tokens.IGNORE_TRIGGERS
					));
		}
	}


	/**
	 * CROSS JOIN, CROSS APPLY and OUTER APPLY take a table reference with no ON. Every other join
	 * is [INNER | LEFT/RIGHT/FULL [OUTER]] JOIN reference ON condition.
	 */
	private void parseJoinClause(StringBuffer buf) throws SQLException {

		// CROSS JOIN | CROSS APPLY | OUTER APPLY
		if (this.s.token() ==Tokens.CROSS) {
			buf.append(accept()).append(" ").append(
					accept(Tokens.JOIN,Tokens.APPLY)).append(" ");
			parseTableReference(buf);
			return ;
		} else if (this.s.token() ==Tokens.OUTER) {
			buf.append(accept()).append(" ").append(accept(Tokens.APPLY)).append(" ");
			parseTableReference(buf);
			return ;
		}

		if (this.s.token() ==Tokens.INNER) {
			buf.append(accept());
		}
		else if (this.s.token() ==Tokens.LEFT || this.s.token() ==Tokens.RIGHT || this.s.token() ==Tokens.FULL) {
			buf.append(accept());
			if (this.s.token() ==Tokens.OUTER) {
				buf.append(" ").append(accept());
			}
		}
		buf.append(" ").append(accept(Tokens.JOIN)).
			append(" ");
		parseTableReference(buf);

		buf.append(" ").append(accept(Tokens.ON)).
			append(" ");
		parseBooleanExpression(buf);

	}

	/**
	 * WHERE followed by a condition in boolean context.
	 */
	private void parseWhereClause(StringBuffer buf) throws SQLException {
		buf.append(accept(Tokens.WHERE));
		buf.append(" ");
		parseBooleanExpression(buf);
	}


    /*
    | <boolean-expression>  {= | <> | != | > | < | >= | <= } <value-expression>
            | <boolean-expression>  {= | <> | != | > | < | >= | <= }  {ALL | SOME | ANY} ( <subquery>)
            | <boolean-expression> IS [NOT] NULL
            | <boolean-expression> [NOT] LIKE <pattern>  [ESCAPE <escape-character> ]
            | <boolean-expression> [NOT] BETWEEN <value-expression> AND <value-expression>
            | <boolean-expression> [NOT] IN (<in-value-list>)
    */

	private boolean parsePredicateEnd(StringBuffer buf) throws SQLException {
        // Called after the left operand has been parsed. It consumes at most one comparison, IS
        // [NOT] NULL, [NOT] BETWEEN, [NOT] IN or [NOT] LIKE tail and reports whether it found one.
        // Right-hand sides are parsed in value context, so a following AND or OR is left to
        // parseExpression; BETWEEN takes its own AND first.
        if (this.s.token() ==Tokens.EQ || this.s.token() ==Tokens.LTGT || this.s.token() ==Tokens.BANGEQ || this.s.token() ==Tokens.LT || this.s.token() ==Tokens.GT ||
            this.s.token() ==Tokens.LTEQ ||
            this.s.token() ==Tokens.GTEQ) {
        	buf.append(" ").append(accept()).append(" ");

        	//Ms SQL - ALL | SOME | ANY (<subquery>)
	        if (this.s.token() ==Tokens.ALL || this.s.token() ==Tokens.SOME || this.s.token() ==Tokens.ANY) {
	        	// ALL, SOME or ANY after a comparison must be followed by a parenthesized
	        	// subquery.
	        	buf.append(" ").append(accept()).append(" ");
	        } else {
	            parseValueExpression(buf);
	            return true;
	        }

	        buf.append(accept(Tokens.LPAREN));
	        parseSubquery(buf);
	        buf.append(accept(Tokens.RPAREN));
	        return true;

        } else if (this.s.token() ==Tokens.IS) {
            buf.append(" ").append(accept());
            if (this.s.token() ==Tokens.NOT) {
                buf.append(" ").append(accept());
            }
            buf.append(" ").append(accept(Tokens.NULL));
            return true;
        } else {
            if (this.s.token() ==Tokens.NOT) {
                buf.append(" ").append(accept());
            }
            if (this.s.token() ==Tokens.BETWEEN) {
                buf.append(" ").append(accept()).append(" ");
                parseValueExpression(buf);
                buf.append(" ").append(accept(Tokens.AND)).
                    append(" ");
                parseValueExpression(buf);
                return true;
            } else if (this.s.token() ==Tokens.IN) {
                buf.append(" ").append(accept()).append(" ");
                buf.append(accept(Tokens.LPAREN));
                // IN (SELECT ...) holds a subquery; any other content is a comma list of value
                // terms.
                if (this.s.token() ==Tokens.SELECT) {
                    parseSubquery(buf);
                } else {
                    parseInValueList(buf);
                }
                buf.append(accept(Tokens.RPAREN));

                return true;
            } else if (this.s.token() ==Tokens.LIKE) {
                // For PostgreSQL, the ILIKE token's text is written and LIKE is skipped, so the
                // match becomes case-insensitive.
                if (postgreSql) {
                    buf.append(" ").append(Tokens.ILIKE).append(" ");
                    this.s.nextToken();
                } else {
                    buf.append(" ").append(accept()).append(" ");
                }
                parsePattern(buf);
                if (this.s.token() ==Tokens.ESCAPE) {
                    buf.append(" "); buf.append(accept());
                    parseEscapeCharacter(buf);
                }
                return true;
            }
        }
        return false;
    }

	private void parseEscapeCharacter(StringBuffer buf) throws SQLException {
		parseValueSpecification(buf);
	}

	/**
	 * Leaf values: a subquery starting with SELECT, NULL, a :param, or a numeric or string
	 * literal. Anything else raises the 'value expected' error, which is where most malformed
	 * expressions end up.
	 */
	private void parseValueSpecification(StringBuffer buf) throws SQLException {
		if (this.s.token() ==Tokens.SELECT) {
			parseSubquery(buf);
		} else if (this.s.token() ==Tokens.NULL) {
			buf.append(accept());
		} else if (this.s.token()==Tokens.COLON) {
			parseParam(buf, params);
		} else if (this.s.token() ==Tokens.INTLITERAL || this.s.token() ==Tokens.DOUBLELITERAL) {
			buf.append(accept());
		} else if (this.s.token() ==Tokens.STRINGLITERAL) {
			buf.append(accept());
		} else {
			throw new ParserException("ожидается значение");
		}
	}

	/**
	 * Параметр имеет такой синтаксис :name, где name это идентификатор или число.<br>
	 * param-name ::= INTLITERAL | IDENTIFIER | KEYWORDS
	 * @param buf
	 * @throws SQLException
	 */
	private void parseParam(StringBuffer buf, List<String> list) throws SQLException {
		// With parseParam set, the name is added to list, and paramPattern is formatted with the
		// list's new size, so placeholders are numbered from 1 within each list. The default '?'
		// does not use the number; with '$%d' the third parameter becomes '$3'. With the flag off,
		// ':name' is copied and nothing is recorded.
		accept(Tokens.COLON);
		if (isParamName(this.s.token())) {

			if (parseParam) {
				list.add(accept());
				buf.append(String.format(paramPattern, list.size()));
			} else {
				buf.append(Tokens.COLON);
				buf.append(accept());
			}

		} else {
			throw new ParserException("ожидается наименование или порядковый номер параметра");
		}
	}

	/**
	 * INTLITERAL allows positional names such as ':1', and any keyword is accepted as a name as
	 * well.
	 */
	private static boolean isParamName(Tokens t) {
		return t == Tokens.INTLITERAL || t == Tokens.IDENTIFIER || Tokens.isKeyword(t);
	}

	/**
	 * True for a plain identifier and for keywords that Tokens allows to act as one.
	 */
	private static boolean isIdentifier(Tokens t) {
		return t==Tokens.IDENTIFIER || Tokens.isIdentifierKeyword(t);
	}


	private void parsePattern(StringBuffer buf) throws SQLException {
		parseValueExpression(buf);
	}

	private void parseInValueList(StringBuffer buf) throws SQLException {
		parseValueTerm(buf);
		while(this.s.token() ==Tokens.COMMA) {
			buf.append(accept());
			parseValueTerm(buf);
		}
	}

	/**
	 * Boolean-context stack: true while a condition is parsed, false while a plain value is. Only
	 * the top entry counts, and an empty stack means value context.
	 */
	private final Stack<Boolean> bExpr=new Stack<Boolean>();

	private boolean isBooleanExpr() {
		return !bExpr.isEmpty() && bExpr.peek();
	}

	/**
	 * Value context: predicates, AND/OR, NOT and EXISTS are not consumed, so they end the
	 * expression.
	 */
	private void parseValueExpression(StringBuffer buf) throws SQLException {
		bExpr.push(false); parseExpression(buf); bExpr.pop();
	}

	/**
	 * Boolean context for WHERE, ON, HAVING, CHECK, CASE WHEN and control-flow conditions.
	 */
	private void parseBooleanExpression(StringBuffer buf) throws SQLException {
		bExpr.push(true); parseExpression(buf); bExpr.pop();
	}

	/**
	 * Выражение: слагаемые, соединенные операциями +, -, ||;<br>
	 * в логическом выражении также предикаты, соединенные AND / OR
	 * @param buf
	 * @throws SQLException
	 */
	private void parseExpression(StringBuffer buf) throws SQLException {
		// Terms are joined by +, - and ||. In boolean context a term may also be followed by a
		// predicate tail and then AND or OR. In WHERE, 'a = 1 AND b IS NULL' reads term a, tail '=
		// 1' (whose value context stops at AND), then AND, term b and tail IS NULL.
		parseValueTerm(buf);
		while(true) {

			if (this.s.token() ==Tokens.PLUS ||
					this.s.token() ==Tokens.SUB ||
					this.s.token() ==Tokens.BARBAR) {
				buf.append(accept()); parseValueTerm(buf); continue;
			} else if (isBooleanExpr()) {
				// The return value is ignored, so a term with no predicate, such as EXISTS(...),
				// can stand alone.
				parsePredicateEnd(buf);
				if (this.s.token() ==Tokens.OR || this.s.token() ==Tokens.AND) {
					buf.append(" ").append(accept()).append(" "); parseValueTerm(buf); continue;
				}
			}
			break;
		}
	}

	/**
	 * Слагаемое<br>
	 * value-term ::= value-term {* | / | % } factor-term
	 *                sign value-factor
	 * @param buf
	 * @throws SQLException
	 */
	private void parseValueTerm(StringBuffer buf) throws SQLException {
		// Factors joined by *, / and %, each preceded by an optional sign.
		parseSign(buf);
		parseValueFactor(buf);
		while(true) {
			if (this.s.token() ==Tokens.STAR ||
					this.s.token() ==Tokens.SLASH ||
					this.s.token() ==Tokens.PERCENT) {
				// Each factor may have its own sign, as in 'a * -b'.
				buf.append(accept()); parseSign(buf); parseValueFactor(buf); continue;
			}
			break;
		}
	}

	private void parseSign(StringBuffer buf) throws SQLException {
		if (this.s.token() ==Tokens.PLUS || this.s.token() ==Tokens.SUB) {
			buf.append(accept());
		}
	}




	/**
	 * Синтаксис <value-factor>:<br>
	 *   [NOT] ( <value-expression> )
     * | CAST ( <value-expression AS type-specification>)
     * | TRIM ( {BOTH | LEADING | TRAILING} FROM <value-expression> )
     * | TRIM ( <value-expression> )
     * | CASE WHEN <boolean-expression> THEN <value-expression>
     *       {WHEN <boolean-expression> THEN <value-expression>
     *       } [ELSE <value-expression>] END
     * | CASE <value-expression> WHEN <value-expression> THEN <value-expression>
     *       {WHEN <value-expression> THEN <value-expression>
     *       } [ELSE <value-expression>] END
     * | EXISTS ( <subquery> )
     * | NEXT VALUE FOR <sequence-name>
     * | <identifier> ( <parameter-list> ) [tsql: LEFT/RIGHT OUTER JOIN]
     * | <value-specification>
     * @param buf
     */
	private void parseValueFactor(StringBuffer buf) throws SQLException {

		// NOT is a factor prefix only in boolean context. In value context it reaches
		// parseValueSpecification and fails there.
		if (isBooleanExpr() && this.s.token() ==Tokens.NOT) {
			buf.append(accept()).append(" ");
		}

		// Parentheses call parseExpression without pushing onto bExpr, so '(a = 1 OR b = 2)' in a
		// WHERE keeps boolean rules and '(x + 1)' in a select list keeps value rules.
		if (this.s.token() ==Tokens.LPAREN) {
			buf.append(accept());
			parseExpression(buf);
			buf.append(accept(Tokens.RPAREN));
			return;
		}
		// STUFF(... FOR XML PATH ...) заменяется на STRING_AGG для PostgreSQL
		if (postgreSql && (this.s.token() == Tokens.IDENTIFIER)
				&& this.s.sval().contains(Tokens.STUFF.toString())
				&& replaceForXmlPath(buf)) {
			// For PostgreSQL, an identifier containing the STUFF token's text is tried as a STUFF
			// ... FOR XML rewrite. replaceForXmlPath returns false with the identifier current
			// again when no FOR XML is found, and parsing continues below.
			return;
		}
		if (this.s.token() ==Tokens.CAST) {
			buf.append(accept()).append(accept(Tokens.LPAREN));
			parseValueExpression(buf);
			buf.append(" ").append(accept(Tokens.AS)).append(" ");
			parseTypeSpecification(buf);
			buf.append(accept(Tokens.RPAREN));
		} else if (this.s.token() ==Tokens.TRIM) {
			buf.append(accept()).append(accept(Tokens.LPAREN));
			// TRIM([BOTH | LEADING | TRAILING] [FROM] expr [FROM expr]). A second FROM is looked
			// for only if none came before the first expression, so both 'TRIM(LEADING '0' FROM
			// code)' and 'TRIM(FROM s)' parse.
			boolean f1=acceptIf(buf,Tokens.BOTH,Tokens.LEADING,Tokens.TRAILING);
			if (f1) buf.append(" ");
			boolean f2=acceptIf(buf,Tokens.FROM);
			if (f2) buf.append(" ");
			parseValueExpression(buf);
			if (!f2) {
				boolean f3=acceptIf(buf,Tokens.FROM);
				if (f3) buf.append(" ");
				if (f3) parseValueExpression(buf);
			}
			buf.append(accept(Tokens.RPAREN));
		} else if (this.s.token() ==Tokens.CASE) {
			buf.append(accept());
			// A simple CASE (operand, then WHEN value THEN value) parses its WHEN parts in value
			// context. A searched CASE, with WHEN right after CASE, parses each WHEN as a boolean
			// condition.
			if (this.s.token() != Tokens.WHEN) {
				buf.append(" ");
				parseValueExpression(buf);
				while (this.s.token() == Tokens.WHEN) {
					buf.append(" ").append(accept()).append(" ");
					parseValueExpression(buf);
					buf.append(" ").append(accept(Tokens.THEN)).append(" ");
					parseValueExpression(buf);
				}
			} else {
				buf.append(" ");
				while (this.s.token() == Tokens.WHEN) {
					buf.append(" ").append(accept()).append(" ");
					parseBooleanExpression(buf);
					buf.append(" ").append(accept(Tokens.THEN)).append(" ");
					parseValueExpression(buf);
				}
			}

			if (this.s.token() == Tokens.ELSE) {
				buf.append(" ").append(accept()).append(" ");
				parseValueExpression(buf);
			}
			buf.append(" ").append(accept(Tokens.END));
		} else if (isBooleanExpr() && this.s.token() ==Tokens.EXISTS) {
			buf.append(accept());
			buf.append(accept(Tokens.LPAREN));
			parseSubquery(buf);
			buf.append(accept(Tokens.RPAREN));
		} else if (this.s.token() ==Tokens.NEXT) {
			buf.append(accept()).append(" ").append(accept(Tokens.VALUE)).append(" ")
				.append(accept(Tokens.FOR));
			String objName = accept(Tokens.IDENTIFIER);

			buf.append(" ").append(objName);
			if (this.s.token() == Tokens.DOT) {
				buf.append(accept()).append(accept(Tokens.IDENTIFIER));
				if (this.s.token() ==Tokens.DOT) {
					buf.append(accept()).append(accept(Tokens.IDENTIFIER));
				}
			}
			if (this.s.token() ==Tokens.OVER) {
				buf.append(" ").append(accept()).append(" ").append(accept(Tokens.LPAREN));
				parseOrderByClause(buf, false);
				buf.append(accept(Tokens.RPAREN));
			}

		} else if (isIdentifier(this.s.token())) {
			String objName = accept();
			if (this.s.token()==Tokens.LPAREN) {
				// Aggregate and analytic names are written unchanged and not added to procedures,
				// and only they may take OVER. COUNT accepts '*' or [DISTINCT] expression, AVG
				// accepts [DISTINCT | ALL] expression, and the others a plain argument list.
				boolean af = isAFunc(objName);
				if(af){
					buf.append(objName);
					buf.append(accept());
					if(objName.equalsIgnoreCase("count")) {
						if(this.s.token() ==Tokens.STAR) {
							buf.append(accept());
						} else {
							if(this.s.token() ==Tokens.DISTINCT) {
								buf.append(accept()).append(" ");
							}
							parseValueExpression(buf);
						}
					}else if(objName.equalsIgnoreCase("avg")) {
						if(this.s.token() ==Tokens.DISTINCT || this.s.token() ==Tokens.ALL) {
							buf.append(accept()).append(" ");
						}
						parseValueExpression(buf);
					} else {
						parseParameterList(buf);
					}

				} else if (postgreSql && objName.equalsIgnoreCase("substring")) {
					parseSubStringPgSQL(buf, objName);

				} else if(postgreSql && objName.equalsIgnoreCase("convert")) {
					parseConvertPgSQL(buf, objName);

				} else {
					// Any other call goes through replaceProcName and is recorded in procedures.
					buf.append(replaceProcName(objName));buf.append(accept());
					addProcedure(objName);
					parseParameterList(buf);
				}
				// Closes every call branch, including the PostgreSQL CONVERT and SUBSTRING
				// rewrites, which leave their final ')' to this line.
				buf.append(accept(Tokens.RPAREN));
				if (this.s.token() ==Tokens.OVER && af) {
					buf.append(" ").append(accept());
					buf.append(" ").append(accept(Tokens.LPAREN));
					// OVER gets its own query context, so an ORDER BY inside it sees no TOP.
					// Because it is parsed with subquery=false, it gets no OFFSET 0 ROWS either.
					queryContextStack.push(queryContext);
					queryContext = new QueryContext(queryContext);
					try {
						parseOverClause(buf);
					} finally {
						queryContext = queryContextStack.pop();
					}
					buf.append(accept(Tokens.RPAREN));
				}
				return ;
			}
			// для PostgreSQL сокращения частей даты заменяются полными именами
			if (postgreSql && this.s.token() !=Tokens.DOT) {
				String objUp = objName.toUpperCase();
				switch (objUp) {
					case "DD":
					case "DAY":
					case "D":
						buf.append(Tokens.DAY);break;
					case "M":
					case "MM":
					case "MONTH":
						buf.append(Tokens.MONTH); break;
					case "YYYY":
					case "YEAR":
					case "YY":
						buf.append(Tokens.YEAR); break;
					default:
						buf.append(objName);
				}

			} else {
				buf.append(objName);
			}

			// Handles 't.col', 't.*' and a two-part call 'schema.f(...)'; only one dot is handled
			// here.
			if (this.s.token() ==Tokens.DOT) {
				buf.append(accept());buf.append(accept(Tokens.IDENTIFIER,Tokens.STAR));
				//вызов функции по составному имени
				if (this.s.token() == Tokens.LPAREN) {
					buf.append(accept());
					parseParameterList(buf);
					buf.append(accept(Tokens.RPAREN));
				}
			}
			// A COLLATE clause may follow a name, as in 'name COLLATE DATABASE_DEFAULT'.
			if (this.s.token() ==Tokens.COLLATE) {
				buf.append(" ");
				parseCollationDefinition(buf);
			}
			// A LEFT_OUTER_JOIN token is copied directly after the name.
			if (this.s.token() == Tokens.LEFT_OUTER_JOIN) {
				buf.append(accept());
			}

		} else {
			parseValueSpecification(buf);
		}
	}

	/**
	 * CONVERT(type, value) becomes CAST(value AS type, and parseValueFactor appends the closing
	 * parenthesis; 'CONVERT(int, x)' yields 'CAST(x AS int)'. The first nextToken skips '(', each
	 * argument is parsed into its own string, and fewer than two arguments raise
	 * IndexOutOfBoundsException.
	 */
	private void parseConvertPgSQL(StringBuffer buf, String objName)
			throws SQLException {
		this.s.nextToken();

		addProcedure(objName);

		// CONVERT(type, value) -> CAST(value AS type
		List<String> params = new ArrayList<String>();
		parseParameterList(params);
		buf.append(Tokens.CAST);
		buf.append(Tokens.LPAREN);
		buf.append(params.get(1));
		buf.append(" ");
		buf.append(Tokens.AS);
		buf.append(" ");
		buf.append(params.get(0));
	}

	/**
	 * SUBSTRING(s, start, len) becomes CAST(SUBSTRING(args) AS VARCHAR(len) when the last two
	 * arguments are integer literals; 'substring(name, 1, 10)' gets a VARCHAR(10) cast. If either
	 * is not a plain integer, or there are fewer than two arguments, the exception is caught and
	 * the call is written unchanged. The comma split works on the text, so a comma inside an
	 * argument also counts.
	 */
	private void parseSubStringPgSQL(StringBuffer buf, String objName)
			throws SQLException {
		this.s.nextToken();
		StringBuffer params = new StringBuffer();
		parseParameterList(params);
		String[] arr = params.toString().split(",");
		try {
			int start = Integer.parseInt(arr[arr.length - 2].trim());
			int end = Integer.parseInt(arr[arr.length - 1].trim());
			buf.append(Tokens.CAST);
			buf.append(Tokens.LPAREN);
			buf.append(replaceProcName(objName));
			buf.append(Tokens.LPAREN);
			addProcedure(objName);
			buf.append(params);
			buf.append(Tokens.RPAREN);
			buf.append(" ");
			buf.append(Tokens.AS);
			buf.append(" ");
			buf.append(Tokens.VARCHAR);
			buf.append(Tokens.LPAREN);
			buf.append(end);
			buf.append(Tokens.RPAREN);
		} catch (Exception e) {
			buf.append(replaceProcName(objName));buf.append(Tokens.LPAREN);
			addProcedure(objName);
			buf.append(params);
		}
	}

	/**
	 * Works in passes over the token buffer. First it moves forward from STUFF, skipping the
	 * arguments of any nested STUFF and tracking depth in countParen1, until the closing
	 * parenthesis, end of input, or FOR XML. Then it steps back with back() to the STUFF
	 * identifier, and if FOR XML was found, it parses the first ORDER BY met on the way into
	 * order. The call is rebuilt only when FOR XML was found.
	 */
	private boolean replaceForXmlPath(StringBuffer buf) throws SQLException {
		int countParen1 = 0;
		int countParen2;
		boolean flagForXml = false;
		StringBuffer order = new StringBuffer();
		while (true) {
			this.s.nextToken();
			//если встретил STUFF, пропускаем его аргументы
			if (this.s.token() == Tokens.IDENTIFIER && this.s.sval().contains(Tokens.STUFF.toString())) {
				countParen2 = 0;
				while (true) {
					this.s.nextToken();
					if (countParen2 != 0 || this.s.token() != Tokens.RPAREN) {
						if (countParen2 != 0 && this.s.token() == Tokens.RPAREN) {
							countParen2--;
						} else {
							if (this.s.token() == Tokens.LPAREN) {
								countParen2++;
							}
						}
					} else {
						//end STUFF
						break;
					}
				}
			//иначе пропускаем все скобки и ищем FOR XML
			} else {
				if ((countParen1 != 0 || this.s.token() != Tokens.RPAREN) && this.s.token() != Tokens.EOF) {
					if (countParen1 != 0 && this.s.token() == Tokens.RPAREN) {
						countParen1--;
					} else {
						if (this.s.token() == Tokens.LPAREN) {
							countParen1++;
						} else if (this.s.token() == Tokens.FOR && this.s.lookAhead() == Tokens.XML) {
							flagForXml = true;
							break;
					    }
					}

				} else {
					//end brackets
					break;
				}
			}
		}

		//возврат назад к STUFF, попутно запоминаем ORDER BY
		while (true) {
			if (this.s.token() == Tokens.IDENTIFIER &&
					this.s.sval().contains(Tokens.STUFF.toString())) {
				break;
			} else {
				this.s.back();
				// The captured ORDER BY is discarded when, after it, neither the current token is
				// FOR nor the next one is XML. The inner loop then rewinds to STUFF again.
				if (flagForXml && this.s.token() == Tokens.ORDER && order.length() == 0) {
					parseOrderByClause(order, false);
					if (this.s.token() != Tokens.FOR && this.s.lookAhead() != Tokens.XML) {
					    order.delete(0, order.length());
					}
					//возврат к STUFF
					while (true) {
						if (this.s.token() == Tokens.IDENTIFIER && this.s.sval().contains(Tokens.STUFF.toString())) {
							break;
						} else {
							this.s.back();
						}
					}
				}
			}
		}

		if (this.s.token() == Tokens.IDENTIFIER
				&& this.s.sval().contains(Tokens.STUFF.toString())) {
			if (flagForXml) {
				// The first STUFF argument, the FOR XML subquery, is parsed into stuff_arg, and
				// its first six characters are removed. The text between the SELECT and FROM token
				// texts is split on '+'. For "SELECT ',' + name FROM t ... FOR XML PATH('')" the
				// pieces are ',' and name; the quoted first piece is the separator, so the text
				// becomes STRING_AGG(name, ',' ) followed by any captured ORDER BY.
				StringBuffer stuff_arg = new StringBuffer();
				stuff_arg.append(accept()).append(accept(Tokens.LPAREN));
				parseValueExpression(stuff_arg);
				stuff_arg.delete(0, 6);
				int startField = stuff_arg.indexOf(Tokens.SELECT.toString()) + Tokens.SELECT.toString().length() + 1;
				int endField = stuff_arg.indexOf(Tokens.FROM.toString())
						- 1;
				String[] params = stuff_arg.substring(startField, endField).split("\\+");
				String field = "";
				String separator;
				if (params[0].charAt(0) == '\'' && params[0].charAt(params[0].length() - 1) == '\'') {
					separator = params[0];
					for (int i = (1); i < params.length; i++) {
						field += i + 1 == params.length
								? params[i]
								: params[i] + "+";
					}
				} else {
					// With no quoted first piece, the last piece is taken as the separator and the
					// earlier pieces, joined with '+', form the field.
					separator = params[params.length - 1];
					params[params.length - 1] = "";
					for (int i = 0; i < params.length - 1; i++) {
						field += i + 1 == params.length - 1 ? params[i] : params[i] + "+";
					}
				}
				stuff_arg.replace(startField, endField, String.format("STRING_AGG(%s, %s %s)"
						, field, separator, order));
				buf.append(stuff_arg);
				//пропускаем оставшиеся токены до закрывающей скобки STUFF
				countParen1 = 0;
				// Skips the rest of the STUFF arguments up to its matching ')' and moves one token
				// past it, so the caller continues after the whole STUFF call.
				while (true) {
					this.s.nextToken();
					if (countParen1 != 0 || this.s.token() != Tokens.RPAREN) {
						if (countParen1 != 0 && this.s.token() == Tokens.RPAREN) {
							countParen1--;
						} else {
							if (this.s.token() == Tokens.LPAREN) {
								countParen1++;
							}
						}
					} else {
						this.s.nextToken();
						break;
					}
				}
				return true;
			} else {
				return false; // FOR XML не найден
			}
		} else {
			return false;
		}
	}

	/*
	<collation_definition> ::= COLLATE { collation_name | DATABASE_DEFAULT }
	*/
	private void parseCollationDefinition(StringBuffer buf) throws SQLException {
		// COLLATE followed by a collation name or DATABASE_DEFAULT.
		buf.append(accept(Tokens.COLLATE)).append(" ")
				.append(accept(Tokens.IDENTIFIER, Tokens.DATABASE_DEFAULT));
	}

	/*
	<over_clause> ::= { PARTITION BY ... | ORDER BY ... } [...]
	*/
	private void parseOverClause(StringBuffer buf) throws SQLException {
		// PARTITION BY and ORDER BY may come in any order and may repeat; i only controls the
		// separating space.
		int i=0;
		while(true) {
			if (this.s.token() ==Tokens.ORDER) {
				if(i>0) {
					buf.append(" ");
				}
				i++;
				parseOrderByClause(buf, false);
				continue;
			}

			if (this.s.token() ==Tokens.PARTITION) {
				if(i>0) {
					buf.append(" ");
				}
				i++;
				parsePartitionByClause(buf);
				continue;
			}
			break;
		}
	}

	/**
	 * True for an aggregate or listed analytic function, ignoring case, or for any name that
	 * wholly matches regr_ followed by word characters, such as REGR_SLOPE.
	 */
	public static boolean isAFunc(String t){
		return afunc.contains(t.toLowerCase()) || regr_.matcher(t).matches();
	}

	/**
	 * True only for AVG, SUM, MIN, MAX and COUNT, ignoring case.
	 */
	public static boolean isAggr(String t){
		return aggr.contains(t.toLowerCase());
	}

	private static final List<String> afunc=new Vector<String>();

	private static final List<String> aggr=new Vector<String>();

	private static final Pattern regr_=Pattern.compile("regr_\\w+",Pattern.CASE_INSENSITIVE);



	private static final String SP=" ";

	static{
// afunc first receives all of aggr, so every aggregate is also treated as a function that may take
// OVER.
aggr.add("avg");aggr.add("sum");aggr.add("min");aggr.add("max");aggr.add("count");
afunc.addAll(aggr);afunc.add("corr");afunc.add("covar_pop");afunc.add("covar_samp");afunc.add("cume_dist");afunc.add("dense_rank");afunc.add("first_value");afunc.add("lag");afunc.add("last_value");afunc.add("lead");afunc.add("ntile");afunc.add("percent_rank");afunc.add("rank");afunc.add("ratio_to_report");afunc.add("row_number");afunc.add("stddev");afunc.add("stddev_pop");afunc.add("stddev_samp");afunc.add("var_pop");afunc.add("var_samp");afunc.add("variance");
	}


	/**
	 * Синтаксис <type-specification>:<br>
	 * type-name [type-name] [ ( {length [, precision] | MAX} ) ]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseTypeSpecification(StringBuffer buf) throws SQLException {

		// tmpBuf is shared with formatTypeSpecificationDefault, so the type name is copied to a
		// String and the buffer cleared before formatting reuses it. 'decimal ( 10 , 2 )' gives
		// typeName decimal, length 10 and precision 2, and is written as 'decimal(10,2)'; '(MAX)'
		// sets length to the MAX token's text.
		tmpBuf.setLength(0);

		tmpBuf.append(accept(Tokens.IDENTIFIER));
		// A second identifier-like word forms a two-word type name.
		if (isIdentifier(this.s.token())) {
			//например CHAR VARYING, DOUBLE PRECISION
			tmpBuf.append(" ").append(accept());
		}

		String typeName=tmpBuf.toString();

		tmpBuf.setLength(0);

		String length=null, precision=null;

		if (this.s.token() ==Tokens.LPAREN) {
			accept();
			if (this.s.token() ==Tokens.MAX) {
				length=accept();
			}
			else {
				length=accept(Tokens.INTLITERAL);
				if (this.s.token() ==Tokens.COMMA) {
					accept();
					precision=accept(Tokens.INTLITERAL);
				}
			}
			accept(Tokens.RPAREN);
		}

		buf.append(formatTypeSpecification(typeName, length, precision));

	}

	/**
	 * Joins the name with the optional (length[,precision]), and clears tmpBuf afterwards even if
	 * appending fails.
	 */
	final private String formatTypeSpecificationDefault(String typeName, String length, String precision) {
		try {
			tmpBuf.setLength(0);
			tmpBuf.append(typeName);
			appendTypeLength(tmpBuf, length, precision);
			return tmpBuf.toString();
		} finally {
			tmpBuf.setLength(0);
		}
	}


	/**
	 * Precision is written only together with length; when length is null, nothing is appended.
	 */
	protected static void appendTypeLength(StringBuilder tmpBuf, String length, String precision) {
		if (length!=null) {
			tmpBuf.append(Tokens.LPAREN.sval());
			tmpBuf.append(length);
			if (precision!=null) {
				tmpBuf.append(Tokens.COMMA.sval());
				tmpBuf.append(precision);
			}
			tmpBuf.append(Tokens.RPAREN.sval());
		}
	}

	/**
	 * Protected, so a subclass can map types per dialect. For PostgreSQL, only the exact text
	 * VARCHAR(MAX), in any letter case, becomes TEXT.
	 */
	protected String formatTypeSpecification(String typeName, String length, String precision) {
		String result=formatTypeSpecificationDefault(typeName, length, precision);
		if (postgreSql) {
			//для PostgreSQL VARCHAR(MAX) заменяется на TEXT
			if(result.toUpperCase().equals("VARCHAR(MAX)")) {
				result="TEXT";
			}
		}
		return result;
	}


	/**
	 * Синтаксис <parameter-list>: <br>
	 * <value-expression> [, <value-expression>]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseParameterList(StringBuffer buf) throws SQLException {
		// An empty list is allowed when ')' is current; otherwise it reads comma-separated value
		// expressions, copying the commas.
		if (this.s.token() ==Tokens.RPAREN) return ;
		parseValueExpression(buf);
		while (this.s.token() ==Tokens.COMMA) {
			buf.append(accept()); parseValueExpression(buf);
		}
	}

	/**
	 * Variant that keeps each argument's text separately for rewrites. Commas are skipped with
	 * nextToken instead of being copied.
	 */
	private void parseParameterList(List<String> params) throws SQLException {
		if (this.s.token() ==Tokens.RPAREN) return ;

		StringBuffer buf = new StringBuffer();
		parseValueExpression(buf);
		params.add(buf.toString());

		while (this.s.token() ==Tokens.COMMA) {
			buf.setLength(0);
			this.s.nextToken(); parseValueExpression(buf);
			params.add(buf.toString());
		}
	}

	/**
	 * Синтаксис <group-by-clause>: <br>
	 * GROUP BY <value-expression> [, <value-expression>]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseGroupByClause(StringBuffer buf) throws SQLException {
		// GROUP BY followed by one or more comma-separated value expressions.
		buf.append(accept(Tokens.GROUP)).append(" ").append(
				accept(Tokens.BY)).append(" ");
		parseValueExpression(buf);
		while (this.s.token() ==Tokens.COMMA) {
			buf.append(accept()); parseValueExpression(buf);
		}
	}

	/**
	 * Синтаксис <column-specification>: <br>
	 * [ <identifier> . ] column-name
	 * @param buf
	 */
	private void parseColumnSpecification(StringBuffer buf) throws SQLException {
		// Column name with at most one qualifier, as in 't.col'.
		buf.append(accept(Tokens.IDENTIFIER));
		if (this.s.token() ==Tokens.DOT) {
			buf.append(accept()).append(accept(Tokens.IDENTIFIER));
		}
	}

	/**
	 * Синтаксис <having-clause>: <br>
	 * HAVING <boolean-expression>
	 * @param buf
	 * @throws SQLException
	 */
	private void parseHavingClause(StringBuffer buf) throws SQLException {
		// HAVING followed by a boolean condition.
		buf.append(accept(Tokens.HAVING)).append(" ");
		parseBooleanExpression(buf);
	}

	/**
	 * Синтаксис <order-by-clause>: <br>
	 * ORDER [SIBLINGS] BY <sort-specification> [, <sort-specification>]
	 * [NULLS {FIRST | LAST}]
	 * [OFFSET n {ROW | ROWS} [FETCH {FIRST | NEXT} n {ROW | ROWS} ONLY]]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseOrderByClause(StringBuffer buf, boolean subquery) throws SQLException {
		// subquery tells whether this ORDER BY belongs to a nested query expression.
		buf.append(accept(Tokens.ORDER)).append(" ");
		if (this.s.token() ==Tokens.SIBLINGS) {
			buf.append(accept()).append(" ");
		}
		buf.append(accept(Tokens.BY)).append(" ");
		parseSortSpecification(buf);
		while (this.s.token() ==Tokens.COMMA) {
			buf.append(accept());
			parseSortSpecification(buf);
		}

		// NULLS FIRST/LAST is accepted once, after the whole sort list, not after each item.
		if (this.s.token() ==Tokens.NULLS) {
			buf.append(" ").append(accept()).append(" ")
					.append(accept(Tokens.FIRST, Tokens.LAST));
		}

		//OFFSET offset {ROW | ROWS} [ FETCH {FIRST | NEXT} rows {ROW | ROWS} ONLY ]
		boolean offsetExists = false;

        // OFFSET n ROW|ROWS, optionally followed by FETCH FIRST|NEXT n ROW|ROWS ONLY; a FETCH is
        // looked for only after an OFFSET.
        if (this.s.token() == Tokens.OFFSET) {
        	buf.append(" ").append(accept()).append(" ");
        	parseValueExpression(buf);
        	//ROW|ROWS
        	buf.append(" ").append(accept(Tokens.ROW, Tokens.ROWS));
        	if (this.s.token() == Tokens.FETCH) {
        		buf.append(" ").append(accept()).append(" ")
        				.append(accept(Tokens.FIRST, Tokens.NEXT)).append(" ");

        		parseValueExpression(buf);

        		//ROW|ROWS
        		buf.append(" ").append(accept(Tokens.ROW, Tokens.ROWS))
        			.append(" ").append(accept(Tokens.ONLY));
        	}
        	offsetExists = true;
        }

        // The current query's PostgreSQL TOP becomes LIMIT after any OFFSET/FETCH; 'SELECT TOP 3 a
        // FROM t ORDER BY a' ends with '... ORDER BY a LIMIT 3'.
        if (queryContext.isTopExist() && postgreSql) {
        	buf.append(" ").append(Tokens.LIMIT).append(" ")
        		.append(queryContext.getTop());
        }

        // OFFSET 0 ROWS is added only for nested queries, and only when the flag is set, no OFFSET
        // was written and no TOP was used. With appendOffsetRows set, '(SELECT a FROM t ORDER BY
        // a) x' gets '... ORDER BY a OFFSET 0 ROWS'.
        if (subquery && !offsetExists && appendOffsetRows
        		&& !queryContext.isTopExist()) {
        	buf.append(" ").append(Tokens.OFFSET).append(" ").append(0)
        		.append(" ").append(Tokens.ROWS);
        }

	}

	/**
	 * Синтаксис <sort-specification>: <br>
	 * {unsignedInteger | <value-expression>} [ASC | DESC]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseSortSpecification(StringBuffer buf) throws SQLException {
		// An integer literal is copied as a select-list position; anything else is a value
		// expression. Either may be followed by ASC or DESC.
		if (this.s.token() ==Tokens.INTLITERAL) {
			buf.append(accept());
		} else {
			parseValueExpression(buf);
		}
		if (this.s.token() ==Tokens.ASC || this.s.token() ==Tokens.DESC) {
			buf.append(" ").append(accept());
		}
	}

	/**
	 * Синтаксис <partition-by-clause>:
	 * PARTITION BY <column-specification> [, <column-specification>]
	 * @param buf
	 * @throws SQLException
	 */
	private void parsePartitionByClause(StringBuffer buf) throws SQLException {
		// PARTITION BY takes only column names, possibly qualified, not general expressions.
		buf.append(accept(Tokens.PARTITION)).append(" ").append(
				accept(Tokens.BY)).append(" ");
		parseColumnSpecification(buf);
		while (this.s.token() ==Tokens.COMMA) {
			buf.append(accept());
			parseColumnSpecification(buf);
		}
	}

	/**
	 * Спецификация списка выборки<br>
	 * select-list ::=  *
	 *                 | select-element [, select-element]
	 * @param buf
	 * @throws SQLException
	 */
	private void parseSelectList(StringBuffer buf) throws SQLException {
		// A lone '*' is the whole list; otherwise comma-separated elements follow.
		if (this.s.token() ==Tokens.STAR) {
			buf.append(accept());return;
		}
		parseSelectElement(buf);
		while (this.s.token() ==Tokens.COMMA) {
			buf.append(accept()); parseSelectElement(buf);
		}
	}

	/**
	 * Синтаксис <select-element>:<br>
	 * identifier . * | value-expression [[AS] alias]
	 *
	 * @param buf
	 * @throws SQLException
	 */
	private void parseSelectElement(StringBuffer buf) throws SQLException {
		// 't.*' takes no alias. A value may be followed by AS alias or by a bare identifier alias.
		boolean isValue=parseSelectElementValue(buf);
		if (isValue) {
			if (this.s.token() ==Tokens.AS) {
				buf.append(" ").append(accept()).append(" ").append(accept(Tokens.IDENTIFIER));
			} else if (isIdentifier(this.s.token())) {
				buf.append(" ").append(accept()); return;
			}
		}
	}
	private boolean parseSelectElementValue(StringBuffer buf) throws SQLException {
		// <identifier> . *  | <value-expression> [[as] alias]
		if (isIdentifier(this.s.token())) {
			// Looks two tokens ahead and steps back twice, so the position is unchanged whichever
			// way the check turns out.
			boolean t0=this.s.nextToken()==Tokens.DOT,
					t1=this.s.nextToken()==Tokens.STAR;
			this.s.back();this.s.back();
			if (t0 && t1) {
				buf.append(this.accept()).append(this.accept()).
					append(this.accept());
				return false;
			}
		}
		parseValueExpression(buf);
		return true;
	}

	/**
	 * Checks the current token without consuming it. Asking for IDENTIFIER also matches keywords
	 * that isIdentifier treats as identifiers.
	 */
	private boolean isNextToken(Tokens... t) {
		for(Tokens x: t) {
			if (this.s.token() ==x ||
					x==Tokens.IDENTIFIER && isIdentifier(this.s.token())) return true;
		}
		return false;
	}

	/**
	 * Consumes and copies the token only if it matches, optionally with a leading space, and
	 * reports whether it did.
	 */
	private boolean acceptAny(StringBuffer buf, boolean sp, Tokens... t) throws SQLException {
		if (isNextToken(t)) {
			if (sp) buf.append(" ");
			buf.append(accept()); return true;
		}
		return false;
	}

	/**
	 * Same as acceptAny with no leading space.
	 */
	private boolean acceptIf(StringBuffer buf, Tokens... t) throws SQLException {
		return acceptAny(buf, false, t);
	}

	/**
	 * Consumes the current token if it is one of t, trying them in order; otherwise it throws with
	 * all expected tokens joined by '|'. With no arguments, any token is taken.
	 */
	private String accept(Tokens... t) throws SQLException {
		if (t.length==0) return accept();
		StringBuffer buf=new StringBuffer();
		for(Tokens x: t) {
			if (this.s.token() ==x) {
				return accept();
			}
			if (x==Tokens.IDENTIFIER && isIdentifier (this.s.token()))
				return accept();
			if (buf.length()>0) buf.append("|");
			buf.append(x);
		}
		throw new ParserException("ожидается "+buf.toString());
	}

	/**
	 * Reads the current text before advancing, which is what lets callers build the output from
	 * the return value.
	 */
	private String accept() throws SQLException {
		String tmp=this.s.sval();
		this.s.nextToken();
		return tmp;
	}

	/**
	 * CTE names are skipped. Other names are upper-cased, listed once, and their bits ORed into
	 * the mask, so a table first read and later updated ends with both the SELECT and UPDATE bits.
	 */
	private void addTable(String tableName,int accessBit) {
		// CTE не является таблицей базы
		if (isCommonTable(tableName)) {
			return ;
		}

		tableName=tableName.toUpperCase();
		if (!tables.contains(tableName)) {
			tables.add(tableName);
		}
		int mask=tableActionMask.containsKey(tableName)?tableActionMask.get(tableName):0;
		mask|=accessBit;
		tableActionMask.put(tableName,mask);
	}
	/**
	 * Names are stored upper-cased and only once, regardless of how often they are called.
	 */
	private void addProcedure(String name) {
		name=name.toUpperCase();
		if (!procedures.contains(name)) procedures.add(name);
	}

	/**
	 * Identity hook that a subclass can override to rename functions and procedures in the output;
	 * the original name is still what gets recorded.
	 */
	protected String replaceProcName(String originalProcName) {
		return originalProcName;
	}

	/**
	 * Identity hook for table names in the output; addTable still records the name as it appeared
	 * in the input.
	 */
	protected String replaceTableName(String originalTableName) {
		return originalTableName;
	}


	/**
	 * Inner class so the message can include the current token's text, line and column from s. It
	 * must therefore be built while s is set, that is, during parse.
	 */
	private class ParserException extends SQLException {
		private static final long serialVersionUID = 1L;
		public ParserException(String t) {
			super("ошибка в SQL-выражении '"+s.sval()+"' (строка: " +
					s.line()+", символ: " + s.col()+"), "+t);
		}
	}
}
