/*
 * Implements Connect for a login that must match the alias's own credentials, with no per-user
 * record behind it. The constructor validates those credentials and fixes the current schema,
 * which stored procedure lookups later use. Queries, datasets and stored procedures are created as
 * remote objects activated with this object's session context. Transaction state lives in c and
 * transactionFlag: startTransaction holds a non-autocommit connection, getConnection hands out a
 * wrapper around it while it exists, and commit, rollback or close end it. Catalog, file, mail and
 * admin operations throw UnsupportedOperationException.
 */
package zalratro.os.server.rimpl;

import zalratro.db.AliasInfo;
import zalratro.db.ConnectionInfo;
import zalratro.db.ConnectionWrapper;
import zalratro.db.NativeSQL;
import zalratro.db.Query;
import zalratro.db.StoredProc;
import zalratro.os.server.BinDataPacket;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.SessionContext;
import zalratro.os.server.rintf.Connect;
import zalratro.utils.Utils;
import zalratro.utils.json.JSON;

import java.io.Closeable;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConnectImpl extends RemoteInterfaceImpl implements  Closeable, Connect {
    private static final Logger logger = LoggerFactory.getLogger(SystemConnectImpl.class);

    protected final AliasInfo alias;
    protected final String userName;
    protected final String userPassword;
    protected final Hashtable<String,String> options;
    protected final NativeSQL nativeSQL;

    private final String currentSchema;

    /**
     * Connection held for a transaction, null otherwise; getConnection, commit, rollback and
     * releaseTransaction all depend on it.
     */
    private Connection c = null;
    private boolean transactionFlag = false;
    /**
     * Stays null until activate copies the server's value; queries created before that get no
     * fetch buffer size from here.
     */
    private Integer fetchBufferSize = null;

    public SystemConnectImpl(AliasInfo alias, String userName, String userPassword, Hashtable<String, String> options) throws SQLException {
        super();
        this.alias = alias;
        this.userName = userName;
        this.userPassword = userPassword;
        this.options = options;
        // Credentials are checked before any connection is opened.
        checkAccess();

        nativeSQL = alias.getDriverInfo().getDriverType().getNativeSQL();
        // The schema comes from the alias if set, else DBO for MSSQL, else it is asked of the
        // database.
        if (alias.getSchema() != null) {
            currentSchema = alias.getSchema();
        } else {
            if (alias.isMSSQL()) {
                currentSchema = "DBO";
            } else {
                // A short-lived autocommit connection, closed in finally, is used only for the
                // schema query.
                Connection c = alias.getConnection(true);
                try {
                    currentSchema = nativeSQL.getCurrentSchema(c);
                } finally {
                    c.close();
                }
            }
        }
    }

    private void checkAccess() throws SQLException {
        // The login is compared case-insensitively and the password exactly; a null user name or
        // password is rejected. Example: alias login ADMIN accepts userName admin, but a password
        // differing only in case is refused.
        if (userName == null || userPassword == null
                || !alias.getLogin().toUpperCase().equals(userName.toUpperCase())
                || !alias.getPassword().equals(userPassword)) {
            throw new SQLException("Отказ в доступе");
        }
    }

    /**
     * информация об используемом алиасе
     */
    @Override
    public AliasInfo getAliasInfo() {
        return alias;
    }

    @Override
    public String getCurrentSchema() {
        return currentSchema;
    }

    @Override
    public void activate(SessionContext context) {
        super.activate(context);
        // This must run before queries are created for the fetch buffer size to reach them.
        fetchBufferSize = context.getServer().getFetchBufferSize();
    }

    public boolean isOracle() {
        return alias.isOracle();
    }

    public boolean isFirebird() {
        return alias.isFirebird();
    }

    public boolean isMSSQL() {
        return alias.isMSSQL();
    }

    public boolean isMySQL() {
        return alias.isMySQL();
    }

    public boolean isPostgreSQL() { return alias.isPostgreSQL(); }

    @Override
    public void close() {
        // The transaction is settled before release, and any exception is logged rather than
        // thrown, so close does not throw.
        try {
            releaseTransaction();
            release();
        } catch (Exception ex) {
            logger.error("",ex);
        }
    }

    @Override
    public void closeReference(int ref) {
        context.removeRef(ref);
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * This connection type keeps no user id, full name or email, so these return null.
     */
    @Override
    public Integer getUserID() {
        return null;
    }

    @Override
    public String getUserFullName() {
        return null;
    }

    @Override
    public String getUserEmail() {
        return null;
    }

    @Override
    public String getAlias() {
        return alias.getName();
    }

    @Override
    public String[] getOptions() {
        // Each option becomes key or key=value; an empty value yields just the key. Example:
        // options a=1 and b= give a=1 and b, in the hashtable's enumeration order.
        String[] ret = new String[options.size()];
        int i = 0;
        Enumeration<String> e = options.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            String value = options.get(key);
            String s = key;
            if (value.length() > 0) {
                s += "=" + value;
            }
            ret[i++] = s;
        }
        return ret;
    }

    @Override
    public Hashtable<String,Object> getInfo() {
        Hashtable<String,Object> info = new Hashtable<String, Object>();
        info.put("InactiveTimeout", context.getInactiveTimeout());
        return info;
    }

    @Override
    public BinDataPacket ExecuteSqlExXML(String sqlText, Hashtable values, int len, boolean fetchblob) throws Exception {
        // Raw values are kept (noConvert true), and the statement runs with bind values only when
        // some are given; the query's reference is attached so the client can keep using it.
        SQLQueryImpl sql = getSQLQuery(sqlText, false,true);
        BinDataPacket bdp = (values != null && values.size()>0) ?
                sql.executeStatement(values,len,false,fetchblob) :
                sql.executeStatement(len,false,fetchblob);
        bdp.setSqlquery(new RemoteRef(sql));
        return bdp;
    }

    @Override
    public String ExecuteSqlExJSON(String sqlText, Hashtable values, int len, boolean closeafterallfetch, boolean fetchblob) throws Exception {
        // Unlike the XML path, values are converted and no query reference is returned.
        return getSQLQuery(sqlText, false,false).
                openJSON(values,len,closeafterallfetch,fetchblob);
    }

    @Override
    public String ExecuteSqlExJSON(String sqlText, Hashtable values, int len, boolean closeafterallfetch, boolean fetchblob, boolean dateToFunc) throws Exception {
        return getSQLQuery(sqlText, false,false).
                openJSON(values,len,closeafterallfetch,fetchblob,dateToFunc);
    }

    @Override
    public RemoteRef getQuery(String sqlText) throws Exception {
        return getQuery(sqlText, false);
    }

    @Override
    public RemoteRef getQuery(String sqlText, boolean cacheFlag) throws Exception {
        return getQuery(sqlText, false, true);
    }

    /**
     * Flags are set before activate, and the fetch buffer size after it, only when activate has
     * stored one.
     */
    private SQLQueryImpl getSQLQuery(String sqlText, boolean cacheFlag,boolean noConvert) throws Exception {
        SQLQueryImpl sql = new SQLQueryImpl(sqlText, this);
        sql.getQuery().setNoConvertFlag(noConvert);
        sql.setDataCache(cacheFlag);
        sql.activate(this.context);
        if (fetchBufferSize != null) {
            sql.setFetchBufferSize(fetchBufferSize);
        }
        return sql;
    }

    @Override
    public RemoteRef getQuery(String sqlText, boolean cacheFlag, boolean noConvert) throws Exception {
        SQLQueryImpl sql = getSQLQuery(sqlText,cacheFlag,noConvert);
        RemoteRef ref = new RemoteRef(sql);
        logger.debug("Query object making [ref=" + ref.toString() + "]");
        return ref;
    }

    @Override
    public RemoteRef newDataSet(String dataset) throws Exception {
        // The JSON text must decode to an object, or the cast throws ClassCastException.
        Map<?,?> data = (Map<?,?>) JSON.deserialize(dataset);
        DataSetImpl ds = new DataSetImpl();
        ds.setData(data);
        ds.context = this.context;
        return new RemoteRef(ds);
    }

    @Override
    public RemoteRef getStoredProc(String name) throws Exception {
        // A new wrapper is built per call; its constructor runs the rights check and the procedure
        // lookup, and it is activated before being handed out.
        StoredProcedureImpl sp = new StoredProcedureImpl(this, name);
        sp.activate(this.context);
        RemoteRef ref = new RemoteRef(sp);
        logger.debug("StoredProc object making [ref=" + ref.toString() + "]");
        return ref;
    }

    @Override
    public boolean hasStoredProcInGlobalRepository(String name) throws Exception {
        return StoredProc.hasStoredProcInGlobalRepository(name);
    }

    @Override
    public Hashtable<?, ?> executeStoredProc(String name, Hashtable<?, ?> params) throws Exception {
        // Same as getStoredProc, but the wrapper is used once and not wrapped in a RemoteRef.
        StoredProcedureImpl sp = new StoredProcedureImpl(this, name);
        sp.activate(this.context);
        return sp.execute(params);
    }

    @Override
    public RemoteRef getProcedures(String procedureMask, int procedureType) throws Exception {
        // This and the other catalog and service operations below are not available on this
        // connection type.
        throw new UnsupportedOperationException();
    }

    @Override
    public RemoteRef getTables(String tablemask, int tabletype) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public RemoteRef getColumns(String tablemask, String columnmask, int columntype) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public RemoteRef getIndices(String tablemask, int indextype) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public RemoteRef getProcedureParams(String procedureMask, String paramMask) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public BinDataPacket getProcedureParamsEx(String procedureMask) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getProcedureParamsExJSON(String procedureMask) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public StoredProc createStoredProc(String procName) throws SQLException {
        // Metadata is read on its own autocommit connection, closed afterwards, independent of any
        // open transaction.
        Connection tmp = alias.getConnection(true);
        try {
            return createStoredProc(tmp, procName);
        } finally {
            tmp.close();
        }
    }

    @Override
    public RemoteRef getRemoteCallManager() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public RemoteRef getOlapTable() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public RemoteRef getAdminManager() throws Exception {
        throw new UnsupportedOperationException();
    }

    public StoredProc createStoredProc(Connection c, String procName) throws SQLException {
        return StoredProc.getInstance(alias.getDriverInfo().getDriverType(), c, getCurrentSchema(), procName);
    }

    private Connection getUserConnection(boolean autoCommit) throws SQLException {
        return alias.getConnection(autoCommit);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Without a transaction the caller gets a new autocommit connection and must close it;
        // during one it gets a wrapper whose close leaves c open.
        if (c == null) {
            return getUserConnection(true);
        }
        return new ConnectionWrapperExt(c);
    }

    @Override
    public void startTransaction() throws Exception {
        // A repeated call reuses c and only switches autocommit off again.
        if (c == null) {
            c = getUserConnection(false);
        } else {
            //соединение уже есть - отключаем автокоммит
            c.setAutoCommit(false);
        }
        transactionFlag = true;
    }

    private boolean inTransaction() throws SQLException {
        return transactionFlag;
    }

    @Override
    public void commit() throws Exception {
        // Fails unless startTransaction ran; afterwards c is closed and cleared, so the next
        // transaction opens a new connection.
        if (!inTransaction()) {
            throw new SQLException("Транзакция не открыта");
        }
        c.commit();
        endTransactionIf();
    }

    @Override
    public void rollback() throws Exception {
        if (!inTransaction()) {
            throw new SQLException("Транзакция не открыта");
        }
        c.rollback();
        endTransactionIf();
    }

    /**
     * Closes the physical connection synchronously, unlike releaseTransaction.
     */
    private void endTransactionIf() throws SQLException {
        c.close();
        c = null;
        transactionFlag = false;
    }

    private void releaseTransaction() {
        if (c != null) {
            //завершаем незакрытую транзакцию и закрываем соединение
            try {
                // With autocommit off, an open transaction is rolled back and any other pending
                // work committed before the asynchronous close.
                if (!c.getAutoCommit()) {
                    if (transactionFlag) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                }
                closeAsync(c);
                c = null;
            } catch (SQLException ex) {
                // Errors are only logged; transactionFlag is reset below in any case.
                logger.debug("-", ex);
            }
        }
        transactionFlag = false;
    }

    /**
     * One thread shared by all instances, so deferred closes run one at a time in submission
     * order.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Arguments are table, blob field and key field. Example: T, DATA, ID gives UPDATE T SET
     * DATA=:1 WHERE ID=:0, while the Oracle form gives UPDATE T SET DATA=empty_blob() WHERE ID=:0
     * RETURNING DATA INTO :1.
     */
    private static final String FIREBIRD_UPDATE_BLOB_SQL = "UPDATE %s SET %s=:1 WHERE %s=:0";
    private static final String ORACLE_UPDATE_BLOB_SQL = "UPDATE %1$s SET %2$s=empty_blob() WHERE %3$s=:0 RETURNING %2$s INTO :1";
    private static final String ORACLE_UPDATE_BLOB_SQL_NULL = "UPDATE %1$s SET %2$s=empty_blob() WHERE %3$s=:0";

    //асинхронно закрываем коннект

    private void closeAsync(final Connection c) {
        // The close runs on the executor thread, so the caller returns without waiting for it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    c.close();
                } catch (SQLException ex) {
                    logger.debug("-",ex);
                }
            }
        });
    }

    //запись BLOB из временного файла

    @Override
    public void blobUpdate(String table, String pkField, String blobField, int pkValue, String fileId, boolean compress) throws Exception {
        // The file id is resolved through the session context; a missing file raises an exception.
        File f = context.getTempFile(fileId);
        if (!f.exists()) {
            throw new Exception(String.format("Ресурс %s не найден",fileId));
        }
        byte[] buf = Utils.loadBytes(f);
        if (compress) {
            // Compression is applied before the emptiness test below.
            buf = Utils.deflate(buf);
        }
        //oracle если пишем blob - четко указываем колонку и имя параметра
        boolean bufNull = (buf == null || buf.length == 0);
        logger.debug(String.format(isOracle() ?
                (bufNull ? ORACLE_UPDATE_BLOB_SQL_NULL : ORACLE_UPDATE_BLOB_SQL) : FIREBIRD_UPDATE_BLOB_SQL,
                table,blobField,pkField));
        Query q = new Query(String.format(isOracle() ?
                (bufNull ? ORACLE_UPDATE_BLOB_SQL_NULL : ORACLE_UPDATE_BLOB_SQL) : FIREBIRD_UPDATE_BLOB_SQL,
                table,blobField,pkField));
        // The byte array is passed without value conversion.
        q.setNoConvertFlag(true);
        q.setParam("0",Integer.valueOf(pkValue));
        if (!bufNull) {
            q.setParam("1",buf);
        }
        // Taken from getConnection, so the update joins an open transaction; closing it then only
        // detaches the wrapper.
        Connection conn = getConnection();
        try {
            q.execute(conn);
        } finally {
            conn.close();
        }
    }

    /**
     * Обертка над Connection которая не пропускает изменение autocommit, commit и rollback
     * для метода getConnection
     */
    private class ConnectionWrapperExt extends ConnectionWrapper implements ConnectionInfo {
        public ConnectionWrapperExt(Connection connection) {
            super(connection);
        }
        @Override
        public void setAutoCommit(boolean autoCommit) throws SQLException {}
        @Override
        public void commit() throws SQLException {}
        @Override
        public void rollback() throws SQLException {}
        /**
         * Drops only the wrapper's reference; the shared transaction connection stays open, and
         * isClosed then reports true.
         */
        @Override
        public void close() throws SQLException { connection = null; }
        @Override
        public boolean isClosed() throws SQLException { return connection == null || connection.isClosed(); }
        /**
         * Lets code that inspects ConnectionInfo find the alias this wrapper belongs to.
         */
        @Override
        public AliasInfo getAlias() { return alias; }
    }

    @Override
    public RemoteRef getMaskReport(RemoteRef mask) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Hashtable<String, Object> getUploadToken() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Hashtable<String, Object> getFetchToken(String file_id, String watermark, String type) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFetchTokens(String jsonText) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String uploadFileToStore(String fileId, String contentType, boolean compress) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void compileJavaResource(int capresource_id) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void emailSend(String from, String to, String subject, String text, Hashtable<String,String> attach,
            String userName, String password) throws Exception {
        throw new UnsupportedOperationException();
    }
}
