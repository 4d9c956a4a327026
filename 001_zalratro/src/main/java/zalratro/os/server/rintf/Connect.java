package zalratro.os.server.rintf;

import zalratro.db.AliasInfo;
import zalratro.db.StoredProc;
import zalratro.os.server.BinDataPacket;
import zalratro.os.server.RemoteRef;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Remote view of one user's database connection. Most getters return RemoteRef handles to server
 * objects; closeReference frees one by id. getQuery takes either the name of a stored query or the
 * full SQL text. The overloads add opencontext, which opens the query context on creation, and
 * autoUpdate, which requests an updatable query. Transaction control is explicit through
 * startTransaction, commit and rollback. getIndices takes typeInd as 0 for none, 1 for all
 * indexes, 2 for non-unique only. The ExecuteSqlEx methods return data directly as a packet or
 * JSON rather than a handle. The JSON form has an overload with useExtDB.
 */
public interface Connect extends RemoteInterface {
	/** выполнить запрос на сервере без приемки XML*/
	public BinDataPacket ExecuteSqlExXML( String sql, Hashtable paramValues, int maxRows, boolean schemaProperty) throws Exception;
	/** выполнить запрос на сервере без приемки JSON*/
	public String ExecuteSqlExJSON( String sql, Hashtable paramValues, int maxRows, boolean dataType, boolean schemaProperty) throws Exception;
	/** выполнить запрос на сервере без приемки JSON */
	public String ExecuteSqlExJSON( String sql, Hashtable paramValues, int maxRows, boolean dataType, boolean schemaProperty, boolean useExtDB) throws Exception;	
	/*
	 * Параметры для getQuery можно указывать двумя способами:
	 * с указанием полного SQL запроса или с указанием названия SQL запроса.
	 */
	/**
	 * Создает SQLQueryImpl на уровне БД и возвращает его ссылку.
	 *
	 * @param query наименование ссылки или текст SQL запроса
     * @return SQLQuery ссылка на запрос
	 * @throws java.lang.Exception ошибка
	 */
	RemoteRef getQuery(String query) throws Exception;
	/**
	 * Создает SQLQueryImpl на уровне БД и возвращает его ссылку.
	 *
	 * @param query наименование ссылки или текст SQL запроса
	 * @param opencontext Открывать ли контекст запроса при создании.
     * @return SQLQuery ссылка на запрос
	 * @throws java.lang.Exception ошибка
	 */
    RemoteRef getQuery(String query, boolean opencontext) throws Exception;
	/**
	 * Создает SQLQueryImpl на уровне БД и возвращает его ссылку.
	 *
	 * @param query наименование ссылки или текст SQL запроса
	 * @param opencontext Открывать ли контекст запроса при создании.
	 * @param autoUpdate Должен быть обновляемым
     * @return SQLQuery ссылка на запрос
	 * @throws java.lang.Exception ошибка
	 */
    RemoteRef getQuery(String query, boolean opencontext, boolean autoUpdate) throws Exception;
	/**
	 * Создает новый DBDataSet на уровне БД и возвращает его ссылку.
	 *
	 * @param tableName наименование таблицы
     * @return DataSet ссылка на датасет
	 * @throws java.lang.Exception ошибка
	 */
    RemoteRef newDataSet(String tableName) throws Exception;
	/**
	 * Создает StoredProc на уровне БД и возвращает его ссылку.
	 *
	 * @param procName Наименование хранимой процедуры в БД
     * @return StoredProc ссылка на процедуру
	 * @throws java.lang.Exception ошибка
	 */
    RemoteRef getStoredProc(String procName) throws Exception;
    /**
     * Проверить наличие у пользователя доступа к хранимой процедуре
     * в глобальном репозитории.
     *
     * @param procName наименование хранимой процедуры в глобальном репзитории
     * @throws java.lang.Exception ошибка
     * @return boolean признак существования
     */
    boolean hasStoredProcInGlobalRepository(String procName) throws Exception;
    /**
     * Выполнить хранимую процедуру в глобальном репозитории.
     *
     * @param procName наименование хранимой процедуры в глобальном репозитории
     * @return параметры
     * @throws java.lang.Exception ошибка
     */ Hashtable<?,?> executeStoredProc(String procName, Hashtable<?,?> params) throws Exception;

	/**
	 * Возвращает имя пользователя с которым создано соединение
	 * (на стороне сервера)
	 */
	String getUserName();
	/**
	 * Возвращает id пользователя с которым создано соединение
	 * (на стороне сервера)
	 */
	Integer getUserID();
	/** Возвращает полное имя пользователя */
	String getUserFullName();
	/** Возвращает электронную почту пользователя */
	String getUserEmail();

	String getAlias();
	/**
	 * Возвращает опции соединения
	 */
	public String[] getOptions();
	/**
	 * Поручает серверу начать транзакцию
	 * @throws java.lang.Exception ошибка
	 */
	public void startTransaction() throws Exception;
	/**
	 * Поручает серверу зафиксировать транзакцию
	 * @throws java.lang.Exception ошибка
	 */
	public void commit() throws Exception;
	/**
	 * Поручает серверу выполнить откат транзакции
	 * @throws java.lang.Exception ошибка
	 */
	public void rollback() throws Exception;
	/**
	 * Закрывает ссылку на серверный объект.
     * @param refId ID
	 */
	public void closeReference(int refId);
    /**
     * Вернуть AdminManager , предназначенный для работы с пользователями,
     * настройками безопасности и т.д.
     * @return AdminManager
     * @throws java.lang.Exception ошибка
     */
    RemoteRef getAdminManager() throws Exception;

	/** Закрыть соединение. */
	public void close();
	/**
	 * Возвращает список имен хранимых процедур в базе данных
	 */
	public RemoteRef getProcedures(String schemaName, int procType) throws Exception;
	/**
	 * Получить список параметров хранимой процедуры.
	 *
	 * @param schemaName имя схемы
	 * @param procName имя хранимой процедуры
	 * @return SQLQuery
	 * @throws java.lang.Exception ошибка
	 */
	RemoteRef getProcedureParams(String schemaName, String procName) throws Exception;
	/**
	 * Получить XML список параметров хранимой процедуры.
     * @param procName String
     * @throws java.lang.Exception ошибка
     * @return BinDataPacket
	 */
	BinDataPacket getProcedureParamsEx(String procName) throws Exception;
    /**
     * Получить JSON список параметров хранимой процедуры.
     * @param procName String
     * @throws java.lang.Exception ошибка
     * @return String
     */
    String getProcedureParamsExJSON(String procName) throws Exception;
	/**
	 * Получить информацию о соединении.
	 *
	 * @return Hashtable параметры
	 */
	Hashtable<String,Object> getInfo();
    /**
     * Создать RemoteCallManager для удаленного выполнения макропереходов.
     * @return RemoteCallManagerImpl
     * @throws java.lang.Exception ошибка
     */
    RemoteRef getRemoteCallManager() throws Exception;
    /**
     * Получить открытый OLAP-запрос.
     * @return OlapTableImpl
     * @throws java.lang.Exception ошибка
     */
    RemoteRef getOlapTable() throws Exception;
    /**
     * Обновить BLOB из буфера
     * @param tableName Таблица с BLOB
     * @param fieldName Поле в таблице
     * @param keyFields Ключевые поля для поиска записи в таблице
     * @param keyValues Значение ключа
     * @param duid идентификатор буфера
     * @param idIsRowID ключ является ROWID
     */
    void blobUpdate(String tableName, String fieldName, String keyFields, int keyValues, String duid, boolean idIsRowID)  throws Exception;
	
	/** посылка почты через сервер.
	 * @param from адрес отправителя
     * @param to адреса получателей
	 * @param cc адреса для копий
	 * @param subject тема
	 * @param attachments загрузки ссылка на файл аттач на сервере -> имя файла.
	 * @param body тело сообщения
	 * @param encoding кодировка сообщения
	 * @throws java.lang.Exception ошибка
	 * */
    void emailSend(String from, String to, String cc, String subject, Hashtable<String,String> attachments, String body, String encoding) throws Exception;
	/**
	 * Получить ссылку на MaskReport по memo-буферу с настроечным файлом отчета.
	 * @param refDoc ссылку на memo-буфер с содержимым mkp-файла
	 * @return RemoteRef
	 * @throws Exception
	 * */
    RemoteRef getMaskReport(RemoteRef refDoc) throws Exception;
	
	/** Получить результат SQL запроса - список таблиц
	 * @param tablemask маска для имени таблицы
	 * @param tabletype  тип возвращаемых таблиц
	 * @return RemoteRef ссылка на SQLQuery
	 */
	public RemoteRef getTables(String tablemask, int tabletype) throws Exception;
	
	/** Получить результат SQL запроса - список полей.
	 * @param catalog каталог
	 * @param tablename имя таблицы
	 * @param columntype  тип возвращаемых полей
	 * @return RemoteRef ссылка на SQLQuery
	 */
	public RemoteRef getColumns(String catalog, String tablename, int columntype) throws Exception;
	/**
	 * Получить результат SQL запроса - список индексов.
	 * @param table имя таблицы
	 * @param typeInd 0 - нет, 1 - все индексы, 2 - только не уникальные.
	 * @return RemoteRef ссылка на SQLQuery
	 * @throws Exception
	 */
	public RemoteRef getIndices(String table, int typeInd) throws Exception;
	
	/**
	 * Для загрузки файла на сервер {@link zalratro.download.FileToStore}
	 * @return struct
	 * @throws java.lang.Exception ошибка
	 */
	Hashtable<String, Object> getUploadToken()  throws Exception;
	
	
	/** 
	 * Для получения токенов/фильтра BLOB в таблице.
	 * @param table - таблица
	 * @param idField - поле-ключ
	 * @param fileField - поле с именем файла
	 * @return токены
	 * @throws Exception
	 */
	public Hashtable<String, Object> getFetchToken(String table, String idField, String fileField) throws Exception;
	
	/** 
	 * Для получения токенов BLOB в таблице.
	 * @param signature - сигнатура таблицы Схема.таблица(*- чтоб взять все таблицы)
	 * @return - токены/имена блоб
	 * @throws Exception
	 */
	public String getFetchTokens(String signature) throws Exception;
	
	/**
	 * Писать файл из стора в блоб
	 * @param storename имя в сторе
	 * @param signature сигнатура таблицы
	 * @param blobfast быстрый блоб
	 * @return токен
	 * @throws Exception
	 */
	public String uploadFileToStore(String storename, String signature, boolean blobfast) throws Exception;
	
	/**
	 * Компилировать pkjava на сервере (заново)
	 * @param idbpackage
	 * @throws Exception
	 */
	public void compileJavaResource(int idbpackage) throws Exception;

	/**
	 * Raw JDBC connection behind this connect. TablesSQLQuery.open reads DatabaseMetaData from it.
	 * Unlike the remote calls, it reports failures as SQLException.
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Возвращает соединение с ХП используя соединение пользователя.
	 *
	 * @param serverProcName Наименование процедуры в БД
	 * @return StoredProc ссылка на процедуру
     * @throws java.sql.SQLException ошибка
     */
	public StoredProc createStoredProc(String serverProcName) throws SQLException;

	/**
	 * Details of the alias this connection belongs to.
	 */
	AliasInfo getAliasInfo();

	/**
	 * TablesSQLQuery passes this value as the schema pattern to getTables, so table lists cover
	 * only this schema. Under JDBC rules a null here would drop the schema from the search.
	 */
	String getCurrentSchema();

}
