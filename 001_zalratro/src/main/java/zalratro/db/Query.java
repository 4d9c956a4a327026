/*
 * Parses SQL text once through the zalratro SQL Parser, then runs it through JDBC, and rewrites it
 * for Oracle or MSSQL as the connection needs. setSQL, and the setters that change parsing,
 * rebuild the shared QueryInfo (qinfo) and the Param lists. The QueryInfo is taken from a
 * process-wide cache keyed by the text plus every parse-affecting setting, so identical queries
 * are parsed once. At open or execute, the driver type is resolved, the prepared SQL is converted
 * for that driver and the input parameters are bound. open keeps the resulting QueryResultSet in
 * cursor until that set is closed. Parameter values must be set after setSQL, because preparation
 * discards them.
 */
package zalratro.db;

import biz.zalratro.sql.Parser;
import biz.zalratro.sql.SQLAction;
import biz.zalratro.sql.Scanner;
import biz.zalratro.sql.Tokens;

import zalratro.db.meta.ColumnInfo;
import zalratro.utils.PushoutHashtable;
import zalratro.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import oracle.jdbc.OraclePreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для выполнения SQL-оператора и хранимых процедур в БД Interbase/Firebird.
 * Кроме того, добавлена поддержка выполнения sql-запросов в базе данных Oracle:
 * ib-синтаксис автоматически переводится на oracle-диалект и выполняется в базе Oracle.
 */
public class Query implements Cloneable {
    private static final Logger logger = LoggerFactory.getLogger(Query.class);

    /**
     * Built once in the static block further down; each create overload uses it to make an empty
     * CachedRowSet.
     */
    private static final RowSetFactory rowSetFactory;

    private String sqlText = null;

    private QueryInfo qinfo = null;

    /**
     * Holds every parameter in placeholder order, input parameters first and then return
     * parameters; inParams and returnParams hold the same Param objects, so a value set through
     * params is what sendParams binds.
     */
    private List<Param> params = new ArrayList<>();
    private List<Param> inParams = new ArrayList<>();
    private List<Param> returnParams = new ArrayList<>();

    /**
     * Wrapper of the last result opened or set here; QueryResultSet.close sets it back to null.
     */
    private QueryResultSet cursor;

    /**
     * When true (the default), Oracle connections receive the prepared SQL unchanged; false routes
     * it through the reflective ib2ora converter in convertSQL.
     */
    private boolean noConvertFlag = true;

    /**
     * Keys are upper-cased, so procedure replacement is case-insensitive; the parser subclass in
     * prepareQuery reads it.
     */
    private final Map<String, String> procNameMap = new HashMap<>();

    /**
     * typeMapping is keyed by the upper-cased source type; omitTypeLength holds upper-cased target
     * type names whose length and precision are dropped.
     */
    private final Map<String, String> typeMapping = new HashMap<>();
    private final Set<String> omitTypeLength = new HashSet<>();

    /**
     * These flags, together with the three collections above, are part of the cache key in
     * getQueryInfo, so changing any of them can yield a different QueryInfo.
     */
    private boolean appendOffsetRows = false;
    private boolean forceWithRecursive = false;

    private boolean postgreSql = false;

    private boolean mssqlDeclareVariables = false;

    public Query(String sqlText) throws SQLException {
        setSQL(sqlText);
    }

    public Query() {
    }

    /**
     * The copy gets fresh Param objects holding the same type and value, so setting values on it
     * leaves this query untouched; membership in inParams and returnParams is carried over by
     * contains on the old objects. cursor is reset so the copy never shares an open result, and
     * qinfo must already be set.
     */
    public Query clone() throws CloneNotSupportedException {
        Query q = (Query) super.clone();
        q.sqlText = this.sqlText;
        q.qinfo = this.qinfo.clone();
        q.cursor = null;
        q.params = new ArrayList<>();
        q.inParams = new ArrayList<>();
        q.returnParams = new ArrayList<>();
        for (Param p : params) {
            Param c = new Param(p.index, p.name);
            c.setValue(p.dataType, p.value);
            q.params.add(c);
            if (inParams.contains(p)) q.inParams.add(c);
            if (returnParams.contains(p)) q.returnParams.add(c);
        }
        return q;
    }

    /**
     * Reparses the text, or takes it from the cache, and rebuilds all parameters, so previously
     * set values are lost.
     */
    public void setSQL(String sqlText) throws SQLException {
        this.sqlText = sqlText;
        prepareSQL();
    }

    public String getSQL() {
        return this.sqlText;
    }

    public void setNoConvertFlag(boolean noConvertFlag) {
        this.noConvertFlag = noConvertFlag;
    }

    public boolean isNoConvertFlag() {
        return noConvertFlag;
    }

    /**
     * Re-prepares only when the value actually changes and SQL is already set; this also resets
     * every parameter value.
     */
    public void setAppendOffsetRows(boolean appendOffsetRows) throws SQLException {
        if (appendOffsetRows != this.appendOffsetRows) {
            this.appendOffsetRows = appendOffsetRows;
            if (sqlText != null) prepareSQL();
        }
    }

    public boolean isAppendOffsetRows() {
        return appendOffsetRows;
    }

    /**
     * Принудительно добавлять WITH RECURSIVE
     */
    public void setForceWithRecursive(boolean forceWithRecursive) {
        // Does not re-prepare, so the flag takes effect at the next setSQL.
        this.forceWithRecursive = forceWithRecursive;
    }

    public boolean getForceWithRecursive() {
        return forceWithRecursive;
    }

    public boolean isPostgreSql() {
        return postgreSql;
    }

    /**
     * Like setForceWithRecursive, this affects only the next preparation.
     */
    public void setPostgreSql(boolean postgreSql) {
        this.postgreSql = postgreSql;
    }

    /**
     * In this mode the parser writes parameters as @ plus the parameter's number, and convertSQL
     * prepends a DECLARE for each parameter when the connection is MSSQL; changing the value
     * re-prepares and resets parameter values.
     */
    public void setDeclareVariablesMSSQL(boolean declareVariables) throws SQLException {
        if (declareVariables != mssqlDeclareVariables) {
            mssqlDeclareVariables = declareVariables;
            if (sqlText != null) prepareSQL();
        }
    }

    /**
     * Affects only the next preparation; already parsed SQL keeps the old procedure name.
     */
    public void setProcReplacement(String from, String to) {
        procNameMap.put(from.toUpperCase(), to);
    }

    private String getProcReplacement(String name) {
        return procNameMap.get(name.toUpperCase());
    }

    /**
     * Entries with a null key or value are skipped, and the others overwrite existing mappings for
     * the same upper-cased name.
     */
    public void setProcReplacement(Map<String, String> map) {
        for (String from : map.keySet()) {
            String to = map.get(from);
            if (from != null && to != null) {
                procNameMap.put(from.toUpperCase(), to);
            }
        }
    }

    /**
     * Like the procedure replacements, this takes effect at the next preparation.
     */
    public void setTypeMapping(String sourceType, String destType) {
        typeMapping.put(sourceType.toUpperCase(), destType);
    }

    public void setTypeMapping(Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet())
            setTypeMapping(e.getKey(), e.getValue());
    }

    /*
     * Исключить для типа длину
     */
    public void setOmitTypeLength(String typeName) {
        // formatTypeSpecification checks this set against the mapped target name, so it only
        // matters for types reached through typeMapping.
        omitTypeLength.add(typeName.toUpperCase());
    }

    public int getSQLAction() {
        // 0 means no SQL has been prepared yet; otherwise the value is the parser's SQLAction id.
        if (qinfo == null) {
            return 0;
        }
        return qinfo.sqlaction_id;
    }

    /* Отдать подготовленный запрос */
    public String getPreparedSQL() {
        if (qinfo == null)
            return null;
        return qinfo.preparedSQL;
    }

    /* Отдать список таблиц */
    public Collection<String> getEnableTables() {
        if (qinfo == null)
            return null;
        // Read-only view of the table names the parser collected.
        return Collections.unmodifiableCollection(qinfo.tables);
    }

    /* Отдать маску действий по таблице */
    public int getTableActionMask(String tableName) {
        if (qinfo == null || tableName == null)
            return 0;
        // The name is upper-cased before lookup, so it matches only keys the parser stored in
        // upper case; unknown tables give 0.
        tableName = tableName.toUpperCase();
        return qinfo.tableActionMask.containsKey(tableName) ? qinfo.tableActionMask.get(tableName) : 0;
    }

    /* Отдать список процедур */
    public Collection<String> getEnableProcedures() {
        if (qinfo == null)
            return null;
        return Collections.unmodifiableCollection(qinfo.procedures);
    }

    public ResultSet getCursor() {
        // Null before open or setCursor, and again after the wrapped set is closed.
        return cursor;
    }

    public void setCursor(ResultSet rs) throws SQLException {
        // Wraps an existing result with no statement, so closing it closes only that result and
        // clears cursor.
        this.cursor = new QueryResultSet(null, this, rs);
    }

    public ResultSet open(Connection c) throws SQLException {
        // Only SELECT statements may be opened; everything else must go through execute.
        if (qinfo.sqlaction_id != SQLAction.SELECT)
            throw new SQLException("SQL-выражение не является запросом");
        DriverType driver = getDriverType(c);
        PreparedStatement sql = c.prepareStatement(convertSQL(qinfo.preparedSQL, driver));
        sendParams(sql, driver);
        // The QueryResultSet constructor executes the statement; closing the returned set also
        // closes the statement.
        cursor = new QueryResultSet(sql, this);
        return cursor;
    }

    public ResultSet create(RowSetMetaData mrs) throws SQLException {
        // Builds an empty in-memory row set from given metadata without touching any database.
        CachedRowSet rs = rowSetFactory.createCachedRowSet();
        rs.setMetaData(mrs);
        return rs;
    }

    /**
     * Columns are numbered from 1 in list order and all are marked nullable; for two ColumnInfo
     * entries the count is 2 and they become columns 1 and 2.
     */
    public ResultSet create(List<ColumnInfo> cols) throws SQLException {
        CachedRowSet rs = rowSetFactory.createCachedRowSet();
        RowSetMetaData mrs = (RowSetMetaData) rs.getMetaData();
        mrs.setColumnCount(cols.size());
        int idx = 1;
        for (ColumnInfo c : cols) {
            mrs.setColumnName(idx, c.name);
            mrs.setColumnType(idx, c.sqlType);
            mrs.setNullable(idx, ResultSetMetaData.columnNullable);
            idx++;
        }
        rs.setMetaData(mrs);
        return rs;
    }

    public ResultSet create(ResultSetMetaData rsmd) throws SQLException {
        CachedRowSet rs = rowSetFactory.createCachedRowSet();
        // A fresh RowSetMetaDataImpl is installed first so that getMetaData can be cast to
        // RowSetMetaData and filled; only name, label and type are copied, and every column is
        // made nullable.
        rs.setMetaData(new RowSetMetaDataImpl());
        RowSetMetaData mrs = (RowSetMetaData) rs.getMetaData();
        mrs.setColumnCount(rsmd.getColumnCount());
        for (int idx = 1; idx <= rsmd.getColumnCount(); idx++) {
            mrs.setColumnName(idx, rsmd.getColumnName(idx));
            mrs.setColumnLabel(idx, rsmd.getColumnLabel(idx));
            mrs.setColumnType(idx, rsmd.getColumnType(idx));
            mrs.setNullable(idx, ResultSetMetaData.columnNullable);
        }
        rs.setMetaData(mrs);
        return rs;
    }

    public int execute(Connection c) throws SQLException {
        // Temp-table statements run as plain text through a Statement, with no driver conversion
        // and no parameter binding, and report 0 rows.
        if (qinfo.sqlaction_id == SQLAction.TEMPTABLE) {
            Statement sql = c.createStatement();
            try {
                sql.execute(qinfo.preparedSQL);
            } finally {
                sql.close();
            }
            return 0;
        } else {
            DriverType driver = getDriverType(c);
            PreparedStatement sql = c.prepareStatement(convertSQL(qinfo.preparedSQL, driver),
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            try {
                sendParams(sql, driver);
                // Return parameters are used only for UPDATE-type statements that declared some;
                // other statements run the same way on every driver.
                boolean dmlReturn = qinfo.sqlaction_id == SQLAction.UPDATE && !returnParams.isEmpty();
                List<Param> plist = null;
                if (dmlReturn) {
                    // Return parameters must be registered before executeUpdate and read after it,
                    // since their data comes back from the execution itself.
                    plist = registerReturnParams(sql);
                }
                int ret = sql.executeUpdate();
                if (dmlReturn) {
                    readReturnParams(sql, plist);
                }
                return ret;
            } finally {
                sql.close();
            }
        }

    }

    private static DriverType getDriverType(Connection c) throws SQLException {
        // A ConnectionInfo carries its driver type through its alias; any other connection is
        // classified by DriverType.byConnection.
        if (c instanceof ConnectionInfo) {
            return ((ConnectionInfo) c).getAlias().getDriverInfo().getDriverType();
        } else {
            return DriverType.byConnection(c);
        }
    }

    /**
     * Loads the converter by class name at runtime and invokes its process(String); every call
     * creates a new converter instance.
     */
    class ib2OraWrapper {
        private java.lang.reflect.Method mProcess;
        private Class cls;

        ib2OraWrapper(Class<?> cls) throws Exception {
            this.cls = cls;
            mProcess = cls.getMethod("process", new Class[]{String.class});
        }

        public String process(String sql) throws Exception {
            return (String) mProcess.invoke(cls.newInstance(), new Object[]{sql});
        }
    }

    /**
     * Created lazily on the first Oracle conversion and reused afterwards.
     */
    private ib2OraWrapper oraConvertor;

    private String convertSQL(String sql, DriverType driverType) throws SQLException {
        switch (driverType) {
            case ORACLE:
                // Any failure while loading or running the converter surfaces as an SQLException
                // carrying only its message.
                if (!noConvertFlag) {
                    try {
                        if (oraConvertor == null)
                            oraConvertor = new ib2OraWrapper(Class.forName("zalratro.ib2ora.Ib2Ora"));
                        sql = oraConvertor.process(sql);
                    } catch (Exception e) {
                        throw new SQLException("ib2ora problem: " + e.getMessage());
                    }
                }
                break;
            case MSSQL: {
                // One DECLARE line per parameter, return parameters included, each ending in a ?
                // that sendParams binds by the parameter's index; for parameter 1 holding "abc"
                // the line is DECLARE @1 VARCHAR(3) =?; followed by CRLF.
                if (mssqlDeclareVariables) {
                    StringBuilder buf = new StringBuilder();
                    for (Param p : params) {
                        buf.append(String.format("DECLARE @%s %s =?;", p.index, getVariableDataTypeMSSQL(p.value)));
                        buf.append("\r\n");
                    }
                    buf.append(sql);
                    sql = buf.toString();
                }
            }
        }
        return sql;
    }

    /**
     * java.sql.Date and java.sql.Time are tested before java.util.Date because they extend it;
     * Timestamp therefore becomes DATETIME. An empty string still gets VARCHAR(1), null gets INT
     * and unknown types get VARCHAR(255).
     */
    private static String getVariableDataTypeMSSQL(Object value) {
        if (value == null) {
            return "INT";
        } else if (value instanceof String) {
            return String.format("VARCHAR(%s)", Math.max(1, ((String) value).length()));
        } else if (value instanceof Integer) {
            return "INT";
        } else if (value instanceof Number) {
            return "FLOAT";
        } else if (value instanceof java.sql.Date) {
            return "DATE";
        } else if (value instanceof java.sql.Time) {
            return "TIME";
        } else if (value instanceof java.util.Date) {
            return "DATETIME";
        } else if (value instanceof byte[] || value instanceof Blob) {
            return "VARBINARY(MAX)";
        } else {
            return "VARCHAR(255)";
        }
    }

    /* Считать LOBы */
    private void readReturnParams(PreparedStatement statement, List<Param> plist) throws SQLException {
        // Works only with Oracle statements: column n of each returned row is the blob for the
        // n-th entry of plist, and that parameter's byte[] is written into it.
        if (statement instanceof OraclePreparedStatement) {
            OraclePreparedStatement oraStatement = (OraclePreparedStatement) statement;
            ResultSet rs = oraStatement.getReturnResultSet();
            try {
                while (rs.next()) {
                    int index = 0;
                    for (Param p : plist) {
                        index++;
                        p.writeBlobData(rs.getBlob(index));
                    }
                }
            } finally {
                rs.close();
            }
        } else {
            throw new SQLException("Возвращаемые параметры не поддерживаются");
        }
    }

    /* Пометить LOBы, как возвращаемые */
    private List<Param> registerReturnParams(PreparedStatement statement) throws SQLException {
        // Only return parameters whose type is a blob are registered, and the order of the
        // returned list fixes the column order readReturnParams relies on.
        if (statement instanceof OraclePreparedStatement) {
            List<Param> ret = new ArrayList<>();
            OraclePreparedStatement oraStatement = (OraclePreparedStatement) statement;
            for (Param p : returnParams) {
                if (p.isBlob()) {
                    oraStatement.registerReturnParameter(p.index, Types.BLOB);
                    ret.add(p);
                }
            }
            return ret;
        } else {
            throw new SQLException("Возвращаемые параметры не поддерживаются");
        }
    }

    private static boolean isFirebirdStatement(java.sql.Statement sql) {
        // Drivers are recognised by class-name prefix, which avoids a compile-time dependency on
        // the Firebird and PostgreSQL drivers.
        return sql.getClass().getName().startsWith("org.firebirdsql.jdbc.");
    }

    private static boolean isPgStatement(java.sql.Statement sql) {
        return sql.getClass().getName().startsWith("org.postgresql.jdbc.");
    }

    private static boolean isSupportParamTypes(java.sql.Statement sql) {
        return isFirebirdStatement(sql) || isPgStatement(sql);
    }

    private void sendParams(PreparedStatement sql, DriverType driverType) throws SQLException {
        // Only Firebird and PostgreSQL statements are asked for parameter metadata; their reported
        // types overwrite the types inferred in setValue.
        boolean supportsParamTypes = isSupportParamTypes(sql);
        ParameterMetaData md = supportsParamTypes ? sql.getParameterMetaData() : null;
        // Only input parameters are bound; return parameters are handled by the register and read
        // steps in execute.
        for (Param p : inParams) {
            if (supportsParamTypes) {
                p.dataType = md.getParameterType(p.index);
            }
            Object val = p.value;
            int type = p.dataType;
            // On PostgreSQL, a blob-typed value goes through toBlob, and an empty string for a
            // numeric type is sent as NULL; for example, "" bound to an INTEGER parameter ends in
            // setNull(index, INTEGER).
            if (isPgStatement(sql) && SqlUtils.sqlTypeIsBlob(type)) {
                try {
                    val = toBlob(val);
                } catch (Exception ex) {
                    throw new SQLException(ex);
                }
            } else
            if (isPgStatement(sql) && val != null && val.toString().isEmpty() &&
                    (p.dataType == Types.INTEGER || p.dataType == Types.BIGINT || p.dataType == Types.BIT ||
                            p.dataType == Types.DECIMAL || p.dataType == Types.DOUBLE || p.dataType == Types.FLOAT ||
                            p.dataType == Types.REAL || p.dataType == Types.SMALLINT)) {
                // pg не умеет пустые строки превращать в цифры
                val = null;
            } else {
                val = SqlUtils.toSqlObject(val, p.dataType);
            }
            // The type is passed in both branches, so a NULL still carries the declared or
            // inferred type.
            if (val != null) {
                sql.setObject(p.index, val, type);
            } else {
                sql.setNull(p.index, type);
            }
            logger.debug("Query.sendParams: " + p);
        }
    }

    /**
     * Only a String is changed, encoded as Cp1251 bytes; null, byte arrays, blobs and anything
     * else pass through as they are.
     */
    private Object toBlob(Object val) throws Exception {
        if (val == null)
            return null;
        if (val instanceof Blob) {
            return val;
        } else if (val instanceof byte[]) {
            return val;
        } else if (val instanceof String) {
            return ((String) val).getBytes("Cp1251");
        } else {
            return val;
        }
    }

    public int getParamCount() {
        // Counts input and return parameters together.
        return params.size();
    }

    public void setParam(int index, Object obj) {
        // index is the 0-based position in params, while Param.index is the 1-based placeholder
        // number, so setParam(0, x) sets placeholder 1; the type is inferred from x.
        params.get(index).setValue(obj);
    }

    public void setParam(String name, Object value) throws SQLException {
        // Значение проставляется всем параметрам с этим именем,
        // например, одно значение идентификатора организации для
        // нескольких параметров с именем orgid.
        int count = 0;
        // Names are compared ignoring case.
        for (int i = 0; i < params.size(); i++) {
            Param tmp = params.get(i);
            if (tmp.name.equalsIgnoreCase(name)) {
                tmp.setValue(value);
                count++;
            }
        }
        // Failing on no match catches misspelled names instead of silently ignoring them.
        if (count == 0) {
            throw new SQLException("Параметр " + name + " не найден.");
        }
    }

    public int getParamDataType(int index) {
        // 0-based position, like setParam(int, Object).
        return params.get(index).dataType;
    }

    public int getParamDataType(String name) throws SQLException {
        // Uses the first parameter with that name; duplicates are assumed to share type and value
        // because setParam(String) sets them all.
        int index = getParamIndex(name);
        if (index < 0) {
            throw new SQLException("Параметр " + name + " не найден.");
        }
        return getParamDataType(index);
    }

    public Object getParam(int index) {
        return params.get(index).value;
    }

    public Object getParam(String name) throws SQLException {
        int index = getParamIndex(name);
        if (index < 0) {
            throw new SQLException("Параметр " + name + " не найден.");
        }
        return getParam(index);
    }

    public String getParamName(int index) {
        return params.get(index).name;
    }

    public void clearParam(int index, int datatype) {
        // Records the type so the later setNull call in sendParams passes it to the driver.
        params.get(index).setNull(datatype);
    }

    public void clearParam(String name, int datatype) throws SQLException {
        int count = 0;
        // Обнуляются все одноименные параметры
        for (int i = 0; i < params.size(); i++) {
            Param tmp = params.get(i);
            if (tmp.name.equalsIgnoreCase(name)) {
                tmp.setNull(datatype);
                count++;
            }
        }
        if (count == 0) {
            throw new SQLException("Параметр " + name + " не найден.");
        }
    }

    public void clearParams() {
        // Keeps each parameter's data type and clears only the value.
        for (int i = 0; i < params.size(); i++)
            params.get(i).value = null;
    }

    public int getParamIndex(String name) {
        // First match ignoring case, returned as a 0-based position, or -1 when there is none.
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).name.equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public String toString() {
        // Requires prepared SQL, because qinfo is read without a null check.
        return String.format("query [type: %s; paramCount: %s]",
            SQLAction.toString(qinfo.sqlaction_id),
            params.size()
        );
    }

    // сбрасываем курсор
    protected void finalize() throws Throwable {
        // Only drops the reference; closing the cursor is left to QueryResultSet's own finalize.
        cursor = null;
    }

    // подготовка к выполнению запроса
    private void prepareSQL() throws SQLException {
        // qinfo has to be set first because prepareParams reads its parameter names.
        qinfo = getQueryInfo();
        prepareParams();
    }

    // подготовка параметров для запроса
    private void prepareParams() {
        // Values are discarded on every preparation.
        params.clear();
        inParams.clear();
        returnParams.clear();
        int index = 0;

        // Numbering carries on from the input parameters into the return parameters: names [ID,
        // NAME] with return [DATA] give indexes 1, 2 and 3. Repeated names get separate Param
        // objects.
        for (String t : qinfo.params) {
            Param p = new Param(++index, t);
            params.add(p);
            inParams.add(p);
        }

        for (String t : qinfo.returnParams) {
            Param p = new Param(++index, t);
            params.add(p);
            returnParams.add(p);
        }
    }

    /**
     * Умеем определять тип данных только по объекту
     *
     * @param obj Объект
     * @return Тип данных
     */
    public static int getTypeFromObject(Object obj) {
        // Checks go by exact runtime class, so a plain java.util.Date or a Character falls through
        // to OTHER, and null maps to NULL.
        if (obj == null) {
            return Types.NULL;
        }
        if (obj instanceof String) {
            return Types.CHAR;
        }
        if (obj instanceof BigDecimal) {
            return Types.NUMERIC;
        }
        if (obj instanceof Boolean) {
            return Types.BIT;
        }
        if (obj instanceof Byte) {
            return Types.TINYINT;
        }
        if (obj instanceof Short) {
            return Types.SMALLINT;
        } else if (obj instanceof Integer) {
            return Types.INTEGER;
        } else if (obj instanceof Long) {
            return Types.BIGINT;
        } else if (obj instanceof Float) {
            return Types.FLOAT;
        } else if (obj instanceof Double) {
            return Types.DOUBLE;
        }
        if (obj instanceof byte[]) {
            return Types.VARBINARY;
        } else if (obj instanceof java.io.InputStream) {
            return Types.LONGVARBINARY;
        } else if (obj instanceof java.io.Reader) {
            return Types.LONGVARCHAR;
        }
        if (obj instanceof java.sql.Date) {
            return Types.DATE;
        } else if (obj instanceof java.sql.Time) {
            return Types.TIME;
        } else if (obj instanceof java.sql.Timestamp) {
            return Types.TIMESTAMP;
        } else {
            return Types.OTHER;
        }
    }

    /**
     * One placeholder: its 1-based position, its name as the parser reported it, and its current
     * type and value.
     */
    public static class Param {

        // индекс параметра
        final int index;
        // имя параметра
        final String name;
        // тип данных
        int dataType;
        // текущее значение
        Object value;

        protected Param(int index, String name) {
            this.index = index;
            this.name = name;
            // The type stays NULL until a value or an explicit type is set.
            this.dataType = Types.NULL;
            value = null;
        }

        /**
         * Create parameter
         *
         * @param name  Имя параметра
         * @param value Значение параметра
         */
        public Param(String name, Object value) {
            // Index 0 ties this parameter to no placeholder.
            this(0, name);
            setValue(value);
        }

        /**
         * Записать значение параметра
         * По переданному значению определить тип данных
         *
         * @param value Значение параметра
         */
        public void setValue(Object value) {
            // The value is first normalised by SqlUtils.java2sql, and the type is inferred from
            // the normalised value, not the original.
            this.value = SqlUtils.java2sql(value);
            this.dataType = getTypeFromObject(this.value);
        }

        /**
         * Записать значение параметра и явно указать тип данных
         *
         * @param dataType Тип данных
         * @param val      Значение
         */
        public void setValue(int dataType, Object val) {
            // Stores the value unconverted and trusts the given type; clone uses this to copy
            // parameters exactly.
            value = val;
            this.dataType = dataType;
        }

        /**
         * Установить для элемента нулевое значение
         *
         * @param dataType Тип данных
         */
        public void setNull(int dataType) {
            value = null;
            this.dataType = dataType;
        }

        /**
         * Получить значение параметра
         */
        public Object getValue() {
            return value;
        }

        public boolean isNull() {
            return value == null;
        }

        @Override
        public String toString() {
            return String.format("%s [index: %s; type: %s; value: %s (%s)]", name, index, dataType, value, value!=null ? value.getClass().getName() : null);
        }

        public boolean isBlob() {
            return SqlUtils.sqlTypeIsBlob(dataType);
        }

        public void writeBlobData(java.sql.Blob b) throws SQLException {
            // Only byte[] values are written, starting at the first blob position; any other value
            // leaves the blob untouched. The stream is closed even if the write fails, and an
            // IOException is rethrown as an SQLException.
            if (value != null && value instanceof byte[]) {
                try {
                    if (value instanceof byte[]) {
                        OutputStream out = b.setBinaryStream(1);
                        try {
                            out.write((byte[]) value);
                        } finally {
                            out.close();
                        }
                    }
                } catch (IOException ex) {
                    throw new SQLException(ex);
                }
            }
        }

        /**
         * Получить имя переменной
         */
        public String getName() {
            return name;
        }

        public int getDataType() {
            return dataType;
        }
    }


    /**
     * Executes its statement in the constructor when there is one, otherwise wraps the given
     * result, and on close releases both and clears the owning query's cursor.
     */
    private static class QueryResultSet extends ResultSetWrapper {

        private final PreparedStatement sql;
        private final Query query;

        public QueryResultSet(PreparedStatement sql, Query q, ResultSet rs) throws SQLException {
            super(sql != null ? sql.executeQuery() : rs);
            this.sql = sql;
            this.query = q;
        }

        public QueryResultSet(PreparedStatement sql, Query q) throws SQLException {
            this(sql, q, null);
        }

        @Override
        public void close() throws SQLException {
            // The result is closed before its statement, and cursor is cleared afterwards so
            // getCursor stops returning a closed set.
            super.close();
            if (sql != null)
                sql.close();
            // closes parent query active cursor
            query.cursor = null;
        }

        @Override
        protected void finalize() throws Throwable {
            close();
        }
    }

    // parsed SQL attributes cache

    private static String key(Object... args) {
        // Hashes a CSV line built from every argument, so two queries share a key only when their
        // text and all settings render identically.
        return Utils.md5(Utils.csvLine(args));
    }

    /**
     * Shared by every Query instance, so one parsed QueryInfo can be handed to many queries.
     */
    private static final PushoutHashtable queryCache = new PushoutHashtable(1000);

    static {
        try {
            // A failure here is rethrown unchecked, which makes loading the class fail.
            rowSetFactory = RowSetProvider.newFactory();
        } catch (SQLException throwables) {
            throw new RuntimeException(throwables);
        }
    }

    private QueryInfo getQueryInfo() throws SQLException {
        // Every setting that changes the parser's output must be in this key, or a QueryInfo
        // parsed under other settings would be reused.
        String k = key(sqlText, appendOffsetRows, procNameMap, mssqlDeclareVariables,
                typeMapping, omitTypeLength, forceWithRecursive, postgreSql);
        QueryInfo q = (QueryInfo) queryCache.get(k);
        if (q == null) {
            q = prepareQuery();
            // TSQL and UNKNOWN results are parsed afresh each time rather than cached.
            if (canCache(q))
                queryCache.put(k, q);
        }
        return q;
    }

    private static boolean canCache(QueryInfo q) {
        switch (q.sqlaction_id) {
            case SQLAction.TSQL:
            case SQLAction.UNKNOWN:
                return false;
            default:
                return true;
        }

    }
    private QueryInfo prepareQuery() throws SQLException {
        // Text whose first token cannot start a statement is kept verbatim as UNKNOWN, with no
        // parameters, tables or procedures.
        Scanner s = new Scanner(sqlText);
        if (!Tokens.isStatementStart(s.token())) {
            return new QueryInfo(SQLAction.UNKNOWN, sqlText);
        } else try {
            // The anonymous Parser applies this query's procedure replacements and type mapping
            // while the text is parsed.
            Parser p = new Parser() {
                protected String replaceProcName(String name) {
                    String replacement = getProcReplacement(name);
                    if (replacement != null)
                        name = replacement;
                    return name;
                }

                @Override
                protected String formatTypeSpecification(String typeName, String length, String precision) {
                    try {
                        String mappedType = typeMapping.get(typeName.toUpperCase());
                        if (mappedType != null) {
                            typeName = mappedType;
                            if (omitTypeLength.contains(typeName.toUpperCase())) {
                                length = null;
                                precision = null;
                            }
                        }
                        return super.formatTypeSpecification(typeName, length, precision);
                    } finally {
                        tmpBuf.setLength(0);
                    }
                }
            };
            p.setAppendOffsetRows(appendOffsetRows);
            p.setForceWithRecursive(forceWithRecursive);
            p.setPostgreSql(postgreSql);
            // Makes the parser emit @-prefixed variables that the DECLARE lines from convertSQL
            // define.
            if (mssqlDeclareVariables)
                p.setParamPattern("@%s");
            return new QueryInfo(p, s);
        } catch (SQLException ex) {
            // The failing text is logged before the exception is rethrown unchanged.
            logger.info("SQL---\r\n" + sqlText + "\r\nSQL---");
            throw ex;
        }
    }

    /**
     * Everything the parser extracted from one SQL text; fields are only filled during
     * construction, and getters hand out read-only views.
     */
    private static class QueryInfo implements Cloneable {
        // идентификатор SQL-выражения
        private final int sqlaction_id;

        // SQL-выражение, подготовленное к выполнению
        // замена функций и описание параметров, подготовленные
        // для выполнения строка.
        private final String preparedSQL;

        private final List<String> tables = new ArrayList<>();
        private final Map<String, Integer> tableActionMask = new HashMap<>();
        private final List<String> procedures = new ArrayList<>();
        private final List<String> params = new ArrayList<>();
        private final List<String> returnParams = new ArrayList<>();

        private QueryInfo(int sqlaction_id, String sqlText) throws SQLException {
            this.sqlaction_id = sqlaction_id;
            this.preparedSQL = sqlText;
        }

        private QueryInfo(Parser p, Scanner s) throws SQLException {
            StringBuffer buf = new StringBuffer();
            // parse writes the prepared text into buf and returns the action id; the collected
            // lists are copied only after it succeeds.
            this.sqlaction_id = p.parse(s, buf);
            this.preparedSQL = buf.toString();
            copyParams(p);
        }

        private void copyParams(Parser p) {
            tables.addAll(p.tables);
            tableActionMask.putAll(p.tableActionMask);
            procedures.addAll(p.procedures);
            params.addAll(p.params);
            returnParams.addAll(p.returnParams);
        }

        protected QueryInfo clone() throws CloneNotSupportedException {
            // Shallow copy, so the lists and the map are shared with the original.
            return (QueryInfo) super.clone();
        }
    }
}
