package zalratro.db;

import zalratro.db.meta.SQLMetaData;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.SessionContext;
import zalratro.utils.XmlUtils;
import zalratro.utils.json.JSONSerializer;
import zalratro.utils.json.SerializeSchema;
import zalratro.xml.DataPacketSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Пакет данных (обьемлет данные на клиента и от клиента)
 *
 */
public class DataPacket {
    // Тэги описания пакета данных
    public static final String DATAPACKET = "DATAPACKET";
    public static final String METADATA = "METADATA";
    public static final String FIELDS = "FIELDS";
    public static final String FIELD = "FIELD";
    public static final String ATTRNAME = "attrname";
    public static final String FIELDNAME = "fieldname";
    public static final String FIELDTYPE = "fieldtype";
    public static final String SUBTYPE = "SUBTYPE";
    public static final String WIDTH = "WIDTH";
    public static final String PARAMS = "PARAMS";
    public static final String ROWDATA = "ROWDATA";
    public static final String ROW = "ROW";
    /**
     * Type names used in the fieldtype attribute of FIELD elements; typeMap and getMidasNameByType
     * map them to and from java.sql.Types codes.
     */
    public static final String TYPE_i4 = "i4";
    public static final String TYPE_r8 = "r8";
    public static final String TYPE_dateTime = "dateTime";
    public static final String TYPE_string = "string";
    public static final String TYPE_string_uni = "string.uni";
    public static final String TYPE_binhex = "bin.hex";
    public static final String SUBTYPE_FixedChar = "FixedChar";
    public static final String SUBTYPE_Binary = "Binary";
    public static final String SUBTYPE_Text = "Text";

    /**
     * Информация о полях датасета
     */
    private SQLMetaData metaData;
    /**
     * Набор данных, строки представлены в виде объектов массива.
     * Каждая строка представляет массив значений объектов содержащихся в полях записи
     * Элемент массива может иметь значение:
     * Object[] row = rowdata.get(0); // получит 1-ую запись набора данных
     * Object[] field = row[0]; // получит 1-ое поле набора данных
     * Описание объектов для конкретных типов полей:
     * BigDecimal, String, byte[], Date, java.sql.Date, java.sql.Timestamp, null.
     * null - если данных нет
     */
    private final List<Object[]> rowData = new ArrayList<>();
    /**
     * Набор методанных выходит
     */
    private boolean metaDataOut = false;
    /**
     * Выводить поля BLOB
     */
    private boolean fetchblob = false;
    /**
     * Признак конца набора данных
     */
    private boolean eof = false;
    /**
     * Количество записей
     */
    private int recordCount;
    /**
     * Примерный размер записи в символах
     */
    private int recordSize;
    /**
     * Строки выходят в виде АСКИ
     */
    private boolean stringUni = false;
    /**
     * Безопасное удаление пробельных символов в строках
     */
    private boolean trimStrings = false;

    /**
     * Дескриптор запроса на сервере
     */
    private RemoteRef sqlquery;

    /**
     * Starts with an empty SQLMetaData so that readMetaData can append columns to it; recordSize
     * stays 0 here.
     */
    public DataPacket() {
        metaData = new SQLMetaData();
    }

    /**
     * recordSize is computed once from the metadata; the row list stays empty until rows are
     * added.
     */
    public DataPacket(SQLMetaData metaData) throws SQLException {
        this.metaData = metaData;
        recordSize = metaData.getApproximRowSizeInChars();
    }

    /**
     * Fetches immediately from the result set's current cursor position, reading at most len rows,
     * where a negative len means no limit.
     */
    public DataPacket(ResultSet rs, SQLMetaData metaData, int len, boolean _metaDataOut, boolean fetchblob) throws SQLException {
        this.metaData = metaData;
        this.metaDataOut = _metaDataOut;
        this.fetchblob = fetchblob;
        recordSize = metaData.getApproximRowSizeInChars();
        fetchData(rs, len, fetchblob);
    }

    /**
     * trimStrings is set before fetchData runs, because addRow reads that flag while fetching;
     * setting it afterwards would leave the fetched strings untrimmed.
     */
    public DataPacket(ResultSet rs, SQLMetaData metaData, int len, boolean _metaDataOut, boolean fetchblob, boolean trimStrings) throws SQLException {
        this.metaData = metaData;
        this.metaDataOut = _metaDataOut;
        this.fetchblob = fetchblob;
        this.trimStrings = trimStrings;
        recordSize = metaData.getApproximRowSizeInChars();
        fetchData(rs, len, fetchblob);
    }

    /**
     * Builds the column description from the result set's own ResultSetMetaData before any rows
     * are fetched.
     */
    public DataPacket(ResultSet rs, int len, boolean _metaDataOut, boolean fetchblob) throws SQLException {
        this(rs, new SQLMetaData(rs.getMetaData()), len, _metaDataOut, fetchblob);
    }

    public DataPacket(ResultSet rs, int len, boolean _metaDataOut, boolean fetchblob, boolean trimStrings) throws SQLException {
        this(rs, new SQLMetaData(rs.getMetaData()), len, _metaDataOut, fetchblob, trimStrings);
    }

    /**
     * Reads every remaining row, with metadata output on and BLOB-kind columns fetched.
     */
    public DataPacket(ResultSet rs) throws SQLException {
        this(rs, -1, true, true);
    }

    public DataPacket(ResultSet rs, boolean trimStrings) throws SQLException {
        this(rs, -1, true, true, trimStrings);
    }

    /**
     * Parses the XML text and reads its METADATA and ROWDATA sections; a document without a root
     * element raises SQLException.
     */
    public DataPacket(String xml) throws Exception {
        this();
        Document doc = XmlUtils.loadDocument(new StringReader(xml));
        Element el = doc.getDocumentElement();
        if (el == null) throw new SQLException("Root element not found in xml");
        load(el);
    }

    /**
     * Установка/Снятие Безопасное удаление пробельных символов в строках
     */
    public void setTrimStrings(boolean trimStrings) {
        this.trimStrings = trimStrings;
    }

    /**
     * Безопасное удаление пробельных символов в строках
     */
    public boolean getTrimStrings() {
        return this.trimStrings;
    }

    /**
     * Загружает DataPacket из файла
     */
    public void load(File f) throws Exception {
        load(XmlUtils.loadDocument(f).getDocumentElement());
    }

    /**
     * Загружает DataPacket из узла
     */
    public void load(Element el) throws Exception {
        // Metadata is read first because readRowData relies on the column types and name lookup.
        // Columns are appended to the current metaData and rows are appended to rowData, so
        // nothing already present is cleared.
        readMetaData(XmlUtils.findElementByTagName(el, DataPacket.METADATA));
        readRowData(XmlUtils.findElementByTagName(el, DataPacket.ROWDATA));
    }

    /**
     * Загружает DataPacket из структуры JSON
     */
    public void load(Map json) throws Exception {
        // Replaces metaData with one built from the "metadata" list before the rows are read, so
        // the rows are converted with the new column types; the rows are still appended to
        // existing ones.
        metaData = new SQLMetaData((List) json.get("metadata"));
        readRowData((List) json.get("rowdata"));
    }

    /**
     * Загружает DataPacket из rowData JSON
     */
    public void loadData(List data) throws Exception {
        // Reads rows against the current metaData; each element of data is itself a list holding
        // one row's values in column order.
        readRowData(data);
    }

    public List<Object[]> getRowData() {
        // Returns the internal list itself, not a copy, so callers share the same rows that the
        // serialization methods read.
        return rowData;
    }

    /* internal functions for read data */

    /**
     * Читает метаданные
     */
    private void readMetaData(Element el) throws Exception {
        // A missing METADATA or FIELDS element leaves the metadata unchanged. Only element
        // children of FIELDS are treated as columns. A non-numeric WIDTH throws
        // NumberFormatException, and an unknown fieldtype throws SQLException from
        // getTypeByMidasName.
        if (el == null) return;
        el = XmlUtils.findElementByTagName(el, DataPacket.FIELDS);
        if (el == null) return; // fields not found
        NodeList nd = el.getChildNodes();
        for (int i = 0; i < nd.getLength(); i++) {
            if (!(nd.item(i) instanceof Element)) continue;
            Element fnode = (Element) nd.item(i);
            // Scale and precision are never read from the XML, so columns loaded this way always
            // get 0 for both.
            int size = 0, scale = 0, prec = 0;
            if (fnode.hasAttribute(DataPacket.WIDTH)) {
                size = Integer.parseInt(fnode.getAttribute(DataPacket.WIDTH));
            }
            String attrName = fnode.getAttribute(DataPacket.ATTRNAME);
            // When no fieldname attribute is present, the attrname value is used as the field name
            // as well.
            String fieldName = fnode.hasAttribute(DataPacket.FIELDNAME) ? fnode.getAttribute(DataPacket.FIELDNAME) : attrName;
            metaData.addColumn(attrName, fieldName,
                getTypeByMidasName(fnode.getAttribute(DataPacket.FIELDTYPE)),
                size, scale, prec);
        }
    }

    /**
     * Чтение строк в объекты
     */
    private void readRowData(Element el) throws Exception {
        // One DateFormat is created and reused for every row; each element child of ROWDATA
        // becomes one row.
        int[] types = metaData.getColumnTypes();
        DateFormat dateFormat = DataPacketSerializer.createDateFormat();
        NodeList nd = el.getChildNodes();
        for (int i = 0; i < nd.getLength(); i++) {
            if (!(nd.item(i) instanceof Element)) continue;
            Element r = (Element) nd.item(i);
            addRow(r, types, dateFormat);
        }
    }

    /**
     * JSON variant: each inner list is one row, with values in column order.
     */
    private void readRowData(List<List> rd) throws Exception {
        int[] types = metaData.getColumnTypes();
        DateFormat dateFormat = DataPacketSerializer.createDateFormat();
        for (List r : rd) {
            addRow(r, types, dateFormat);
        }
    }

    /**
     * Each attribute name is looked up as a column name with metaData.indexOf. Attributes that
     * match no column are ignored, and columns that have no attribute stay null in the row array.
     */
    private void addRow(Element row, int[] colTypes, DateFormat dateFormat) throws Exception {
        NamedNodeMap attrs = row.getAttributes();
        Object[] robj = new Object[colTypes.length];
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            String v = attr.getNodeValue();
            int idx = metaData.indexOf(attr.getNodeName());
            if (idx >= 0) {
                robj[idx] = DataPacketSerializer.stringToDataObject(colTypes[idx], v, dateFormat);
            }
        }
        addRow(robj);
    }

    /**
     * Values are matched to columns by position. Strings are parsed according to the column type,
     * and other values, including null, are stored as they are. A shorter list leaves the trailing
     * columns null; a list longer than the column count throws ArrayIndexOutOfBoundsException.
     */
    private void addRow(List<Object> row, int[] colTypes, DateFormat dateFormat) throws Exception {
        Object[] robj = new Object[colTypes.length];
        int i = 0;
        for (Object fld : row) {
            if (fld instanceof String) {
                robj[i] = DataPacketSerializer.stringToDataObject(colTypes[i], (String) fld, dateFormat);
            } else {
                robj[i] = fld;
            }
            i++;
        }
        addRow(robj);
    }

    /* end internal functions for read data */

    /**
     * Конвертирует DataSet в JSON
     */
    public String toJSON(final SessionContext context) throws Exception {
        return toJSON(context, (SerializeSchema)null);
    }
    public String toJSON(final SessionContext context, SerializeSchema data) throws Exception {
        return toJSON(context, data, true);
    }
    /**
     * Builds a map with "rowdata" and "eof" always present. "metadata" is added only when
     * metaDataOut is set, and "sqlquery" only when a remote reference was set. A non-null data
     * schema is placed under "rowdata" instead of the rows. When dateToFunc is true, dates are
     * written in the serializer's date-function form; otherwise they use the pattern
     * yyyy-MM-dd'T'HH:mm:ss. String trimming is always on for JSON, whatever trimStrings says. LOB
     * values go through JSONWriter, which needs the context to create temp files.
     */
    public String toJSON(final SessionContext context, SerializeSchema data, boolean dateToFunc) throws Exception {
        Map<String, Object> ret = new HashMap<>();
        if (metaDataOut) ret.put("metadata", metaData.getColumnInfoList());
        ret.put("rowdata", (data == null) ? rowData : data);    // dataset
        if (sqlquery != null) ret.put("sqlquery", sqlquery.getHandle());
        ret.put("eof", this.isEof());

        StringWriter out = new StringWriter();
        JSONWriter s = new JSONWriter(out, context);
        if (dateToFunc) s.setDateFunc(true);
        else s.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        s.setTrimStrings(true);
        s.serialize(ret);
        return out.toString();
    }

    /**
     * Конвертирует DataSet в XML
     */
    public void toXML(Node node) throws Exception {
        // Appends a DATAPACKET element with Version="2.0" under node, using node's owner document
        // to create elements. Each row becomes a ROW element whose attributes are named c1..cN by
        // 1-based column position; a value of 7 in the third column, for example, becomes c3="7".
        Document doc = node.getOwnerDocument();
        Element root = doc.createElement(DataPacket.DATAPACKET);
        root.setAttribute("Version", "2.0");
        node.appendChild(root);
        if (metaDataOut) {
            metaData.toXML(root);
        }
        Element rowdataEl = doc.createElement(DataPacket.ROWDATA);
        root.appendChild(rowdataEl);
        int colCount = metaData.getColumnCount();
        int[] colTypes = metaData.getColumnTypes();
        DateFormat dateFormat = DataPacketSerializer.createDateFormat();
        for (Object[] row : rowData) {
            Element rowEl = doc.createElement(DataPacket.ROW);
            rowdataEl.appendChild(rowEl);
            for (int i = 0; i < colCount; i++) {
                int sqltype = colTypes[i];
                // Null values are left out, and so are BLOB-kind columns unless fetchblob is set,
                // so reading the XML back yields null for those cells.
                if ((!SqlUtils.sqlTypeIsBlob(sqltype) || fetchblob) && (row[i] != null)) {
                    rowEl.setAttribute("c" + (i + 1), DataPacketSerializer.dataObjectToString(sqltype, row[i], dateFormat));
                }
            }
        }

    }

    /**
     * Конвертирует DataSet в рескордсет
     */
    public void toResultSet(ResultSet rs) throws SQLException {
        // The result set must be updatable. Values are copied by position for as many columns as
        // the result set has, so each row array needs at least that many entries. After all
        // inserts the cursor returns to the current row and is then placed before the first row,
        // ready for iteration.
        ResultSetMetaData md = rs.getMetaData();
        int colCount = md.getColumnCount();
        for (Object[] row : rowData) {
            rs.moveToInsertRow();
            for (int i = 1; i <= colCount; i++) {
                rs.updateObject(i, row[i - 1]);
            }
            rs.insertRow();
        }
        rs.moveToCurrentRow();
        rs.beforeFirst();
    }

    /**
     * Emits the start/end calls in nested order: data packet, optional metadata (only with
     * metaDataOut), row data, end row data, end data packet.
     */
    public void serialize(DataPacketSerializer s) throws Exception {
        s.startDataPacket();
        if (metaDataOut) {
            metaData.serialize(s);
        }
        s.startRowData();
        serializeRows(s);
        s.endRowData();
        s.endDataPacket();
    }

    public void serializeRows(DataPacketSerializer s) throws Exception {
        int colCount = metaData.getColumnCount();
        int[] colTypes = metaData.getColumnTypes();
        for (Object[] row : rowData) {
            s.startRow();
            for (int i = 0; i < colCount; i++) {
                int sqltype = colTypes[i];
                /* Поля с BLOB обрабатывать только в случае запроса с BLOB (memo) данными */
                if ((!SqlUtils.sqlTypeIsBlob(sqltype) || fetchblob) && (row[i] != null)) {
                    // When stringUni is on and the column is a unicode string type, the value is
                    // cast to String, encoded with StringUniEncoder and written raw; such cells
                    // must therefore hold String objects.
                    if (stringUni && SqlUtils.sqlTypeIsUniString(sqltype, stringUni)) {
                        s.setRawValue("c" + (i + 1), sqltype, StringUniEncoder.encode((String) row[i]));
                    }
                    else {
                        s.setValue("c" + (i + 1), sqltype, row[i]);
                    }
                }
            }
            s.endRow();
        }
    }

    /**
     * Признак конца набора данных
     */
    public boolean isEof() {
        return eof;
    }

    /**
     * Признак конца набора данных
     */
    public void setEof(boolean value) {
        // fetchData overwrites this flag each time it runs, so a manual value lasts only until the
        // next fetch.
        eof = value;
    }


    /**
     * Количество записей
     */
    public int getRecordCount() {
        // Counts rows added through addRow and unionRows; fetchData resets it to 0 before it
        // starts reading.
        return recordCount;
    }

    /**
     * Информация о полях метаданных
     */
    public SQLMetaData getMetaData() {
        return metaData;
    }

    /**
     * Установка/снятие выгрузки метаданных датасета
     */
    public void setMetaDataOut(boolean value) {
        metaDataOut = value;
    }

    /**
     * Выгрузка метаданных датасета
     */
    public boolean isMetaDataOut() {
        return metaDataOut;
    }

    /**
     * Примерный размер записи в символах
     */
    public int getRecordSize() {
        // Stays 0 for packets built with the no-argument or XML-string constructors, because only
        // the metadata-based constructors compute it.
        return recordSize;
    }

    /**
     * Установка/снятие признака выгрузки полей BLOB
     */
    public void setFetchblob(boolean fetchblob) {
        this.fetchblob = fetchblob;
    }

    /**
     * Получение признака выгрузки полей BLOB
     */
    public boolean isFetchblob() {
        return fetchblob;
    }

    /**
     * Признак выгрузки ASCI строк
     */
    public void setStringUni(boolean set) {
        this.stringUni = set;
    }

    /**
     * Признак выгрузки ASCI строк
     */
    public boolean isStringUni() {
        return stringUni;
    }

    //todo сделать проверку на соответствие кол-ва полей

    /**
     * Добавляет строку в набор данных
     */
    public void addRow(Object[] row) throws SQLException {
        // With trimStrings on, char[] cells are first turned into Strings. String cells are then
        // trimmed at both ends and have any trailing regex whitespace removed, so "  ab \t"
        // becomes "ab". The array itself is stored without copying and without checking its length
        // against the column count.
        if (trimStrings) for (int i = 0; i < row.length; i++) if (row[i] != null) {
            if (row[i] instanceof char[]) row[i] = new String((char[]) row[i]);
            if (row[i] instanceof String)
                row[i] = ((String)row[i]).trim().replaceAll("\\s+$","");
        }
        rowData.add(row);
        recordCount++;
    }

    /**
     * Добавляет пачку дпнных
     */
    public void unionRows(DataPacket dp) {
        // Appends dp's row arrays by reference, so both packets share the same arrays. No trimming
        // is done and column layouts are not compared.
        rowData.addAll(dp.rowData);
        recordCount += dp.rowData.size();

    }

    /**
     * Конвертирует DataSet в текст XML с кодировкой encoding
     */
    public String toXMLString(String encoding) throws java.io.IOException {
        // A null encoding defaults to Windows-1251, which is passed to the serializer. Any
        // serialization failure is rethrown wrapped in an IOException.
        if (encoding == null) encoding = "Windows-1251";
        StringWriter out = new StringWriter();
        DataPacketSerializer s = new DataPacketSerializer(out, encoding);
        try {
            serialize(s);
        }
        catch (Exception ex) {
            throw new java.io.IOException(ex);
        }
        return out.toString();
    }

    /**
     * Конвертирует DataSet в текст XML с кодировкой encoding
     */
    public String toXMLString() throws java.io.IOException {
        return toXMLString(null);
    }

    /* internal functions for fetch data */
    private void fetchData(ResultSet rs, int len, boolean fetchblob) throws SQLException {
        // A negative len is treated as no limit. If the cursor is already past the last row, eof
        // is set and nothing is read. Otherwise eof becomes true only when next() returns false
        // inside the loop. With len=2 and five rows left, two rows are read and eof stays false,
        // leaving the cursor on the second row for a later fetch. With len=5 and three rows left,
        // the fourth next() fails and eof becomes true.
        if (len < 0) len = Integer.MAX_VALUE;
        if (rs.isAfterLast()) {
            eof = true;
            return;
        }
        int colCount = metaData.getColumnCount();
        int[] colTypes = metaData.getColumnTypes();
        recordCount = 0;
        eof = false;
        for (; len > 0; len--) {
            if (! rs.next()) {
                eof = true; break;
            }
            Object[] row = new Object[colCount];
            for (int i=0; i<colCount; i++) {
                int sqltype = colTypes[i];
                // Columns that SqlUtils.sqlTypeIsBlob reports stay null unless fetchblob is set.
                // CLOB, BLOB, LONGVARCHAR and LONGNVARCHAR are read as byte arrays; other
                // BLOB-kind types are read with getObject.
                if (SqlUtils.sqlTypeIsBlob(sqltype)) {
                    if (fetchblob) {
                        if (sqltype == Types.CLOB ||
                            sqltype == Types.BLOB ||
                            sqltype == Types.LONGVARCHAR ||
                            sqltype == Types.LONGNVARCHAR)
                            row[i] = rs.getBytes(i+1);
                        else row[i] = rs.getObject(i+1);
                    }
                }
                else {
                    row[i] = rs.getObject(i+1);
                }
            }
            addRow(row);
        }
    }

    /**
     * Overrides the LOB hooks of JSONSerializer: each LOB's content is written to a new temp file
     * from the session context, and only that file's name is written into the JSON as a string.
     * The 1024-byte buf belongs to this writer instance and is reused for every BLOB copy.
     */
    private class JSONWriter extends JSONSerializer
    {
       final SessionContext context;
       byte[] buf = new byte[1024];
       public JSONWriter(Writer out, SessionContext context)
       {
          super(out);
          this.context = context;
       }

       @Override
       protected void writeBlob(java.sql.Blob b) throws Exception    // сохраняем BLOB и пишем ссылку на его данные
       {
          // Copies exactly b.length() bytes in chunks of up to 1024 bytes. A read that returns 0
          // or -1 before all bytes have arrived throws an exception, and the file stream is closed
          // in either case.
          File f = context.createTempFile();
          OutputStream out = new FileOutputStream(f);
          try {
             InputStream s = b.getBinaryStream();
             long len = b.length();
             long rcv = 0;
             while (rcv < len) {
                int r = s.read(buf);
                if(r <= 0) throw new Exception("Ошибка чтения данных");
                out.write(buf, 0, r);
                rcv += r;
             }
          } finally {
             out.close();
          }
          writeString(f.getName());
       }

       @Override
       protected void writeBlob(byte[] b) throws Exception    // сохраняем BLOB и пишем ссылку на его данные
       {
          // The whole array is written in a single call; the file name is written only after the
          // file has been closed.
          File f = context.createTempFile();
          OutputStream out = new FileOutputStream(f);
          try {
             out.write(b);
          } finally {
             out.close();
          }
          writeString(f.getName());
       }

       @Override
       protected void writeClob(java.sql.Clob c) throws Exception    // сохраняем CLOB и пишем ссылку на его данные
       {
          // The CLOB's characters are encoded as UTF-8, and its length is counted in characters,
          // not bytes. The flush is needed because OutputStreamWriter buffers characters and only
          // the underlying stream is closed in finally; without it the tail of the text could be
          // missing from the file.
          File f = context.createTempFile();
          OutputStream out = new FileOutputStream(f);
          try {
             Reader s = c.getCharacterStream();
             Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
             char[] cbuf = new char[1024];
             long len = c.length();
             long rcv = 0;
             while (rcv < len) {
                int r = s.read(cbuf);
                if(r <= 0) throw new Exception("Ошибка чтения данных");
                w.write(cbuf, 0, r);
                rcv += r;
             }
             w.flush();
          } finally {
             out.close();
          }
          writeString(f.getName());
       }
    }

    /* end internal functions for fetch data */

    // Midas Types


    private static Map<String, Integer> typeMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    static {
        typeMap.put(TYPE_i4.toLowerCase(), Types.INTEGER);
        typeMap.put(TYPE_r8.toLowerCase(), Types.DOUBLE);
        typeMap.put(TYPE_dateTime.toLowerCase(), Types.TIMESTAMP);
        typeMap.put(TYPE_string.toLowerCase(), Types.CHAR);
        typeMap.put(TYPE_binhex.toLowerCase(), Types.BLOB);
        typeMap.put(TYPE_string_uni.toLowerCase(), Types.CHAR);
    }

    public static int getTypeByMidasName(String name) throws SQLException {
        // The name is lower-cased before lookup, so "DateTime" finds the "datetime" key and yields
        // Types.TIMESTAMP. A name that is not in the table throws SQLException.
        Integer t = typeMap.get(name.toLowerCase());
        if (t == null) throw new SQLException(String.format("Неизвестный тип: %s", name));
        return t;
    }

    public static String getMidasNameByType(int sqlType) {
        return getMidasNameByType(sqlType, false);
    }
    
    /**
     * Groups java.sql.Types codes into the short names: integer kinds and BOOLEAN become i4, all
     * fixed and floating numeric kinds become r8, DATE/TIME/TIMESTAMP become dateTime, and binary
     * and long text types, CLOB included, become bin.hex. Character types become string, or
     * string.uni when stringUni is true. Any other code throws RuntimeException; for example,
     * Types.DECIMAL yields "r8" and Types.BIGINT yields "i4".
     */
    public static String getMidasNameByType(int sqlType, boolean stringUni) {
        String ret;
        switch (sqlType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BOOLEAN: {
                ret = TYPE_i4;
                break;
            }

            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE: {
                ret = TYPE_r8;
                break;
            }

            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR: {
                if (stringUni) ret = TYPE_string_uni; else ret = TYPE_string;
                break;
            }

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            {ret = TYPE_dateTime;
            break;
        }

        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
        case Types.CLOB:
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:{
            ret = TYPE_binhex;
            break;
        }

        default:
            throw new RuntimeException(String.format("Тип поля не поддерживается: %s", SqlUtils.sqlTypeToString(sqlType)));
        }
        return ret;
    }

    /**
     * Only CHAR gets FixedChar; VARCHAR and NCHAR fall through to null. Binary types get Binary,
     * CLOB and long text types get Text, and null means the type has no subtype.
     */
    public static String getMidasSubNameByType(int sqlType) {
        String ret;
        switch (sqlType) {
        	case Types.CHAR:{
                ret = SUBTYPE_FixedChar;
                break;
            }
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:{
                ret = SUBTYPE_Binary;
                break;
            }
        case Types.CLOB:
        case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:{
                ret = SUBTYPE_Text;
                break;
            }
            default:
                ret = null;
        }
        return ret;
    }

    /**
     * Remote query handler
     */
    public void setSqlquery(RemoteRef sqlquery) {
        // Once set, toJSON includes this reference's handle under the "sqlquery" key.
        this.sqlquery = sqlquery;
    }
}
