/*
 * Serves one client's database session: it opens user connections, hands out remote query,
 * procedure, metadata and service objects, and runs one explicit transaction. The constructor
 * checks the user and the application and logs the start of work. Any later commit, rollback or
 * close ends work through the single shared connection field. While a transaction is open, every
 * object created here that calls getConnection runs inside it through a wrapper that cannot end
 * it. close() releases the transaction, logs the end of work and removes per-query filter rows.
 * Further methods send mail, update blobs and issue signed tokens for an external document store.
 */
package zalratro.os.server.rimpl;

import biz.zalratro.docstore.token.exchange.FetchTokenHelper;
import biz.zalratro.docstore.token.exchange.FileTokenHelper;
import biz.zalratro.docstore.token.exchange.UploadTokenHelper;
import biz.zalratro.docstore.token.json.JSONArray;
import biz.zalratro.docstore.token.json.JSONObject;
import biz.zalratro.docstore.token.key.TokenHelper;
import biz.zalratro.docstore.token.key.TokenKey;

import zalratro.capdb.CapitalJavaCompiler;
import zalratro.db.AliasInfo;
import zalratro.db.ConnectionInfo;
import zalratro.db.ConnectionWrapper;
import zalratro.db.DbUtils;
import zalratro.db.DriverType;
import zalratro.db.Query;
import zalratro.db.StoredProc;
import zalratro.db.meta.MetaDataConst;
import zalratro.os.Server;
import zalratro.os.server.BinDataPacket;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.SessionContext;
import zalratro.os.server.automation.AutomationImpl;
import zalratro.os.server.rimpl.meta.ColumnsSQLQuery;
import zalratro.os.server.rimpl.meta.IndicesSQLQuery;
import zalratro.os.server.rimpl.meta.ProcedureParamsSQLQuery;
import zalratro.os.server.rimpl.meta.ProceduresSQLQuery;
import zalratro.os.server.rimpl.meta.TablesSQLQuery;
import zalratro.os.server.rintf.Connect;
import zalratro.utils.Base64;
import zalratro.utils.HexBin;
import zalratro.utils.MimeMap;
import zalratro.utils.SecureRandomGenerator;
import zalratro.utils.Utils;
import zalratro.utils.json.JSON;
import zalratro.xml.DataPacketSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance keeps one optional long-lived connection, a transaction flag and a list of query
 * ids. Remote objects created here receive this instance and the same session context, so they
 * share that state.
 */
public class ConnectImpl extends BaseConnectImpl {

  private static final Logger logger = LoggerFactory.getLogger(ConnectImpl.class);

  /**
   * Keys looked up in the client options table. The values are required or optional at login as
   * checked in applicationLogSet and prepare_application_text.
   */
  private static final String APPLICATION_NAME = "APPLICATION-NAME";
  private static final String COMPUTER_NAME = "COMPUTER-NAME";
  private static final String DOMAIN_NAME = "DOMAIN-NAME";

  /**
   * Built once in the constructor from the alias and the base class proguser_id, and exposed
   * through getAccessManager.
   */
  private final AccessManager accessManager;

  // Используемое соединение
  private Connection c = null;
  // флаг для контроля транзакции
  private boolean transactionFlag = false;
  // список идентиофикатор сессии для удаления записей из списка выражений
  private Collection<Integer> idtmpList = new ArrayList<>();

  // устройство, под которым подключился пользователь
  private String deviceId = null;

  /**
   * Stays null until activate runs. getSQLQuery passes it to a query only when it is non-null.
   */
  private Integer fetchBufferSize = null;

  public ConnectImpl(AliasInfo alias, String userName, String userPassword, Hashtable<String, String> options,
      boolean dbmsUser) throws Exception {
    // deviceId must be read before appStart, because getUserConnection copies it into the
    // connection context used by the start-up procedures.
    super(alias, userName, userPassword, options, dbmsUser);
    deviceId = options.get("device_id");
    accessManager = new AccessManager(alias, proguser_id);
    // If any start-up check or the log call fails, appStart rolls back and rethrows, so the
    // constructor fails and no session object is produced.
    appStart();
  }

  @Override
  public void activate(SessionContext context) {
    super.activate(context);
    // Only queries created after this call get the server's fetch buffer size.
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

  public boolean isPostgreSQL() {
    return alias.isPostgreSQL();
  }

  /**
   * Добавление в список идентификаторов запроса
   * 
   * @param idtmp идентификатор запроса
   */
  public void addIdTmp(Integer idtmp) {
    // Duplicates are ignored, so cleanupBUSINESSELEMENTFILTERC deletes each id once.
    if (!idtmpList.contains(idtmp)) {
      idtmpList.add(idtmp);
    }
  }

  /**
   * Очистка temp-таблицы businesselementfilterc от удаленных сессий
   * 
   * @throws Exception ошибка из БД
   */
  private void cleanupBUSINESSELEMENTFILTERC() throws Exception {
    // Opens a fresh alias connection in manual-commit mode, separate from the transaction
    // connection, so the deletes never depend on the client's transaction state.
    Connection c = alias.getConnection(false);
    try {
      PreparedStatement sql = c.prepareStatement("DELETE FROM businesselementfilterc WHERE idtmp=?");
      try {
        for (Integer idtmp : idtmpList) {
          // Each id is committed on its own. A failing delete is rolled back and skipped, and the
          // remaining ids are still processed.
          try {
            sql.setInt(1, idtmp);
            sql.executeUpdate();
            c.commit();
          } catch (Exception ex) {
            c.rollback();
          }
        }
      } finally {
        sql.close();
      }
    } finally {
      c.close();
    }
  }


  /**
   * Старт работы пользователя, проверка приложения на выполнимость и запись лог-информации.
   * 
   * @throws Exception
   */
  private void appStart() throws Exception {
    // The status check, application check and start log run on one manual-commit connection and
    // are committed together, or rolled back together if any step throws.
    Connection c = getUserConnection(false);
    try {
      proguserStatusCheck(c);
      proguserApplicationCheck(c);
      logStartApplication(c);
      c.commit();
    } catch (Exception ex) {
      c.rollback();
      throw ex;
    } finally {
      c.close();
    }
  }

  private Connection getUserConnection(boolean autoCommit) throws SQLException {
    // The connection is opened under the session user's name, and device_id is set as a connection
    // context value so database code can see which device the user connected from.
    Connection x = alias.getConnection(userName, autoCommit);
    alias.setContext(x, "device_id", deviceId);
    return x;
  }

  /**
   * Окончание работы пользователя. Пишет лог
   * 
   * @throws Exception
   */
  private void appEnd() throws Exception {
    // The end-of-work log uses its own connection, independent of the transaction field c, which
    // releaseTransaction has already cleared by this point in close().
    Connection c = getUserConnection(false);
    try {
      logEndApplication(c);
      c.commit();
    } catch (Exception ex) {
      c.rollback();
      throw ex;
    } finally {
      c.close();
    }
  }

  /**
   * Выполняет запрос, возвращая пакет XML Если вернет NULL, то запрос не содержит данных
   */
  @Override
  public BinDataPacket ExecuteSqlExXML(String sqlText, Hashtable values, int len, boolean fetchblob) throws Exception {
    // The query is created with noConvert true and no data cache.
    SQLQueryImpl sql = getSQLQuery(sqlText, false, true);
    BinDataPacket bdp;
    // A non-empty values table runs the parameterised form. A null or empty table runs the
    // statement without binding values.
    if ((values != null) && (values.size() > 0)) {
      bdp = sql.executeStatement(values, len, false, fetchblob);
    } else {
      bdp = sql.executeStatement(len, false, fetchblob);
    }
    if (bdp == null) {
      return null;
    }
    // The query object is attached to the packet only when rows came back, so the client can keep
    // fetching through it.
    bdp.setSqlquery(new RemoteRef(sql));
    return bdp;
  }

  /**
   * Выполняет запрос, возвращая JSON
   */
  @Override
  public String ExecuteSqlExJSON(String sqlText, Hashtable values, int len, boolean closeafterallfetch,
      boolean fetchblob) throws Exception {
    // The JSON variants create the query with noConvert false, unlike ExecuteSqlExXML. With
    // closeafterallfetch the query can close itself once every row is read.
    SQLQueryImpl sql = getSQLQuery(sqlText, false, false);
    return sql.openJSON(values, len, closeafterallfetch, fetchblob);
  }

  /**
   * Выполняет запрос, возвращая JSON
   */
  @Override
  public String ExecuteSqlExJSON(String sqlText, Hashtable values, int len, boolean closeafterallfetch,
      boolean fetchblob, boolean dateToFunc) throws Exception {
    SQLQueryImpl sql = getSQLQuery(sqlText, false, false);
    return sql.openJSON(values, len, closeafterallfetch, fetchblob, dateToFunc);
  }


  /**
   * Возвращает объект
   */
  @Override
  public RemoteRef getQuery(String sqlText) throws Exception {
    return getQuery(sqlText, false);
  }

  /**
   * Возвращает объект запроса так же, как getQuery, без кэширования данных (флаг кэширования не используется).
   */
  @Override
  public RemoteRef getQuery(String sqlText, boolean cacheFlag) throws Exception {
    // The cache argument is replaced by false and noConvert is fixed to true before delegating.
    return getQuery(sqlText, false, true);
  }

  /**
   * Возвращает объект точно так же как и getQuery, единственное, что после его выполнения, данные помещаются в кэш и доступны для
   * дальнейшей работы.
   */
  @Override
  public RemoteRef getQuery(String sqlText, boolean cacheFlag, boolean noConvert) throws Exception {
    SQLQueryImpl sql = getSQLQuery(sqlText, cacheFlag, noConvert);
    RemoteRef ref = new RemoteRef(sql);
    logger.debug("Query object making [ref=" + ref.toString() + "]");
    return ref;
  }

  private SQLQueryImpl getSQLQuery(String sqlText, boolean cacheFlag, boolean noConvert) throws Exception {
    // The steps run in this order: set the conversion flag on the inner query, set caching,
    // activate in the session context, then apply the optional fetch buffer size.
    SQLQueryImpl sql = new SQLQueryImpl(sqlText, this);
    sql.getQuery().setNoConvertFlag(noConvert);
    sql.setDataCache(cacheFlag);
    sql.activate(context);
    if (fetchBufferSize != null) {
      sql.setFetchBufferSize(fetchBufferSize);
    }
    return sql;
  }

  /**
   * Возвращает объект типа процедуры
   */
  @Override
  public RemoteRef getStoredProc(String name) throws Exception {
    StoredProcedureImpl sp = new StoredProcedureImpl(this, name);
    sp.activate(context);
    RemoteRef ref = new RemoteRef(sp);
    logger.debug("StoredProc object making [ref=" + ref.toString() + "]");
    return ref;
  }

  @Override
  public boolean hasStoredProcInGlobalRepository(String name) throws Exception {
    return StoredProc.hasStoredProcInGlobalRepository(name);
  }

  /**
   * Выполняет хранимую процедуру и возвращает ассоциативный массив параметров процедуры
   */
  @Override
  public Hashtable<?, ?> executeStoredProc(String name, Hashtable<?, ?> params) throws Exception {
    // Unlike getStoredProc, the procedure object is used once here and not registered as a remote
    // reference. Only the resulting parameter table reaches the caller.
    StoredProcedureImpl sp = new StoredProcedureImpl(this, name);
    sp.activate(context);
    return sp.execute(params);
  }

  /**
   * Открывает транзакцию
   */
  @Override
  public void startTransaction() throws SQLException {
    // c is null when no connection is kept. It may still be open after an earlier transaction if
    // endTransactionIf kept it for temp-table use; in that case the open connection is reused and
    // only switched to manual commit.
    if (c == null) {
      c = getUserConnection(false);
    } else {
      c.setAutoCommit(false);
    }
    transactionFlag = true;
  }

  /**
   * Reports only the flag, not the connection state. Because c may stay open after a transaction,
   * checking c alone would not tell whether a transaction is open.
   */
  private boolean inTransaction() throws SQLException {
    return transactionFlag;
  }

  /**
   * Подтверждает изменения в транзакции
   */
  @Override
  public void commit() throws SQLException {
    // Calling commit or rollback without startTransaction throws instead of touching c, which may
    // be null at that point.
    if (!inTransaction()) {
      throw new SQLException("Транзакция не открыта");
    }
    c.commit();
    endTransactionIf();
  }

  /**
   * Отменяет изменения в транзакции
   */
  @Override
  public void rollback() throws SQLException {
    if (!inTransaction()) {
      throw new SQLException("Транзакция не открыта");
    }
    c.rollback();
    endTransactionIf();
  }

  /**
   * The flag is cleared first. When temp tables are in use, the connection is kept open in
   * autocommit mode so later getConnection calls still reach the same database session. Otherwise
   * it is closed and dropped, and the next startTransaction opens a new one.
   */
  private void endTransactionIf() throws SQLException {
    transactionFlag = false;

    if (!isUseTempFlag(c)) {
      c.close();
      c = null;
    } else {
      c.setAutoCommit(true);
    }
  }

  /**
   * Освобождение соединения с БД
   */
  @Override
  public void close() {
    // Steps run in a fixed order. A failure in any step is logged, and the steps after it are
    // skipped.
    try {
      releaseTransaction();
      appEnd();
      cleanupBUSINESSELEMENTFILTERC();
      release();
    } catch (Exception ex) {
      logger.error("", ex);
    }
  }

  /**
   * Закрывает текущую транзакцию (если она была открыта).
   */
  private void releaseTransaction() {
    // A connection in manual-commit mode with the flag set holds an open client transaction, which
    // is rolled back. A manual-commit connection without the flag is committed.
    if (c != null) {
      try {
        if (!c.getAutoCommit()) {
          // транзакция не закрыта - закроем ее
          if (transactionFlag) {
            c.rollback();
          } else {
            c.commit();
          }
        }
        // The connection is handed to the background executor and the field is cleared at once, so
        // close() does not wait for temp-table cleanup.
        closeAsync(c);
        c = null;
      } catch (SQLException ex) {
        logger.debug("-", ex);
      }
    }
    transactionFlag = false;
  }

  /**
   * One worker thread is shared by every instance. Asynchronous closes therefore run one at a
   * time, in the order they were submitted.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Action ids passed to the applicationlogset procedure to mark the start and end of work.
   */
  private static final int APP_START = 1, APP_END = 2;

  private void closeAsync(final Connection c) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // Temp tables are cleared before close, on the same connection, so the cleanup runs in
          // the session that filled them.
          if (isUseTempFlag(c)) {
            clearTempTables(c);
          }
          c.close();
        } catch (SQLException ex) {
          logger.debug("-", ex);
        }
      }
    });
  }

  private static void clearTempTables(Connection c) {
    try {
      List<String> tempTables = getSessionTempTables(c);
      logger.debug("tempTables= " + tempTables);
      // One procedure object is reused for every table, with idtmp fixed at -1 and only tablename
      // changed per call. An SQLException stops the loop and is logged, and later tables are left
      // as they are.
      StoredProc sp = StoredProc.getInstance(c, "CLEAR_TABLETMP");
      sp.setParam("idtmp", -1);
      for (String tableName : tempTables) {
        sp.setParam("tablename", tableName);
        sp.execute();
        logger.debug("table " + tableName + " cleared");
      }
    } catch (SQLException ex) {
      logger.debug("-", ex);
    }
  }

  private static List<String> getSessionTempTables(Connection c) throws SQLException {
    List<String> tmpTables = new ArrayList<String>();
    Statement sql = c.createStatement();
    try {
      // Reads every temp-table code listed in sessiontmptable as seen by this connection. With no
      // rows the list is empty and clearTempTables calls nothing.
      ResultSet rs = sql.executeQuery("SELECT temptable_code FROM sessiontmptable");
      try {
        while (rs.next()) {
          tmpTables.add(rs.getString(1));
        }
      } finally {
        rs.close();
      }
    } finally {
      sql.close();
    }
    return tmpTables;
  }

  public DriverType getDriverType() {
    return getAliasInfo().getDriverInfo().getDriverType();
  }

  private boolean isUseTempFlag(Connection c) throws SQLException {
    // True only for Oracle or Firebird aliases where DbUtils also reports temp-table use for this
    // connection. Every other driver gets false and DbUtils is not consulted.
    return (isOracle() || isFirebird()) && DbUtils.isUseTempFlag(getDriverType(), c);
  }

  /**
   * Templates take table, blob column and key column in that order. For example, table doc, column
   * body and key doc_id give "UPDATE doc SET body=empty_blob() WHERE doc_id=:0 RETURNING body INTO
   * :1" for Oracle.
   */
  private static final String FIREBIRD_UPDATE_BLOB_SQL = "UPDATE %s SET %s=:1 WHERE %s=:0";
  private static final String ORACLE_UPDATE_BLOB_SQL = "UPDATE %1$s SET %2$s=empty_blob() WHERE %3$s=:0 RETURNING %2$s INTO :1";
  private static final String ORACLE_UPDATE_BLOB_SQL_NULL = "UPDATE %1$s SET %2$s=empty_blob() WHERE %3$s=:0";

  /**
   * Lends the transaction connection c to other code. Commit, rollback and autocommit changes are
   * ignored, and close only detaches the wrapper, so borrowers cannot end or close the shared
   * transaction.
   */
  private class ConnectionWrapperExt extends ConnectionWrapper implements ConnectionInfo {
    public ConnectionWrapperExt(Connection connection) {
      super(connection);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
      // не разрешаем изменять состояние автокоммита
    }

    @Override
    public void commit() throws SQLException {
      // не разрешаем коммитить сессию
    }

    @Override
    public void rollback() throws SQLException {
      // не разрешаем откатывать сессию
    }

    @Override
    public void close() throws SQLException {
      // разрываем связь с DriverConnection в объекте-обертке
      connection = null;
    }

    @Override
    public boolean isClosed() throws SQLException {
      // After close the wrapper reports closed even though the underlying connection stays open.
      return connection == null || connection.isClosed();
    }

    /**
     * Возвращает информацио об алиасе, с которым связано соединение.
     * 
     * @return информация об алиасе
     */
    @Override
    public AliasInfo getAlias() {
      return alias;
    }
  }

  @Override
  public Connection getConnection() throws SQLException {
    // With no kept connection, each call opens a new autocommit user connection that the caller
    // must close. Otherwise the caller gets a wrapper over c and joins its transaction.
    if (c == null) {
      return getUserConnection(true);
    } else {
      return new ConnectionWrapperExt(c);
    }
  }

  /**
   * Получение объекта сервиса для управления пользователами и объектами БД.
   * 
   * @return ref на {@link AdminManagerImpl}
   */
  @Override
  public RemoteRef getAdminManager() throws Exception {
    AdminManagerImpl adm = new AdminManagerImpl(this);
    adm.activate(context);
    RemoteRef ref = new RemoteRef(adm);
    logger.debug("AdminManager object making [ref=" + ref.toString() + "]");
    return ref;
  }

  @Override
  public RemoteRef getProcedures(String procedureMask, int procedureType) throws Exception {
    // Only the eSQLProcedure type is accepted. Any other type throws before a query is created.
    if (MetaDataConst.eSQLProcedure != procedureType) {
      throw new Exception("Тип не поддерживается.");
    }
    ProceduresSQLQuery ret = new ProceduresSQLQuery(this, procedureMask);
    ret.activate(context);
    RemoteRef ref = new RemoteRef(ret);
    logger.debug("Procedures object making [ref=" + ref.toString() + "]");
    return ref;
  }

  @Override
  public RemoteRef getProcedureParams(String procedureMask, String paramMask) throws Exception {
    ProcedureParamsSQLQuery ret = new ProcedureParamsSQLQuery(this, procedureMask, paramMask);
    ret.activate(context);
    RemoteRef ref = new RemoteRef(ret);
    logger.debug("ProcedureParams object making [ref=" + ref.toString() + "]");
    return ref;
  }

  @Override
  public BinDataPacket getProcedureParamsEx(String procedureMask) throws Exception {
    ProcedureParamsSQLQuery ret = new ProcedureParamsSQLQuery(this, procedureMask, null);
    ret.activate(context);
    try {
      // The query is opened, its packet is returned, and the query is closed in the finally block,
      // so no remote reference outlives this call.
      return ret.open(-1, true, false);
    } finally {
      ret.close();
    }
  }

  @Override
  public String getProcedureParamsExJSON(String procedureMask) throws Exception {
    // The name is passed as the procedure name. Its parameter description comes back as JSON from
    // the procedure's parameter dataset, activated in the same context.
    StoredProcedureImpl sp = new StoredProcedureImpl(this, procedureMask);
    sp.activate(context);
    DataSetImpl ds = sp.getParamsDataSet();
    ds.activate(context);
    return ds.nextPacketJSON(-1, true, true);
  }

  public AccessManager getAccessManager() {
    return accessManager;
  }

  /**
   * Возвращает готовый объект типа {@link StoredProc} c установленной current schema для вызова процедур, автоматом чистящих объект.
   * 
   * @param procName имя процедуры
   * @return новый созданный объект
   * @throws SQLException при ошибке БД
   */
  @Override
  public StoredProc createStoredProc(String procName) throws SQLException {
    // The connection is an autocommit alias connection, not the user's, and it is closed before
    // the returned StoredProc is used by the caller.
    Connection tmp = alias.getConnection(true);
    try {
      return createStoredProc(tmp, procName);
    } finally {
      tmp.close();
    }
  }

  /**
   * Возвращает готовый объект типа {@link StoredProc} с установленной current schema для вызова процедур, автоматом чистящих объект.
   * 
   * @param c соединение
   * @param procName имя процедуры
   * @return новый созданный объект
   * @throws SQLException при ошибке БД
   */
  public StoredProc createStoredProc(Connection c, String procName) throws SQLException {
    // The driver type and the current schema from the base class are passed so the procedure is
    // resolved for the right dialect and schema.
    return StoredProc.getInstance(alias.getDriverInfo().getDriverType(), c, getCurrentSchema(), procName);
  }


  /**
   * Проверка запуска приложения пользователем.
   * 
   * @param c подключение к БД
   * @throws Exception
   */
  private void proguserApplicationCheck(Connection c) throws Exception {
    // APPLICATION-NAME must be present and non-empty, or the start of work fails before any
    // procedure runs.
    String application_exe = options.get(APPLICATION_NAME);
    if (Utils.empty(application_exe)) {
      throw new Exception("Отсутствует параметр 'APPLICATION-NAME'.");
    }

    StoredProc sql = createStoredProc(c, "PROGUSERAPPLICATIONCHECK");
    sql.setParam("application_exe", application_exe);
    sql.execute(c);
  }

  /**
   * Проверка статуса прогюзера
   * 
   * @param connection подключение к БД
   * @throws Exception
   */
  private void proguserStatusCheck(Connection connection) throws Exception {
    StoredProc sql = createStoredProc(connection, "PROGUSERSTATUSCHECK");
    sql.execute(connection);
  }

  /**
   * Запись в log, что хранимая процедура APPLICATIONLOGSET запущена и отработала
   */
  private void logStartApplication(Connection connection) throws Exception {
    // Записываем в лог информацию, что пользователь вошел
    applicationLogSet(connection, APP_START);
  }

  /**
   * Запись в log, что хранимая процедура APPLICATIONLOGSET запущена и отработала
   */
  private void logEndApplication(Connection connection) throws Exception {
    // Записываем в лог информацию, что пользователь вышел
    applicationLogSet(connection, APP_END);
  }

  /**
   * Запись в log, что приложение работает.
   */
  private void applicationLogSet(Connection c, int action_id) throws Exception {
    String application_exe = options.get(APPLICATION_NAME);
    if (Utils.empty(application_exe)) {
      throw new Exception("Отсутствует параметр \"" + APPLICATION_NAME + "\"");
    }

    // проверим признак принудительного повешения webclient_context
    if (options.containsKey("webclient") &&
        "1".equals(options.get("webclient"))) {
      alias.setContext(c, "webclient_context", "1");
    }

    try {
      StoredProc sql = createStoredProc(c, "applicationlogset");
      // One timestamp is shared by both start parameters, so the stored date and the date inside
      // the packet text match.
      long now = System.currentTimeMillis();

      sql.setParam("application_exe", application_exe);
      sql.setParam("action_id", action_id);
      // The end-of-work call passes only the application and the action id.
      if (action_id == APP_START) {
        sql.setParam("application_quantity", Utils.toTDateTime(now));
        sql.setParam("application_text", prepare_application_text(now));
      }
      sql.execute(c);
    } finally {
      alias.setContext(c, "webclient_context", null);
    }
  }

  /**
   * Получение текста для log
   */
  @SuppressWarnings("resource")
  private String prepare_application_text(long now) throws Exception {
    String computer_name = options.get(COMPUTER_NAME);
    if (Utils.empty(computer_name)) {
      throw new Exception("Отсутствует параметр \"" + COMPUTER_NAME + "\"");
    }
    // The domain is optional and becomes an empty string. The computer and application names are
    // required and throw when missing.
    String domain_name = options.get(DOMAIN_NAME);
    if (Utils.empty(domain_name)) {
      domain_name = "";
    }

    String application_name = options.get(APPLICATION_NAME);
    if (Utils.empty(application_name)) {
      throw new Exception("Отсутствует параметр \"" + APPLICATION_NAME + "\"");
    }

    // Builds a one-row data packet whose six fields carry the login time, login, full name,
    // computer, domain and application name.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataPacketSerializer s = new DataPacketSerializer(buf);
    s.startDataPacket();
    {
      s.startMetaData();
      {
        s.startFields();
        s.field("Inventory_Date", "dateTime", 0);
        s.field("Inventory_Login", "string", 20);
        s.field("Inventory_FullName", "string", 100);
        s.field("Inventory_Computer", "string", 100);
        s.field("Inventory_DomainName", "string", 50);
        s.field("Inventory_AppName", "string", 20);
        s.endFields();

        s.startParams();
        s.endParams();
      }
      s.endMetaData();

      s.startRowData();
      {
        s.startRow();
        s.setValue("Inventory_Date", java.sql.Types.TIMESTAMP, new Timestamp(now));
        s.setValue("Inventory_Login", java.sql.Types.VARCHAR, userName);
        s.setValue("Inventory_FullName", java.sql.Types.VARCHAR, proguser_fullname);
        s.setValue("Inventory_Computer", java.sql.Types.VARCHAR, computer_name);
        s.setValue("Inventory_DomainName", java.sql.Types.VARCHAR, domain_name);
        s.setValue("Inventory_AppName", java.sql.Types.VARCHAR, application_name);
        s.endRow();
      }
      s.endRowData();
    }
    s.endDataPacket();
    s.flush();

    // The packet is turned into hex text first, which doubles its size, then deflated at best
    // compression, then Base64 encoded. A reader must reverse these steps in the opposite order.
    byte[] data = buf.toByteArray();
    // TODO проверить кодировку XML и, возможно, использовать UTF-8
    data = HexBin.encode(data).getBytes("us-ascii");

    buf = new ByteArrayOutputStream();
    // TODO нужно проверить, упаковывается ли это в пакет (например, при
    // ZLIB_COMPRESSION)
    {
      DeflaterOutputStream def = new DeflaterOutputStream(buf, new Deflater(Deflater.BEST_COMPRESSION));
      def.write(data);
      def.finish();
    }
    data = buf.toByteArray();

    return Base64.encode(data);
  }

  /**
   * Получает коннекты сессии
   * 
   * @param context контекст сессии
   * @param alias алиас для фильтрации (null - все)
   * @return список описаний соединений
   */
  public static Server.ConnectInfo[] getConnectList(SessionContext context, String alias) {
    List<Server.ConnectInfo> ret = new ArrayList<Server.ConnectInfo>();
    // Every Connect reference in the session context is listed. A non-null alias keeps only
    // connections whose alias matches, ignoring case, and null keeps them all.
    for (RemoteRef r : context.listRefs(Connect.class)) {
      Connect c = (Connect) r.getImpl();
      if (alias != null) {
        // Фильтрация по алиасу
        if (!alias.equalsIgnoreCase(c.getAlias())) {
          continue;
        }
      }
      ret.add(new Server.ConnectInfo(r.getHandle(), c.getAlias(), c.getUserName()));
    }
    return ret.toArray(new Server.ConnectInfo[ret.size()]);
  }

  @Override
  public RemoteRef getRemoteCallManager() throws Exception {
    RemoteCallManagerImpl ret = new RemoteCallManagerImpl(this);
    ret.activate(context);
    RemoteRef ref = new RemoteRef(ret);
    logger.debug("RemoteCallManager object making [ref=" + ref.toString() + "]");
    return ref;
  }

  @Override
  public RemoteRef getOlapTable() throws Exception {
    OlapTableImpl ret = new OlapTableImpl(this);
    ret.activate(context);
    RemoteRef ref = new RemoteRef(ret);
    logger.debug("OlapTable object making [ref=" + ref.toString() + "]");
    return ref;
  }

  @Override
  public void blobUpdate(String table, String pkField, String blobField, int pkValue, String fileId, boolean compress)
      throws Exception {
    // The file is looked up among the session's temporary files by its id and must exist.
    File f = context.getTempFile(fileId);
    if (!f.exists()) {
      throw new Exception(String.format("Ресурс %s не найден", fileId));
    }
    byte[] buf = Utils.loadBytes(f);
    if (compress) {
      buf = Utils.deflate(buf);
    }

    // A null or zero-length buffer counts as empty. On Oracle this chooses the template without a
    // RETURNING clause, leaving an empty blob. Every non-Oracle alias uses the Firebird template.
    boolean bufNull = (buf == null) || (buf.length == 0);

    logger.debug(String.format(isOracle() ? bufNull ? ORACLE_UPDATE_BLOB_SQL_NULL : ORACLE_UPDATE_BLOB_SQL
        : FIREBIRD_UPDATE_BLOB_SQL, table, blobField, pkField));

    Query q = new Query(String.format(isOracle() ? bufNull ? ORACLE_UPDATE_BLOB_SQL_NULL : ORACLE_UPDATE_BLOB_SQL
        : FIREBIRD_UPDATE_BLOB_SQL, table, blobField, pkField));
    q.setNoConvertFlag(true);
    q.setParam("0", pkValue);
    if (!bufNull) {
      q.setParam("1", buf);
    }
    // getConnection is used so the update joins any open transaction. Closing the wrapper there
    // leaves the transaction connection open, and in autocommit mode a fresh connection is closed.
    Connection conn = getConnection();
    try {
      q.execute(conn);
    } finally {
      conn.close();
    }
  }

  /**
   * Отправляет письмо по почте используя ресурсы из файлов
   * 
   * @param from - адрес отправителя
   * @param to - "адрес1;адрес2; ... адресN"
   * @param subject - тема
   * @param text - тело письма (текст и html)
   * @param attach - вложеннные файлы, ключ - имя файла, значение - идентификатор временного файла с содержимым
   * @param userName - имя пользователя (опционально для SMTP)
   * @param password - пароль для SMTP
   * @throws Exception 
   */
  @Override
  public void emailSend(String from, String to, String subject, String text,
      Hashtable<String, String> attach, final String userName, final String password) throws Exception {
    // Properties come from the server configuration. They must be non-empty and name a host, and
    // the protocol defaults to smtp when unset.
    Properties p = context.getServer().getMailProperties();
    if ((p == null) || (p.size() == 0)) {
      throw new Exception("Нет настроек почтового транспорта");
    }

    if (p.get("mail.host") == null) {
      throw new Exception("Неизвестен почтовый сервер");
    }

    if (p.get("mail.transport.protocol") == null) {
      p.put("mail.transport.protocol", "smtp");
    }

    if ((from == null) || (from.length() == 0)) {
      throw new Exception("Неизвестен отправитель");
    }
    p.put("mail.from", from);

    Session session = null;
    // Authentication is turned on only when both user name and password are non-empty. Otherwise
    // auth is off and stored credentials are reset to empty strings.
    if ((userName == null) || (password == null) || (userName.length() <= 0) || (password.length() <= 0)) {
      p.put("mail.smtp.auth", "false");
      p.put("mail.user", ""); // сброс имени пользователя и пароля
      p.put("mail.password", "");
      session = Session.getInstance(p);
    } else {
      p.put("mail.smtp.auth", "true");
      p.put("mail.user", userName);
      p.put("mail.password", password);
      // Авторизация
      session = Session.getInstance(p, new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(userName, password);
        }
      });
    }

    MimeMessage message = new MimeMessage(session);
    message.setFrom(Utils.createAddress(from));

    List<Address> addr = new ArrayList<Address>();
    // Recipients are split on semicolon, comma, tab, CR and LF. Runs of delimiters produce no
    // empty tokens, so "a;;b," gives two addresses.
    StringTokenizer st = new StringTokenizer(to, ";,\t\r\n");
    while (st.hasMoreTokens()) {
      addr.add(Utils.createAddress(st.nextToken()));
    }
    message.setRecipients(Message.RecipientType.TO, addr.toArray(new Address[addr.size()]));

    message.setSubject(subject, "Windows-1251");

    MimeMultipart multipart = new MimeMultipart();

    MimeBodyPart body = new MimeBodyPart();
    // The check is case-sensitive: only the exact uppercase tag "<HTML>" sends the body as HTML.
    // Either way the body is declared UTF-8, while the subject uses Windows-1251.
    if (text.indexOf("<HTML>") == -1) {
      body.setContent(text, "text/plain; charset=utf-8");
    } else {
      body.setContent(text, "text/html; charset=utf-8");
    }
    multipart.addBodyPart(body);

    // Each map key becomes the attachment's file name, encoded for the header, and each value
    // names a session temporary file. A missing file throws IOException from FileDataSource before
    // anything is sent.
    for (Map.Entry<String, String> e : attach.entrySet()) {
      MimeBodyPart image = new MimeBodyPart();
      DataSource dataSource = new FileDataSource(context.getTempFile(e.getValue()), e.getKey());
      image.setDataHandler(new DataHandler(dataSource));
      image.setFileName(MimeUtility.encodeText(dataSource.getName()));
      multipart.addBodyPart(image);
    }
    message.setContent(multipart);

    Transport.send(message);
  }

  /**
   * JavaMail DataSource для данных на диске
   */
  private class FileDataSource implements DataSource {

    /**
     * Read-only data source that opens a new stream on the file each time JavaMail asks. The MIME
     * type is taken from the given name rather than the file on disk.
     */
    private final File f;
    private final String name;

    FileDataSource(File f, String name) throws IOException {
      // Existence is checked when the source is built, so a missing attachment fails while the
      // message is assembled rather than while it is sent.
      if (f.exists() && f.isFile()) {
        this.f = f;
        this.name = name;
      } else {
        throw new IOException(String.format("Файл \"%s\" не найден", f.getAbsolutePath()));
      }
    }

    @Override
    public String getContentType() {
      return MimeMap.getContentTypeFor(name);
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return new FileInputStream(f);
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      throw new IOException();
    }

  }

  @SuppressWarnings("resource")
  @Override
  public RemoteRef getMaskReport(RemoteRef printEngine) throws Exception {
    if (printEngine == null) {
      throw new Exception("Отсутствует шаблон");
    }
    // The print engine reference must wrap an AutomationImpl. Its automation service is passed to
    // the report object.
    MaskReportImpl ret = new MaskReportImpl(this, ((AutomationImpl) printEngine.getImpl()).getAutomationService());
    ret.activate(context);
    RemoteRef ref = new RemoteRef(ret);
    logger.debug("MaskReport object making [ref=" + ref.toString() + "]");
    return ref;
  }

  @Override
  public RemoteRef newDataSet(String dataset) throws Exception {
    // The text must deserialize to a JSON object. The context is assigned directly, and activate
    // is not called for this dataset.
    @SuppressWarnings("unchecked")
    Map<?, ?> data = (Map<?, ?>) JSON.deserialize(dataset);
    DataSetImpl ds = new DataSetImpl();
    ds.setData(data);
    ds.context = context;
    return new RemoteRef(ds);
  }

  /**
   * Возвращает таблицы по маске
   * 
   * @param tablemask маска таблиц
   * @param tabletype тип таблиц
   */
  @Override
  public RemoteRef getTables(String tablemask, int tabletype) throws Exception {
    TablesSQLQuery ret = new TablesSQLQuery(this, tablemask, tabletype);
    ret.activate(context);
    RemoteRef ref = new RemoteRef(ret);
    logger.debug("Tables object making [ref=" + ref.toString() + "]");
    return ref;
  }

  /**
   * Возвращает колонки таблиц
   * 
   * @param tablemask маска таблиц
   * @param columnmask маска атрибутов
   * @param columntype тип колонок
   * @throws Exception
   */
  @Override
  public RemoteRef getColumns(String tablemask, String columnmask, int columntype) throws Exception {
    ColumnsSQLQuery ret = new ColumnsSQLQuery(this, tablemask, columnmask, columntype);
    ret.activate(context);
    RemoteRef ref = new RemoteRef(ret);
    logger.debug("Columns object making [ref=" + ref.toString() + "]");
    return ref;
  }

  /**
   * Возвращает индексы
   * 
   * @param tablemask маска таблиц
   * @param indextype тип индексов
   * @throws Exception
   */
  @Override
  public RemoteRef getIndices(String tablemask, int indextype) throws Exception {
    IndicesSQLQuery ret = new IndicesSQLQuery(this, tablemask, indextype);
    ret.activate(context);
    RemoteRef ref = new RemoteRef(ret);
    logger.debug("Indices object making [ref=" + ref.toString() + "]");
    return ref;
  }

  /**
   * The three ids select rows in configsystem holding the store key, the access point and the
   * maximum part size.
   */
  private final static SecureRandomGenerator randomGenerator = new SecureRandomGenerator();
  private final static int KEY_ID = 78; // параметр CONFIGSYSTEM
  private final static int ACCESS_POINT_ID = 79; // параметр CONFIGSYSTEM
  private final static int MAX_PART_SIZE_ID = 80; // параметр CONFIGSYSTEM

  /**
   * Получить токен загрузки
   * 
   * @return точка доступа, токен и максимальный размер части
   */
  @Override
  public Hashtable<String, Object> getUploadToken() throws Exception {
    Map<Integer, String> params = fetchStorageParams();

    // The token key comes from the configured key value. The token is marked created now and
    // expires one calendar day later.
    TokenKey key = new TokenKey(params.get(KEY_ID));
    TokenHelper tokenHelper = new TokenHelper(key.key, randomGenerator);
    UploadTokenHelper uploadToken = new UploadTokenHelper(tokenHelper);

    Calendar cal = Calendar.getInstance();
    uploadToken.setCreated(cal.getTime());
    cal.add(Calendar.DAY_OF_MONTH, 1);
    uploadToken.setExpired(cal.getTime());
    String token = uploadToken.encode();

    Hashtable<String, Object> result = new Hashtable<String, Object>();
    result.put("access_point", params.get(ACCESS_POINT_ID));
    result.put("token", token);
    // A missing part-size row is reported as -1. A value that is not a number makes parseInt
    // throw.
    String s = params.get(MAX_PART_SIZE_ID);
    if (s == null) {
      s = "-1";
    }
    result.put("max_part_size", Integer.parseInt(s));
    return result;
  }


  @Override
  public Hashtable<String, Object> getFetchToken(String file_id, String watermark, String type) throws Exception {
    Map<Integer, String> params = fetchStorageParams();

    TokenKey key = new TokenKey(params.get(KEY_ID));
    TokenHelper tokenHelper = new TokenHelper(key.key, randomGenerator);
    FileTokenHelper fileToken = new FileTokenHelper(tokenHelper);
    // The file id is decoded with the same key, and its hash and MIME type are copied into the
    // fetch token with the caller's watermark and use type.
    fileToken.decode(file_id);

    FetchTokenHelper fetchToken = new FetchTokenHelper(tokenHelper);
    Calendar cal = Calendar.getInstance();
    fetchToken.setCreated(cal.getTime());
    cal.add(Calendar.DAY_OF_MONTH, 1);
    fetchToken.setExpired(cal.getTime());
    fetchToken.setHash(fileToken.getHash());
    fetchToken.setMime(fileToken.getMime());
    fetchToken.setWatermark(watermark);
    fetchToken.setUseType(type);
    String token = fetchToken.encode();

    Hashtable<String, Object> result = new Hashtable<String, Object>();
    result.put("access_point", params.get(ACCESS_POINT_ID));
    result.put("token", token);
    return result;
  }

  @Override
  public String getFetchTokens(String jsonText) throws Exception {

    // Expects {"docs":[{"file_id","watermark","type"}...]} and returns
    // {"docs":[{"file_id","access_point","token"}...]} in input order.
    JSONObject object = new JSONObject(jsonText);
    JSONArray arr = object.getJSONArray("docs");

    JSONObject resp = new JSONObject();
    JSONArray arrResp = new JSONArray();
    resp.put("docs", arrResp);

    for (int i = 0; i < arr.length(); i++) {
      JSONObject obj = arr.getJSONObject(i);
      String file_id = obj.getString("file_id");
      String watermark = obj.getString("watermark");
      String type = obj.getString("type");

      // Entries with a null or empty file_id are dropped from the reply. Each remaining entry
      // calls getFetchToken, which reads the configuration again.
      if (file_id == null || (file_id != null && file_id.isEmpty())) {
        // игнорируем
      } else {
        Hashtable<String, Object> h = getFetchToken(file_id, watermark, type);
        JSONObject doc = new JSONObject();
        doc.put("file_id", file_id);
        doc.put("access_point", h.get("access_point"));
        doc.put("token", h.get("token"));
        arrResp.put(doc);
      }
    }
    return resp.toString();
  }

  private Map<Integer, String> fetchStorageParams() throws SQLException {
    // Reads through getConnection, so inside an open transaction it sees uncommitted changes. Rows
    // that are missing simply leave their id absent from the map.
    Connection c = getConnection();
    try {
      Statement sql = c.createStatement();
      try {
        ResultSet rs =
            sql.executeQuery("SELECT configsystem_id,  configsystem_value FROM configsystem WHERE configsystem_id IN (" +
                KEY_ID + "," + ACCESS_POINT_ID + "," + MAX_PART_SIZE_ID + ")");
        try {
          Map<Integer, String> params = new HashMap<>();
          while (rs.next()) {
            params.put(rs.getInt("configsystem_id"), rs.getString("configsystem_value"));
          }
          return params;
        } finally {
          rs.close();
        }
      } finally {
        sql.close();
      }
    } finally {
      c.close();
    }
  }

  @SuppressWarnings("resource")
  @Override
  public String uploadFileToStore(String fileId, String contentType, boolean compress) throws Exception {
    File f = context.getTempFile(fileId);
    if (!f.exists()) {
      throw new Exception(String.format("Ресурс %s не найден", fileId));
    }
    byte[] buf = Utils.loadBytes(f);
    if (compress) {
      buf = Utils.deflate(buf);
    }
    // Создаем токен загрузки
    Hashtable<String, Object> h = getUploadToken();
    // For example, access point A and token T give the URL "A/?token=T".
    String url = h.get("access_point") + "/?token=" + h.get("token");

    URLConnection connection = new URL(url).openConnection();
    // Enabling output makes an HTTP URLConnection send a POST. The buffer is written as the whole
    // request body.
    connection.setDoOutput(true); // Triggers POST.
    if ((contentType != null) && !contentType.isEmpty()) {
      connection.setRequestProperty("Content-Type", contentType);
    }

    DataOutputStream request = new DataOutputStream(connection.getOutputStream());
    request.write(buf);
    request.flush();
    request.close();

    InputStream responseStream = new BufferedInputStream(connection.getInputStream());
    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
    String line = "";
    StringBuilder stringBuilder = new StringBuilder();
    // Each response line is appended with a trailing newline. An empty response gives an empty
    // string.
    while ((line = responseStreamReader.readLine()) != null) {
      stringBuilder.append(line).append("\n");
    }
    responseStreamReader.close();
    return stringBuilder.toString();
  }

  /**
   * Компилиуем ресурс
   * 
   * @param capresource_id идентификатор ресурса
   * @throws Exception
   */
  @SuppressWarnings("resource")
  @Override
  public void compileJavaResource(int capresource_id) throws Exception {
    // Compilation runs on its own manual-commit alias connection. It is committed on success and
    // rolled back on failure, and the exception is rethrown.
    Connection c = alias.getConnection(false);
    try {
      CapitalJavaCompiler compiler = new CapitalJavaCompiler(c);
      compiler.compile(capresource_id);
      c.commit();
    } catch (Exception ex) {
      c.rollback();
      throw ex;
    } finally {
      c.close();
    }
  }

  @Override
  public String toString() {
    // Adds the application, computer and domain options to the base description. Any missing
    // option prints as null.
    return super.toString() + ": app_name=" + options.get(APPLICATION_NAME)
        + ", comp_name=" + options.get(COMPUTER_NAME)
        + ", domain_name=" + options.get(DOMAIN_NAME);
  }
}
