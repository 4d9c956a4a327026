/*
 * Provides a connection object that refuses all database work. Every query, stored-procedure,
 * transaction, metadata, file, mail, report and data-set call throws TestConnectException with a
 * fixed message, so no SQL is sent through it. The one pass-through is
 * hasStoredProcInGlobalRepository, which answers from a static lookup on StoredProc. getConnection
 * and createStoredProc fail with UnsupportedOperationException instead, because their signatures
 * do not allow a checked Exception. Construction and close are delegated to BaseConnectImpl, which
 * receives the alias, credentials and options unchanged.
 */
package zalratro.os.server.rimpl;

import zalratro.db.AliasInfo;
import zalratro.db.StoredProc;
import zalratro.os.server.BinDataPacket;
import zalratro.os.server.RemoteRef;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Тестовое соединение: все обращения к базе данных запрещены.
 */

public class TestConnectImpl extends BaseConnectImpl {   
    /**
     * Passes every argument unchanged to the base constructor; any exception it raises propagates,
     * so the caller never gets a partly built instance.
     */
    public TestConnectImpl(AliasInfo alias, String userName, String userPassword, Hashtable<String, String> options, boolean dbmsUser) throws Exception {
        super(alias, userName, userPassword, options, dbmsUser);
    }
    
    /**
     * Passes true for dbmsUser to the base constructor, which is the same as calling the
     * five-argument form with true.
     */
    public TestConnectImpl(AliasInfo alias, String userName, String userPassword, Hashtable<String, String> options) throws Exception {
        super(alias, userName, userPassword, options, true);
    }

    @Override
    public void close() {
        // Calls the inherited release and discards any Exception it raises, so close never throws
        // an Exception.
        try {
          release();
        } catch(Exception e) {}
    }
    
    // Все вызовы, кроме проверки глобального репозитория, запрещены
    
    @Override
    public BinDataPacket ExecuteSqlExXML(String sqlText, @SuppressWarnings("rawtypes") Hashtable values, int len, boolean fetchblob)
       throws Exception
    {
     throw new TestConnectException();
    }
    
    @Override
    public String ExecuteSqlExJSON(String sqlText, @SuppressWarnings("rawtypes") Hashtable values, int len, boolean closeafterallfetch, boolean fetchblob)
      throws Exception
    {
      throw new TestConnectException();
    }

    /**
     * The overloads fail the same way whatever their arguments, because none of the parameters is
     * read; even a null sqlText gives the same exception.
     */
    @Override
    public String ExecuteSqlExJSON(String sqlText, @SuppressWarnings("rawtypes") Hashtable values, int len, boolean closeafterallfetch, boolean fetchblob, boolean dateToFunc)
      throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public RemoteRef getQuery(String sqlText) throws Exception {
      throw new TestConnectException();
    }
    
    @Override
    public RemoteRef getStoredProc(String name)
        throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public boolean hasStoredProcInGlobalRepository(String name)
        throws Exception
    {
      // Answers from a static method of StoredProc without touching this connection; its result
      // and any exception pass through unchanged.
      return StoredProc.hasStoredProcInGlobalRepository(name);
    }

    @Override
    public Hashtable<?, ?> executeStoredProc(String name,Hashtable<?, ?> params)
        throws Exception
    {
      throw new TestConnectException();
    }

    /**
     * Transaction control is refused too, so a caller that opens a transaction before its work
     * fails at once, before any statement is attempted.
     */
    @Override
    public void startTransaction() throws Exception
    {
      throw new TestConnectException();   
    }

    @Override
    public void commit() throws Exception
    {
      throw new TestConnectException();   
    }

    @Override
    public void rollback() throws Exception
    {
      throw new TestConnectException();  
    }

    @Override
    public RemoteRef getAdminManager() throws Exception
    {
      throw new TestConnectException();   
    }

    @Override
    public RemoteRef getProcedures(String procedureMask, int procedureType)
        throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public RemoteRef getProcedureParams(String procedureMask, String paramMask)
        throws Exception
    {
      throw new TestConnectException();
    }
    
    @Override
    public BinDataPacket getProcedureParamsEx(String procedureMask)
      throws Exception
    {
      throw new TestConnectException();
    }
    
    @Override
    public String getProcedureParamsExJSON(String procedureMask)
      throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public RemoteRef getTables(String tablemask, int tabletype)
        throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public RemoteRef getColumns(String tablemask, String columnmask, int columntype)
        throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public RemoteRef getIndices(String tablemask, int indextype)
        throws Exception
    {
      throw new TestConnectException();
    }
    
    /**
     * It is a private inner class, so code outside TestConnectImpl cannot catch it by type; that
     * code sees a plain Exception and can only tell it apart by the fixed message. Because the
     * class is non-static, each instance also holds a reference to the connection that threw it.
     */
    private class TestConnectException extends Exception {
      private static final long serialVersionUID = 1L;

      public TestConnectException() {
        super("Тестовое соединение. Вызов запрещен.");
      }
    }

    @Override
    public RemoteRef getRemoteCallManager() throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public RemoteRef getOlapTable() throws Exception {
      throw new TestConnectException();
    }

    /**
     * Blob, mail, report and token calls are refused as well, so this connection never writes
     * blobs, sends mail or hands out store tokens.
     */
    @Override
    public void blobUpdate(String table, String pkField, String blobField, int pkValue, String fileId, boolean compress)
      throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public void emailSend(String from, String to, String subject, String body, Hashtable<String, String> attach, String userName, String password)
            throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public RemoteRef getMaskReport(RemoteRef printEngine)
        throws Exception
    {
      throw new TestConnectException();
    }
    
    @Override
    public RemoteRef getQuery(String sqlText, boolean cacheFlag)
      throws Exception
    {
      throw new TestConnectException();
    }
    
    @Override
    public RemoteRef newDataSet(String dataset) throws Exception {
      throw new TestConnectException();
    }

    @Override
    public RemoteRef getQuery(String sqlText, boolean cacheFlag, boolean noConvert) throws Exception
    {
      throw new TestConnectException();
    }

    @Override
    public Hashtable<String, Object> getUploadToken() throws Exception {
      throw new TestConnectException();
    }

    @Override
    public Hashtable<String, Object> getFetchToken(String file_id, String watermark, String type) throws Exception {
      throw new TestConnectException();
    }

    @Override
    public String uploadFileToStore(String fileId, String contentType, boolean compress) throws Exception {
      throw new TestConnectException();
    }

    @Override
    public String getFetchTokens(String jsonText) throws Exception {
      throw new TestConnectException();
    }

    @Override
    public void compileJavaResource(int capresource_id) throws Exception {
      throw new TestConnectException();
    }

    /**
     * The signature declares no checked exceptions, so the unchecked UnsupportedOperationException
     * is used, and callers get neither a Connection nor null.
     */
    @Override
    public Connection getConnection() {
      throw new UnsupportedOperationException();
    }

    /**
     * Only SQLException may be thrown as a checked type here, so TestConnectException, a direct
     * Exception subclass, cannot be used.
     */
    @Override
    public StoredProc createStoredProc(String procName) throws SQLException {
      throw new UnsupportedOperationException();
    }

}
