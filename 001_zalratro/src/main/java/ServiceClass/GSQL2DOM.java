/*
 * Runs one SQL query and writes its result set into a DOM tree. A docElement element holds one or
 * more rowset elements with a page attribute, and each rowset holds row elements whose children
 * are named after the column labels and carry the formatted values as text. setSql prepares the
 * query and records its parameter names; the other setters store paging, limit, parameters,
 * formats and the connection, and getOutputAsDom runs the query with them. Each column gets a
 * ValueSerializer chosen by its JDBC type, which takes a number or date pattern, or a byte
 * charset, from the formats map keyed by column label. Number and date formats are cached by
 * pattern for the life of the object.
 */
package ServiceClass;

import zalratro.db.ConnectionWrapper;
import zalratro.db.DbUtils;
import zalratro.utils.SqlUtils;
import zalratro.utils.Utils;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GSQL2DOM {


    public static final String ROWSET = "rowset";
    public static final String ROW = "row";

    private final String docElement;
    private String rowsetElement = ROWSET;
    private String rowElement = ROW;
    /**
     * Zero or below puts every row in one rowset; a positive value starts a new rowset, with the
     * next page number, after each such number of rows.
     */
    private int rowsetSize = -1;
    /**
     * Zero or below means no limit; otherwise at most this many rows are written and the next row
     * sets overflowMaxRows instead.
     */
    private int maxRows = -1;
    private boolean trimData = false;

    private String preparedQuery = null;

    private final List<String> paramNames = new ArrayList<String> ();
    private Map<String, ?> params = null;
    private Map<String, String> formats = null;
    private Connection connection = null;
    private boolean overflowMaxRows = false;
    /**
     * Number of leading rows to skip; a negative value is treated as zero.
     */
    private int fromIndex = 0;

    private TimeZone timeZone = TimeZone.getDefault();
    private Locale locale = Locale.getDefault();
    private DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);

    {
        // Forces '.' as decimal separator whatever the default locale uses; setLocale builds fresh
        // symbols from the new locale, which drops this, so setDecimalSeparator has to be called
        // after setLocale to keep a chosen separator.
        decimalFormatSymbols.setDecimalSeparator('.');
    }

    private String defaultBlobCharset = null;

    /**
     * Created once for the class and used only by getOutputAsDom() to make new empty documents.
     */
    private static final DocumentBuilder documentBuilder;

    static {
        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getDefaultBlobCharset() {
        return defaultBlobCharset;
    }

    public void setDefaultBlobCharset(String defaultBlobCharset) {
        this.defaultBlobCharset = defaultBlobCharset;
    }

    private String defaultDateFormat = "dd.MM.yyyy";
    private String defaultNumberFormat = "0.#";
    /**
     * Holds DateFormat and NumberFormat objects together, keyed by pattern text; an entry of the
     * other kind under the same pattern is replaced by the getter that needs its own kind.
     */
    private final Map<String, Object> formatsCache = new HashMap<String, Object>();

    public GSQL2DOM(String docElement) {
        this.docElement = docElement;
    }
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
    public TimeZone getTimeZone() {
        return timeZone;
    }
    public void setLocale(Locale locale) {
        this.locale = locale;
        this.decimalFormatSymbols = new DecimalFormatSymbols(locale);
    }
    public Locale getLocale() {
        return locale;
    }
    public void setRowsetElement(String rowsetElement) {
        this.rowsetElement = rowsetElement;
    }
    public void setRowElement(String rowElement) {
        this.rowElement = rowElement;
    }
    public void setRowsetSize(int rowsetSize) {
        this.rowsetSize = rowsetSize;
    }
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
    public void setTrimData(boolean trimData) {
        this.trimData = trimData;
    }
    public void setFromIndex(int fromIndex) {
        this.fromIndex = fromIndex;
    }
    /**
     * paramNames is handed to SqlUtils.prepareQuery for the query's parameter names; their list
     * order is the order in which getOutputAsDom binds values to placeholders.
     */
    public void setSql(String sql) {
        this.preparedQuery = SqlUtils.prepareQuery(sql, paramNames);
    }
    public List<String> getParamNames() {
        return Collections.unmodifiableList(paramNames);
    }
    public void setParams(Map<String, ?> params) {
        this.params = params;
    }
    public void setParams(HashMap<String, ?> params) {
        this.params = params;
    }
    public void setFormats(Map<String, String> formats) {
        this.formats = formats;
    }
    public void setFormats(Hashtable<String, String> formats) {
        this.formats = formats;
    }
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
    public boolean isOverflowMaxRows() {
        return overflowMaxRows;
    }
    /**
     * Appends a new docElement element under the existing document element, so doc must already
     * have a root; the rowsets go inside the new element.
     */
    public Node getOutputAsDom(Document doc) throws Exception {
        Element node = doc.createElement(docElement);
        doc.getDocumentElement().appendChild(node);
        getOutputAsDom(node);
        return node;
    }
    /**
     * Builds a fresh document whose root is the docElement element and fills it.
     */
    public Document getOutputAsDom() throws Exception {
        Document doc = documentBuilder.newDocument();
        Element root = doc.createElement(docElement);
        doc.appendChild(root);
        getOutputAsDom(root);
        return doc;
    }
    public void getOutputAsDom(Element node) throws Exception {
        // Reset on every run so the flag reflects only this query.
        overflowMaxRows = false;
        Document doc = node.getOwnerDocument();


        int start = fromIndex, limit = maxRows;
        if (start < 0)
            start = 0;


        String q = this.preparedQuery;

        // Works on a copy so IN-parameter expansion leaves the caller's map unchanged; setParams
        // must have been called, since a HashMap cannot be copied from null.
        Map<String, Object> values = new HashMap<String, Object>(this.params);

        // On Firebird paging moves into the SQL through ROWS, whose bounds are 1-based and
        // inclusive, and start is zeroed so the loop skips nothing; one row past the limit is
        // fetched for overflow detection. Example: fromIndex 10, maxRows 5 gives ROWS 11 TO 16,
        // six rows, and the sixth sets overflowMaxRows.
        if (DbUtils.isFirebirdDatabase(connection)) {
        	if(start > 0) {
    			q = String.format("SELECT * FROM (%s) T ROWS %s TO %s", 
    					q, start + 1, limit > 0 ? ((start + limit + 1)) : Integer.MAX_VALUE);
        		start = 0;
    		} else if ((limit > 0)) {
    			q = String.format("SELECT * FROM (%s) T ROWS %s", q, limit + 1);
    		}
		} else if(DbUtils.isMySQLDatabase(connection)) {
			// Every occurrence of the text VARCHAR in the query, such as inside a CAST, becomes
			// CHAR.
			q = q.replace("VARCHAR", "CHAR");
			// With an offset MySQL gets LIMIT start + 1, limit, or Integer.MAX_VALUE as count when
			// no limit is set, and start is zeroed; with only a limit it gets LIMIT limit. Other
			// databases get no rewrite, and skipping and limiting happen in the row loop.
			if(start > 0) {
    			q = String.format("SELECT * FROM (%s) T LIMIT %s, %s", q,
    					start + 1, limit > 0 ? limit : Integer.MAX_VALUE);
        		start = 0;
    		} else if ((limit > 0)) {
    			q = String.format("SELECT * FROM (%s) T LIMIT %s", q, limit);
    		}
		}

    	q = SqlUtils.expandInParameters(q, paramNames, values);

        PreparedStatement sql = connection.prepareStatement(q);

        try {
            // Binds by position: name i of paramNames goes to placeholder i + 1, and a null value
            // is bound as SQL NULL of type CHAR.
            for (int i = 0; i < paramNames.size(); i++) {
                String name = paramNames.get(i);
                Object value = getParameter(name, values);
                if (value != null) {
                    sql.setObject(i + 1, value);
                } else {
                    sql.setNull(i + 1, Types.CHAR);
                }
            }
            ResultSet rs = sql.executeQuery();
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                int colCount = rsmd.getColumnCount();

                // Label, type and serializer are worked out once per column before the row loop,
                // so formats are looked up per column, not per row.
                String[] labels = new String[colCount];
                int[] types = new int[colCount];
                ValueSerializer[] serializers = new ValueSerializer[colCount];

                for (int i = 0; i < colCount; i++) {
                    labels[i] = rsmd.getColumnLabel(i + 1);
                    // On MySQL labels are upper-cased, so row children get upper-case names and
                    // keys in the formats map must be upper case to match.
                    if(DbUtils.isMySQLDatabase(connection))
                    	labels[i] = labels[i].toUpperCase();
                    types[i] = rsmd.getColumnType(i + 1);
                    serializers[i] = getSerializer(labels[i], types[i]);
                }

                int rowCount = 0, pageCount = 0, rowIndex = 0;
                Element rowset = null;
                // Rows before start are read and dropped; rowIndex counts every row read, rowCount
                // only the rows kept.
                while (rs.next()) {
                    if (rowIndex++ < start)
                        continue;

                    // The increment comes before the check, so the row that would be number limit
                    // + 1 is never written and only sets the flag. Example: limit 3 writes rows 1
                    // to 3 and stops when the fourth arrives.
                    if (++rowCount > limit && (limit > 0)) {
                        overflowMaxRows = true;
                        break;
                    }
                    // A rowset opens for the first kept row and, with paging, whenever rowCount
                    // passes pageCount * rowsetSize. Example: rowsetSize 3 puts rows 1 to 3 on
                    // page 1 and opens page 2 at row 4. With no kept rows no rowset is added.
                    if (rowset == null || (rowsetSize > 0 && rowCount > (pageCount * rowsetSize))) {
                        rowset = (Element)node.appendChild(doc.createElement(rowsetElement));
                        rowset.setAttribute("page", Integer.toString(++pageCount));
                    }
                    Element row = (Element)rowset.appendChild(doc.createElement(rowElement));
                    for (int i = 0; i < colCount; i++) {
                        String label = labels[i];
                        Element elem = (Element)row.appendChild(doc.createElement(label));

                        // A SQL NULL yields null, which leaves the column element empty; trimming
                        // runs before that null check.
                        String text = serializers[i].toString(rs, i + 1);
                        if (this.trimData)
                            text = Utils.trimString(text);
                        if (text != null)
                            elem.appendChild(doc.createTextNode(text));
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            sql.close();
        }
    }
    /**
     * Turns the current value of one column into text, or null for SQL NULL.
     */
    private interface ValueSerializer {
        String toString(ResultSet rs, int columnIndex) throws Exception;
    }
    /**
     * The pattern or charset is read from formats under the column label when the serializer is
     * built, so a formats change does not reach serializers of a query already running.
     */
    private ValueSerializer getSerializer(final String label, int sqlType) {
        switch (sqlType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.DOUBLE:
        case Types.REAL:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.FLOAT:
            return new ValueSerializer() {
                final NumberFormat f;
                {
                    String p = findFormat(label);
                    f = p != null ? getNumberFormat(p) : getDefaultNumberFormat();
                }
                public String toString(ResultSet rs, int columnIndex) throws Exception {
                    // Every numeric type is read as a double and formatted with the column's
                    // pattern; with the default 0.# the value 2 gives 2 and 3.14 gives 3.1.
                    Double val = rs.getDouble(columnIndex);
                    return !rs.wasNull() ? f.format(val) : null;
                }
            };
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return new ValueSerializer() {
                public String toString(ResultSet rs, int columnIndex) throws Exception {
                    String val = rs.getString(columnIndex);
                    return !rs.wasNull() ? val : null;
                }
            };
        case Types.BLOB:
            return new ValueSerializer() {
                public String toString(ResultSet rs, int columnIndex) throws Exception {
                    Blob val = rs.getBlob(columnIndex);
                    if (!rs.wasNull()) {
                         // The label's entry in formats, when there is one, names the charset for
                         // decoding the bytes; otherwise getDefaultBlobCharset decides.
                         String charset = findFormat(label);
                        if (charset == null)
                        	charset = getDefaultBlobCharset(connection);
                        return readBlob(val, charset);
                    }
                    return null;
                }
            };
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return new ValueSerializer() {
                public String toString(ResultSet rs, int columnIndex) throws Exception {
                    byte[] val = rs.getBytes(columnIndex);
                    if (!rs.wasNull()) {
                        String charset = findFormat(label);
                        if (charset == null) {
                            charset = getDefaultBlobCharset(connection);
                        }
                        return new String(val, charset);
                    }
                    return null;
                }
            };
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return new ValueSerializer() {
                final DateFormat f;
                {
                    String p = findFormat(label);
                    f = p != null ? getDateFormat(p) : getDefaultDateFormat();
                }
                public String toString(ResultSet rs, int columnIndex) throws Exception {
                    // DATE, TIME and TIMESTAMP are all read as a timestamp; the default pattern
                    // dd.MM.yyyy drops the time of day.
                    Timestamp val = rs.getTimestamp(columnIndex);
                    return !rs.wasNull() ? f.format(val) : null;
                }
            };
        case Types.CLOB:
        case Types.NCLOB:
            return new ValueSerializer() {
                public String toString(ResultSet rs, int columnIndex) throws Exception {
                    Clob val = rs.getClob(columnIndex);
                    return !rs.wasNull() ? readClob(val) : null;
                }
            };
        case Types.ARRAY:
        case Types.NULL:
        case Types.OTHER:
        case Types.JAVA_OBJECT:
        case Types.DISTINCT:
        case Types.STRUCT:
        case Types.REF:
        case Types.DATALINK:
        case Types.ROWID:
        case Types.SQLXML:
        default:
            // Any other type falls back to the driver's string form of the value.
            return new ValueSerializer() {
                public String toString(ResultSet rs, int columnIndex) throws Exception {
                    String val = rs.getString(columnIndex);
                    return !rs.wasNull() ? val : null;
                }
            };
        }
    }


	/**
	 * Uses the charset set on this object first, then the one a ConnectionWrapper reports, and
	 * Cp1251 when neither gives one.
	 */
	private String getDefaultBlobCharset(Connection conn) {
    	if(defaultBlobCharset != null)
    		return defaultBlobCharset;
    	if(conn instanceof ConnectionWrapper) {
    		ConnectionWrapper cw = (ConnectionWrapper)conn;
    		String blobCharset = cw.getBlobCharset();
    		if(blobCharset != null) {
    			return blobCharset;
    		}
    	}
		return "Cp1251";
	}

    /**
     * Reduces a parameter to one value: an array or collection yields its first element, or null
     * when empty. For names starting with _date_ the text is parsed with the default date pattern
     * into a java.sql.Date, and an empty string yields null.
     */
    private Object getParameter(String paramName, Map<String, Object> params) throws Exception {
        Object ret = params != null ? params.get(paramName) : null;
        if (ret != null) {
            if (ret.getClass().isArray())
                ret = Array.getLength(ret) > 0 ? Array.get(ret, 0) : null;
            if (ret instanceof Collection)
                ret = !((Collection<?>)ret).isEmpty() ? ((Collection<?>)ret).iterator().next() : null;
            if (ret != null && paramName.startsWith("_date_")) {
                String s = ret.toString();
                ret = s != null && s.length() > 0 ? new Date(getDefaultDateFormat().parse(ret.toString()).getTime()) : null;
            }
        }
        return ret;
    }
    private String findFormat(String label) {
         return formats != null ? formats.get(label) : null;
    }
    /**
     * Loads the whole BLOB into memory and decodes it with the given charset; the stream is closed
     * even when loading fails.
     */
    private String readBlob(Blob blob, String encoding) throws Exception {
        InputStream tmp = blob.getBinaryStream();
        try {
            return new String(Utils.loadBytes(tmp), encoding);
        } finally {
            tmp.close();
        }
    }

    private String readClob(Clob clob) throws Exception {
        return new String(Utils.loadChars(clob.getCharacterStream()));
    }
    protected DateFormat getDefaultDateFormat() {
       return getDateFormat(this.defaultDateFormat);
    }
    protected NumberFormat getDefaultNumberFormat() {
       return getNumberFormat(this.defaultNumberFormat);
    }
    /**
     * A formatter takes the locale and time zone in force when its pattern is first cached, so
     * later setLocale or setTimeZone calls do not change patterns already cached.
     */
    protected DateFormat getDateFormat(String pattern) {
        Object ret = formatsCache.get(pattern);
        if (ret == null || !(ret instanceof DateFormat)) {
            ret = new SimpleDateFormat(pattern, locale);
            ((DateFormat)ret).setTimeZone(this.timeZone);
            formatsCache.put(pattern, ret);
        }
        return (DateFormat)ret;
    }

    public void setDecimalSeparator(char decimalSeparator) {
    	this.decimalFormatSymbols.setDecimalSeparator(decimalSeparator);
	}
    public char getDecimalSeparator() {
    	return this.decimalFormatSymbols.getDecimalSeparator();
    }
    public void setGroupingSeparator(char groupingSeparator) {
    	this.decimalFormatSymbols.setGroupingSeparator(groupingSeparator);
	}
    public char getGroupingSeparator() {
    	return this.decimalFormatSymbols.getGroupingSeparator();
    }    
    /**
     * A new DecimalFormat is built from the current decimalFormatSymbols only when no number
     * format is cached for the pattern.
     */
    protected NumberFormat getNumberFormat(String pattern) {
        Object ret = formatsCache.get(pattern);
        if (ret == null || !(ret instanceof NumberFormat)) {
            ret = new DecimalFormat(pattern, this.decimalFormatSymbols);
            formatsCache.put(pattern, ret);
        }
        return (NumberFormat)ret;
    }
    public void setDefaultDateFormat(String pattern) {
        this.defaultDateFormat = pattern;
    }
    public void setDefaultNumberFormat(String pattern) {
        this.defaultNumberFormat = pattern;
    }
    
	/**
	 * Sets the rowset element name, not docElement, which only the constructor sets.
	 */
	public void setDocumentElement(String docElement) {
		this.setRowsetElement(docElement);
	}

	/**
	 * Delegates to setRowsetSize.
	 */
	public void setRowSetSize(int rowsetSize) {
		this.setRowsetSize(rowsetSize);
	}
}
