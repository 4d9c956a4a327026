/*
 * Hides DBMS differences in calling stored procedures behind one wrapper that forwards every
 * interface call to a delegate. getInstance first checks the global virtual-procedure repository,
 * which wins over the database type. Otherwise the driver type, detected from the connection or
 * passed in, picks the Firebird, Oracle, MSSQL, MySQL or PostgreSQL implementation. Caching
 * implementations share the static metadata repository REPO, and clearCache empties it. Subclasses
 * supply their own delegate and may override the parameter-name conversions.
 */
package zalratro.db;

import biz.zalratro.storedproc.repository.GlobalEntityRepository;
import biz.zalratro.storedproc.repository.GlobalStoredProcRepository;

import zalratro.db.storedproc.GlobalMetadataRepository;
import zalratro.db.storedproc.MetadataRepository;
import zalratro.db.storedproc.StoredProcFirebird;
import zalratro.db.storedproc.StoredProcMSSQL;
import zalratro.db.storedproc.StoredProcPostgreSQL;
import zalratro.db.storedproc.StoredProcVirtual;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Обертка для хранимой процедуры, которая разруливает различия
 * в синтаксисе вызова SP для разных типов СУБД
 */
public class StoredProc implements zalratro.db.storedproc.StoredProc{
    
    /**
     * These are compared by equality, not as bit flags, so INOUT (2) is its own value and not
     * IN|OUT.
     */
    public static final int PARAM_IN = 1;
    public static final int PARAM_OUT = 4;
    public static final int PARAM_INOUT = 2;
    
    /**
     * Reads the connection metadata URL on every call to find the DBMS. MSSQL gets a null schema.
     * PostgreSQL gets the session's current schema and a lower-cased name. Oracle resolves its
     * schema inside StoredProcOracle.
     */
    public static StoredProc getInstance(Connection c, String procName) throws SQLException{
        if (GlobalStoredProcRepository.REPOSITORY.hasStoredProc(procName)){ // хранимая процедура присутствует в кэше виртуальных sp
            return new StoredProc(new StoredProcVirtual(
                    GlobalStoredProcRepository.REPOSITORY,
                    GlobalEntityRepository.REPOSITORY,
                    c, procName));
        }
        
        // DriverType tries its patterns in declaration order and takes the first match, so a URL
        // containing "jaybird" maps to FIREBIRD.
        switch( DriverType.byConnection(c) ){
            case FIREBIRD:
                return new StoredProc(c, procName);
            case ORACLE:
                return new StoredProcOracle(c, procName);
            case MSSQL:
                return new StoredProc(new StoredProcMSSQL(c, null, procName, REPO, false));
            case MYSQL:
                return new StoredProcMySQL(c, procName);
            case POSTGRESQL:
                return new StoredProc(new StoredProcPostgreSQL(c, 
                                                               DriverType.POSTGRESQL.getNativeSQL().getCurrentSchema(c), 
                                                               procName.toLowerCase(), 
                                                               REPO, 
                                                               false));
            // Reached for UNKNOWN, which ends up with the Firebird-backed wrapper.
            default:
                return getDefaultInstance(c, procName);
        }
    }
    
    /**
     * Trusts the caller's driver type and schema, so no metadata query is made. For PostgreSQL,
     * schemaName is lower-cased and must not be null. For Oracle it is upper-cased later and
     * likewise must be non-null.
     */
    public static StoredProc getInstance(DriverType driverType, Connection c, String schemaName, String procName) throws SQLException{
        if (GlobalStoredProcRepository.REPOSITORY.hasStoredProc(procName)){ // хранимая процедура присутствует в кэше виртуальных sp
            return new StoredProc(new StoredProcVirtual(
                    GlobalStoredProcRepository.REPOSITORY,
                    GlobalEntityRepository.REPOSITORY,
                    c, procName));
        }
        
        switch( driverType ){
            case FIREBIRD:
                return new StoredProc(c, procName);
            case ORACLE:
                return new StoredProcOracle(c, schemaName, procName);
            case MSSQL:
                return new StoredProc(new StoredProcMSSQL(c, schemaName, procName, REPO, false));
            case MYSQL:
                return new StoredProcMySQL(c, schemaName, procName);
            case POSTGRESQL:
                return new StoredProc(new StoredProcPostgreSQL(c, 
                                                               schemaName.toLowerCase(), 
                                                               procName.toLowerCase(), 
                                                               REPO, 
                                                               false));
            default:
                return getDefaultInstance(c, procName);
        }
    }
    
    /**
     * Lets callers test for a virtual procedure without building a wrapper.
     */
    public static boolean hasStoredProcInGlobalRepository(String procName){
        return GlobalStoredProcRepository.REPOSITORY.hasStoredProc(procName);
    }
    
    /**
     * Always wraps the Firebird implementation, whatever the connection points to.
     */
    public static StoredProc getDefaultInstance(Connection c, String procName) throws SQLException{
        return new StoredProc(c, procName);
    }
           
    /**
     * Chains down with a null schema, caching on and upper-case lookup on.
     */
    @Deprecated
    public StoredProc(Connection connection, String procName) throws SQLException {
        this(connection, null, procName);
    }

    @Deprecated
    public StoredProc(Connection connection, String procSchema, String procName) throws SQLException {
        this(connection, procSchema, procName, true);
    }    
    
    @Deprecated
    public StoredProc(Connection connection, String procSchema, String procName, boolean useCache) throws SQLException {
        this(connection, procSchema, procName, useCache, true);
    }

    /**
     * REPO is passed only when useCache is true, and null otherwise.
     */
    @Deprecated
    protected StoredProc(Connection connection, String procSchema, String procName, boolean useCache, boolean tryUpperCase) throws SQLException {
        this(new StoredProcFirebird(connection, procSchema, procName, useCache?REPO:null, tryUpperCase));
    }
    
    /**
     * Static, so metadata loaded through one wrapper is seen by every later caching wrapper in the
     * process until clearCache runs.
     */
    protected static final MetadataRepository REPO = GlobalMetadataRepository.INSTANCE;
    
    /**
     * Final and set once in the constructor. Every interface method below simply forwards to it.
     */
    protected final zalratro.db.storedproc.StoredProc delegate;

    protected StoredProc(zalratro.db.storedproc.StoredProc delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public Connection getConnection() {
        return delegate.getConnection();
    }

    @Override
    public int getParamCount() {
        return delegate.getParamCount();
    }

    @Override
    public Enumeration getParamNames() {
        return delegate.getParamNames();
    }

    @Override
    public int getParamIndex(String name) {
        return delegate.getParamIndex(name);
    }

    @Override
    public String getParamName(int index) {
        return delegate.getParamName(index);
    }

    @Override
    public int getParamType(int index) {
        return delegate.getParamType(index);
    }

    @Override
    public int getParamDataType(int index) {
        return delegate.getParamDataType(index);
    }

    @Override
    public void setParam(int index, Object obj) {
        delegate.setParam(index, obj);
    }

    @Override
    public void setParam(String name, Object obj) throws SQLException {
        delegate.setParam(name, obj);
    }

    @Override
    public Object getParam(int index) {
        return delegate.getParam(index);
    }

    @Override
    public Object getParam(String name) throws SQLException {
        return delegate.getParam(name);
    }

    @Override
    public void clearParam(int index) {
        delegate.clearParam(index);
    }

    @Override
    public void clearParam(String name) throws SQLException {
        delegate.clearParam(name);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public void clearAllParams() {
        delegate.clearAllParams();
    }

    @Override
    public void execute() throws SQLException {
        delegate.execute();
    }
    
    /**
     * Base mapping between caller and metadata parameter names is the identity; StoredProcMySQL
     * overrides both directions.
     */
    public String convertToMetaParamName(String name){
        return name;
    }
    
    public String convertFromMetaParamName(String name){
        return name;
    }
  
    /**
     * Hands the explicit connection to the delegate instead of using the one it was built with.
     */
    @Override
    public void execute(Connection connection) throws SQLException {
        delegate.execute(connection);
    }
    
    // статические методы для работы со статическим/глобальным кэшем
    
    /**
     * Сбросить кеш метаданных, полученных из БД - 
     * для использования когда в БД добавляют новые (вирт.) SP/SF,
     * чтобы они стали видны для клиента
     */
    public static void clearCache(){
        // Empties only the shared metadata repository; the virtual-procedure repository checked in
        // getInstance is left alone.
        REPO.clearCache();
    }
    
    /**
     * Возвращает значения в соответствии с типом параметра - IN, OUT, INOUT
     * 
     * @param paramType
     * @return
     */
    public static boolean isInParam(int paramType) {
      // 1 and 2 give true, 4 gives false.
      return paramType == PARAM_IN || paramType == PARAM_INOUT;
    }
  
    /**
     * возвращает значения в соответствии с типом параметра - IN, OUT, INOUT
     * 
     * @param paramType
     * @return
     */
    public static boolean isOutParam(int paramType) {
      // 4 and 2 give true, 1 gives false.
      return paramType == PARAM_OUT || paramType == PARAM_INOUT;
    }  
  
    
}
