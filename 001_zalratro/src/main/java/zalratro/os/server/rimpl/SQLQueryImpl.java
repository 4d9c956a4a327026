/*
 * Wraps one parsed SQL statement on a connection, tunes it for the database dialect when built
 * from text, and checks the current user's table and procedure rights. Queries are opened into an
 * inner cursor object that reads rows into packets, either straight from the result set or through
 * a background task filling a bounded queue. Callers pull packets through nextPacket and can keep
 * them for getCacheDataSet. Other statements run through execute on a borrowed connection that is
 * closed afterwards. The open calls set a start time, so checkMaxSql can keep the slowest
 * statement and its parameters in the session.
 */
package zalratro.os.server.rimpl;

import zalratro.db.AliasInfo;
import zalratro.db.DataPacket;
import zalratro.db.Query;
import zalratro.db.meta.SQLMetaData;
import zalratro.os.server.BinDataPacket;
import zalratro.os.server.InfoException;
import zalratro.os.server.conv.HashtableConv;
import zalratro.os.server.rintf.Connect;
import zalratro.utils.ImageWithText;
import zalratro.utils.InputQueue;
import zalratro.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLQueryImpl extends SQLQueryBase {

	/**
	 * Set at each open and read by checkMaxSql to measure the run time.
	 */
	private long startTime;

	private static final Logger logger = LoggerFactory.getLogger(SQLQueryImpl.class);

	private final Connect connect;

	private Query query;

	private CachedDataSet dataSet;

	private boolean dataCache = false;

	/**
	 * Filled by nextPacket while dataCache is on; getCacheDataSet replays these packets into a new
	 * result set.
	 */
	private List<DataPacket> packetCache = new ArrayList<>();

	/**
	 * Dialect options are set before the SQL text, and checkAccess runs last because it reads the
	 * action code and table and procedure lists of the parsed statement.
	 */
	public SQLQueryImpl(String sqltext, Connect connect) throws SQLException, InfoException {
		this.connect = connect;
		query = new Query();
		if (connect.getAliasInfo().isMSSQL()) {
			query.setAppendOffsetRows(true);
			query.setProcReplacement(getProcReplacementMapMSSQL(connect));
			query.setDeclareVariablesMSSQL(true);
			// A size of 0 makes CachedDataSet read straight from the result set instead of through
			// the background queue.
			setFetchBufferSize(0);
		} else if (connect.getAliasInfo().isPostgreSQL()) {
			query.setTypeMapping(TYPE_MAPPING_POSTGRESQL);
			query.setOmitTypeLength("bytea");
			query.setForceWithRecursive(true);
			query.setPostgreSql(true);
			if (connect.getAliasInfo().isSystem())
				setFetchBufferSize(0);
		}
		query.setSQL(sqltext);
		checkAccess();
	}

	/**
	 * The buffered reader schedules another background read only while fewer than max(1, this)
	 * packets wait, so 300 lets up to 300 packets queue ahead of the consumer.
	 */
	private int fetchBufferSize = 300;

	public void setFetchBufferSize(int fetchBufferSize) {
		this.fetchBufferSize = fetchBufferSize;
	}

	public int getFetchBufferSize() {
		return fetchBufferSize;
	}

	/**
	 * Per-alias function name map, built once and shared by all instances; synchronized for access
	 * from several threads.
	 */
	private static final Map<AliasInfo, Map<String, String>> procMap = Collections
			.synchronizedMap(new HashMap<AliasInfo, Map<String, String>>());

	/**
	 * Maps each table-valued or scalar function listed in sys.objects to its schema-qualified
	 * name, e.g. function Foo in schema sch becomes "sch.Foo", plus a fixed g_DelSpaceR to RTRIM
	 * entry. The result set, statement and connection are closed in nested finally blocks even if
	 * reading fails.
	 */
	private static Map<String, String> getProcReplacementMapMSSQL(Connect connect) throws SQLException {
		Map<String, String> ret = procMap.get(connect.getAliasInfo());
		if (ret != null)
			return ret;
		ret = new HashMap<>();
		ret.put("g_DelSpaceR", "RTRIM");
		Connection c = connect.getAliasInfo().getConnection(true);
		try {
			Statement sql = c.createStatement();
			try {
				ResultSet rs = sql.executeQuery("SELECT name FROM sys.objects" + " WHERE type = 'TF' " + "   OR type = 'FN'");
				try {
					String schema = connect.getCurrentSchema();
					while (rs.next()) {
						String name = rs.getString(1);
						ret.put(name, String.format("%s.%s", schema, name));
					}
				} finally {
					rs.close();
				}
			} finally {
				sql.close();
			}
		} finally {
			c.close();
		}
		procMap.put(connect.getAliasInfo(), ret);
		return ret;
	}

	/**
	 * Read as key, value pairs: NVARCHAR becomes VARCHAR, DATETIME becomes TIMESTAMP, VARBINARY
	 * becomes BYTEA.
	 */
	private static final Map<String, String> TYPE_MAPPING_POSTGRESQL = Collections
			.unmodifiableMap(Utils.newStringMap("NVARCHAR", "VARCHAR", "NCHAR", "CHAR", "DATETIME", "TIMESTAMP", "VARBINARY", "BYTEA"));

	/**
	 * Skips dialect setup and the access check; the single-argument constructor passes null here,
	 * so setQuery must run before anything that reads the query.
	 */
	public SQLQueryImpl(Query q, Connect connect) {
		this.connect = connect;
		query = q;
	}

	public SQLQueryImpl(ConnectImpl connect) {
		this((Query) null, connect);
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	/**
	 * Если true, то данные из запроса будут кэшироваться
	 */
	public boolean isDataCache() {
		return dataCache;
	}

	public void setDataCache(boolean dataCache) {
		this.dataCache = dataCache;
	}

	/**
	 * Any action code other than 1 is rejected. An earlier cursor is closed first, so its
	 * connection is released before a new one is taken. On failure the SQL and connection are
	 * logged and the exception is rethrown.
	 */
	public void open() throws SQLException {
		startTime = System.currentTimeMillis();
		if (query.getSQLAction() != 1)
			throw new SQLException("Невозможно выполнить SQL-выражение, т.к. оно не является запросом.");
		close();
		try {
			dataSet = new CachedDataSet();
		} catch (SQLException ex) {
			logger.info("SQL---\r\n" + query.getSQL() + "\r\nSQL---\r\n(" + connect + ")");
			throw ex;
		}
	}

	@Override
	public String openJSON(Hashtable values, int len, boolean closeafterallfetch, boolean fetchblob, boolean dateToFunc)
			throws Exception {
		try {
			// checkMaxSql runs in finally, so the run time is recorded even when the base call
			// throws.
			return super.openJSON(values, len, closeafterallfetch, fetchblob, dateToFunc);
		} finally {
			checkMaxSql();
		}
	}

	@Override
	public String openJSON(Hashtable values, int len, boolean closeafterallfetch, boolean fetchblob) throws Exception {
		// Date conversion defaults to on.
		return openJSON(values, len, closeafterallfetch, fetchblob, true);
	}

	public byte[] fetchAllToDBF(Hashtable values, String col) throws Exception {
		// Length -1 reads the whole result; blobs are left out and dates are not converted.
		String jsonDataset = openJSON(values, -1, false, false, false);
		FileConverterImpl fileConverter = new FileConverterImpl();
		fileConverter.activate(context);
		String fileId = fileConverter.setDataSetToDBF(jsonDataset, true, col);
		fileConverter.release();
		// The converter writes a temp file, and its whole content is returned as the byte array.
		File f = context.getTempFile(fileId);
		byte buf[] = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		in.read(buf);
		in.close();
		return buf;
	}

	public byte[] fetchAllToXLS(Hashtable values, String title, String col, String fn, String footer, int print) throws Exception {
		// Same path as fetchAllToDBF, but the converter builds an XLS file with the given title,
		// footer and print setting.
		String jsonDataset = openJSON(values, -1, false, false, false);
		FileConverterImpl fileConverter = new FileConverterImpl();
		fileConverter.activate(context);
		String fileId = fileConverter.setDataSetToXLS(jsonDataset, title, col, fn, footer, print);
		fileConverter.release();
		File f = context.getTempFile(fileId);
		byte buf[] = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		in.read(buf);
		in.close();
		return buf;
	}

	public BinDataPacket open(int len, boolean closedafterallfetsch, boolean fetchblob) throws SQLException {
		try {
			return super.open(len, closedafterallfetsch, fetchblob);
		} finally {
			checkMaxSql();
		}
	}

	/**
	 * Reads only the first column of the first row: null bytes give null, and no rows gives an
	 * exception. The result set is closed first, then the connection, even if closing the result
	 * set fails.
	 */
	public byte[] fetchBlobImage(Hashtable values, String text) throws Exception {
		if (query.getSQLAction() != 1)
			throw new SQLException("Невозможно выполнить SQL-выражение, т.к. оно не является запросом.");
		Connection c = connect.getConnection();
		setParamValues(values);
		ResultSet rs = query.open(c);
		try {
			byte[] image = null;
			if (rs.next()) {
				image = rs.getBytes(1);
				if (null == image)
					return null;
				try {
					// Bytes that cannot be inflated are passed on unchanged, so stored images work
					// both compressed and plain.
					image = Utils.inflate(image, false);
				} catch (Exception e) {

				}
				ImageWithText iwt = new ImageWithText();
				return iwt.getMarkedFile(image, text);
			} else
				throw new SQLException("Данные по запросу пусты.");
		} finally {
			try {
				rs.close();
			} finally {
				c.close();
			}
		}
	}

	/**
	 * The first call only seeds maxTime with its own time. A later, longer call replaces both
	 * attributes: 50 ms then 80 ms leaves maxTime at 80 and that statement, with its parameters,
	 * in maxSql.
	 */
	protected void checkMaxSql() {
		long endTime = System.currentTimeMillis();
		long runTime = endTime - startTime;
		if (super.getSessionContext().getAttribute("maxTime") == null)
			super.getSessionContext().setAttribute("maxTime", runTime);
		// The lock makes the compare and the two writes one step for all instances sharing this
		// context.
		synchronized (context) {
			if (runTime > (Long) super.getSessionContext().getAttribute("maxTime")) {
				super.getSessionContext().setAttribute("maxTime", runTime);
				super.getSessionContext().setAttribute("maxSql", query.getSQL() + getSqlParams());
			}
		}
	}

	private String getSqlParams() {
		StringBuilder params = new StringBuilder();
		String n = "\r\n";
		// Each parameter starts on a new line as "name = value", so the list reads well after the
		// SQL text.
		for (int i = 0; i < query.getParamCount(); i++) {
			params.append(n).append(query.getParamName(i)).append(" = ").append(query.getParam(i));
		}
		return params.toString();
	}

	public int executeStatement() throws SQLException {
		// A query only opens its cursor and returns -1, since there is no update count.
		if (query.getSQLAction() == 1) {
			open();
			return -1;
		} else
			return execute();
	}

	public BinDataPacket executeStatement(int len, boolean closedafterallfetsch, boolean fetchblob) throws SQLException {
		if (query.getSQLAction() == 1) {
			return open(len, closedafterallfetsch, fetchblob);
		} else {
			execute();
			return null;
		}
	}

	/**
	 * Can be called repeatedly; dataSet is null afterwards, which makes nextPacket and getMetaData
	 * treat the statement as inactive.
	 */
	public void close() {
		if (dataSet != null) {
			dataSet.close();
			dataSet = null;
		}
	}

	public int execute() throws SQLException {
		if (query.getSQLAction() == 1)
			throw new SQLException("Невозможно выполнить SQL-выражение, т.к. оно является запросом.");
		Connection c = connect.getConnection();
		try {
			return query.execute(c);
		} finally {
			c.close();
		}
	}

	/**
	 * Keys must be Strings. Null markers clear the parameter and keep the data type that
	 * HashtableConv reports. File references are replaced by the bytes of the temp file, with load
	 * errors wrapped in SQLException.
	 */
	@SuppressWarnings("rawtypes")
	public void setParamValues(Hashtable values) throws SQLException {
		Enumeration e = values.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Object obj = values.get(key);
			if (HashtableConv.isNull(obj)) {
				query.clearParam(key, HashtableConv.getDataType(obj));
			} else {
				if (obj instanceof HashtableConv.FileRef)
					try {
						obj = Utils.loadBytes(context.getTempFile(((HashtableConv.FileRef) obj).fileId));
					} catch (Exception ex) {
						throw new SQLException(ex);
					}
				query.setParam(key, obj);
			}
		}
	}

	/**
	 * Получить "кэшированный" набор данных, который можно использовать для
	 * дальнейшей передачи на клиента (т.е. он полностью готов к
	 * сериализации)
	 */
	public Query getCacheDataSet() throws SQLException {
		// The new result set takes the current cursor's metadata. fetchAll reads all remaining
		// rows, and those reach packetCache only while dataCache is on.
		Query q = new Query();
		ResultSet rs = q.create(query.getCursor().getMetaData());
		fetchAll(true);
		for (DataPacket p : packetCache) {
			p.toResultSet(rs);
		}
		q.setCursor(rs);
		return q;
	}

	/**
	 * Length -1 reads to the end. Fetch errors are logged with the SQL and connection, then
	 * rethrown.
	 */
	public DataPacket nextPacket(int len, boolean metadata, boolean fetchblob) throws SQLException {
		if (dataSet == null)
			throw new SQLException("SQL-команда не активна");
		try {
			DataPacket x = dataSet.nextPacket(len, fetchblob);
			x.setMetaDataOut(metadata);
			if (dataCache) {
				packetCache.add(x);
			}
			return x;
		} catch (SQLException ex) {
			logger.info("SQL---\r\n" + query.getSQL() + "\r\nSQL---\r\n(" + connect + ")");
			throw ex;
		}
	}

	public ResultSet getCursor() throws SQLException {
		return query.getCursor();
	}

	public SQLMetaData getMetaData() {
		// Null before open and after close.
		return dataSet != null ? dataSet.meta : null;
	}

	private DataPacket fetchAll(boolean fetchblob) throws SQLException {
		// Returns null when no cursor is open or the end was already reached.
		if (dataSet != null && !dataSet.isEof())
			return nextPacket(-1, false, fetchblob);
		else
			return null;
	}

	private void checkAccess() throws InfoException {
		// Only ConnectImpl connections carry an AccessManager, so other connections are not
		// checked.
		if (connect instanceof ConnectImpl) {
			checkAccess((ConnectImpl) connect);
		}
	}

	private void checkAccess(ConnectImpl connect) throws InfoException {
		// The checks run in this order: system user, action codes -1, 0 and 3, tables, procedures.
		// Each existing table must allow the statement's action mask on it. Procedures are checked
		// only when they exist, so unknown procedure names pass.
		AccessManager admin = connect.getAccessManager();
		if (admin.isSystemUser())
			return; // у системного все есть
		if (query.getSQLAction() == -1)
			return; // это не важно
		if (query.getSQLAction() == 0)
			throw new InfoException("Текущий пользователь не имеет прав на выполнение данной операции.");
		if (query.getSQLAction() == 3)
			if (query.getSQL().trim().equals("UPDATE CAPRESOURCE SET CAPRESOURCE_PCODE =  :1  WHERE  CAPRESOURCE_ID =  :2")
					|| query.getSQL().trim().equals("UPDATE CAPRESOURCE SET CAPRESOURCE_JSCODE =  :1  WHERE  CAPRESOURCE_ID =  :2"))
				return; // разрешаем пользоваться ресурсами (например для
						// отладки не обязательно иметь к ним доступ)
		for (String tableName : query.getEnableTables()) {
			if (admin.isTableExists(tableName))
				if (admin.isAccessTable(tableName, query.getTableActionMask(tableName))) {
					// все ок
				} else
					throw new InfoException("Текущий пользователь не имеет прав на выполнение данной операции с таблицей " + tableName);
			else if (admin.isSysTable(tableName))
				; // ничего не делать
				// это для "обхода ошибки" в запросе к sys_objects в checkMSSQL
				// (если такая таблица не
				// создана, а так, может быть и нельзя обходить)
			else if (query
					.getSQL()
					.equalsIgnoreCase(
							"SELECT NAME\r\n"
									+ "FROM   sys.objects\r\n"
									+ "WHERE  NAME= :1 \r\n"
									+ "  AND  (TYPE='p' OR TYPE='fn' OR TYPE='TF')\r\n"))
				; // ничего не делать
				// это для "обхода ошибки" в запросе к sys_objects в
				// checkMSSQL
			else
				throw new InfoException("Таблица или представление " + tableName + " не существует.");
		}
		for (String procedureName : query.getEnableProcedures()) {
			if (admin.isProcedureExists(procedureName))
				if (admin.isAccessProcedure(procedureName)) {
					// все ок
				} else
					throw new InfoException("Текущий пользователь не имеет прав на выполнение процедуры " + procedureName);
		}
	}

	/**
	 * One unbounded pool shared by all instances runs the background fetch and stop tasks; idle
	 * threads are reclaimed by the pool.
	 */
	private static final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

	// сохранение картинки с водяным знаком и возврат имени созданного
	// временного файла,
	public String getBlobImage(Hashtable values, String text) throws Exception {
		// A null image becomes an exception, and only the temp file's name, not its path, is
		// returned.
		byte[] imageblob = fetchBlobImage(values, text);
		if (imageblob == null)
			throw new SQLException("Данные по запросу пусты.");
		File imagefile = getSessionContext().createTempFile();
		FileOutputStream fos = new FileOutputStream(imagefile);
		fos.write(imageblob);
		fos.close();
		return imagefile.getName();
	}

	/**
	 * Owns the connection and result set from construction until stopFetch, which nulls the
	 * connection, result set and metadata.
	 */
	private class CachedDataSet implements Closeable {

		private Connection c;
		private ResultSet rs;
		private SQLMetaData meta;

		/**
		 * Filled by fetchCommand on the executor and drained by nextPacketBuffered.
		 */
		private final InputQueue<DataPacket> buf = new InputQueue<DataPacket>();

		/**
		 * Updated on each nextPacket call and read by newDataPacket, including in background
		 * tasks.
		 */
		private int len = 100;

		private boolean fetchblob = false;

		private boolean eof = false;
		/**
		 * Stays true until stopFetch releases the result set and connection.
		 */
		private volatile boolean active = true;
		/**
		 * True while a fetchCommand is scheduled, so at most one background read runs at a time.
		 */
		private volatile boolean running = false;

		/**
		 * Set by the fetch task and thrown to the consumer once the queue is empty.
		 */
		private SQLException error;

		private boolean stringUni = false; // f - в ansi-кодировке, t - в unicode-кодировке 

		private CachedDataSet() throws SQLException {
			// If opening the query or reading metadata fails, the connection is closed before
			// rethrowing.
			c = connect.getConnection();
			try {
				rs = query.open(c);
				stringUni = getSessionContext().isStringUni();
				meta = new SQLMetaData(rs.getMetaData(), 
	        			stringUni);
			} catch (SQLException ex) {
				c.close();
				throw ex;
			}
		}

		@Override
		public void close() {
			stopFetch();
			buf.clear();
			eof = true;
		}

		public boolean isEof() {
			return eof;
		}

		/**
		 * Merges packets into the first until it holds at least len records or a packet reports
		 * the end; a negative len reads everything. With len 250 and packets of 100 rows, three
		 * are merged to give 300.
		 */
		public DataPacket nextPacket(int len, boolean fetchblob) throws SQLException {
			this.len = len;
			this.fetchblob = fetchblob;
			DataPacket x = nextPacket();
			DataPacket t = x;
			while ((len < 0 || x.getRecordCount() < len) && !t.isEof()) {
				t = nextPacket();
				x.unionRows(t);
			}
			return x;
		}

		public DataPacket nextPacket() throws SQLException {
			// The choice depends on the outer fetchBufferSize, which the constructor can set to 0
			// for some dialects.
			if (fetchBufferSize > 0) {
				// в буфер (быстро, независимо от сети)
				return nextPacketBuffered();
			} else {
				// напрямую (напрямую читаем из базы, возможно медленно)
				checkEof();
				DataPacket x = newDataPacket();
				if (x.isEof()) {
					eof = true;
					// Resources are released on the executor, not on the caller's thread.
					executor.execute(stopFetchCommand);
				}
				return x;
			}
		}
	
		private DataPacket newDataPacket() throws SQLException {
			// The last flag is true only for Firebird and MSSQL aliases.
			return new DataPacket(rs, meta, len, false, fetchblob,
					connect.getAliasInfo().isFirebird() || connect.getAliasInfo().isMSSQL());
		}

		private DataPacket nextPacketBuffered() throws SQLException {
			checkEof();

			// While active, a read is scheduled and this thread waits for input. After the stop,
			// packets already queued are still handed out.
			if (active) {
				runFetch();
				buf.waitInput();
			}
			if (buf.isEmpty())
				if (error != null)
					throw error;
				else
					throw new SQLException("Достигнут конец набора данных.");
				
			DataPacket x = buf.pop();
			if (x.isEof())
				eof = true;
			// Refills ahead of the consumer until the end is reached.
			if (!eof)
				runFetch();
			return x;
		}

		private void checkEof() throws SQLException {
			if (eof)
				throw new SQLException("Достигнут конец набора данных.");
		}

		private void stopFetch() {
			try {
				// Checked again under the lock, so only the first caller closes the result set and
				// connection; close failures are only logged.
				if (active) {
					synchronized (this) {
						if (active) {
							active = false;
							meta = null;
							rs.close();
							rs = null;
							c.close();
							c = null;
						}
					}
				}
			} catch (SQLException ex) {
				logger.debug("close failed", ex);
			}
		}

		private void runFetch() {
			if (active && !running) {
				synchronized (this) {
					// With size 300 and 300 packets waiting, nothing is scheduled until the
					// consumer pops one.
					if (active && !running && buf.size() < Math.max(1, fetchBufferSize)) {
						running = true;
						executor.execute(fetchCommand);
					}
				}
			}
		}

		private final Runnable stopFetchCommand = new Runnable() {
			@Override
			public void run() {
				stopFetch();
			}
		};

		private final Runnable fetchCommand = new Runnable() {
			@Override
			public void run() {
				try {
					// Any failure stores the error and stops fetching, so a waiting consumer gets
					// it instead of blocking.
					DataPacket x = newDataPacket();
					buf.push(x);
					if (x.isEof())
						stopFetch();
				} catch (Throwable ex) {
					logger.debug("fetch failed", ex);
					error = new SQLException(ex);
					stopFetch();
				}

				// running is cleared before runFetch, which would otherwise skip scheduling.
				// unlock wakes the waiting consumer, and runFetch chains the next read.
				running = false;
				buf.unlock();
				runFetch();
			}
		};

	}
}
