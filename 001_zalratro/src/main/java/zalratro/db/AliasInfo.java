/*
 * Describes one configured database and hands out its connections. The constructor stores the
 * settings and collects the driver options plus the login into a Properties set. Only then does it
 * build a ConnectionPool with this object as its ConnectionFactory, so createConnection opens each
 * physical connection through DriverManager with those properties and, on Oracle, applies the
 * collected NLS session settings. The getConnection variants take a pooled connection, set the
 * user context variable and return a wrapper whose close clears the context first.
 * getPoolableConnection returns the pooled object itself and clears the context at checkout. A
 * Firebird user manager can also be built from the URL.
 */
package zalratro.db;

import zalratro.dbcp.ConnectionFactory;
import zalratro.dbcp.ConnectionPool;
import zalratro.dbcp.PoolableConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.firebirdsql.management.FBUserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasInfo implements ConnectionFactory {

	private final static Logger logger = LoggerFactory.getLogger(AliasInfo.class);

	private String fSchema; //Схема
	private String fName; //Псевдоним БД 
	private String fDescription; //описание
	private String fUrl; // путь к БД
	private DriverInfo fDriverInfo; //драйвер
	private String fLogin; //логин
	private String fPassword; //пароль
	private int fMinConnection;//минимальное число соединений
	private int fMaxConnection;//максимальное число соединений
	private int fAuthorization = 0;
	/**
	 * When true, setContext writes no context variable, but clearContext still clears them.
	 */
	private boolean isSystem = false;
	//LDAP
	private String ldap;
	private String fDnsDomain;
	private String fDistinguishedName;
	private String fLdapUserName;
	private String fLdapPassword;
	private Boolean fLdapSidLoad;

	/**
	 * Connection properties passed to DriverManager: driver options, user and password. Oracle
	 * NLS_ options are kept apart in oracle_nls.
	 */
	private Properties properties = new Properties();

	public AliasInfo(String aSchema,
			String aName, String aDescription, String aUrl,
			DriverInfo aDriverInfo, String aLogin, String aPassword,
			int aMinConnection, int aMaxConnection, int aAuthorization) throws ClassNotFoundException {
		// These defaults stay when the arguments are zero or negative; for example
		// aMinConnection=0 and aMaxConnection=10 give a pool of 1 to 10.
		this.fMinConnection = 1;
		this.fMaxConnection = 4;

		fSchema = aSchema;
		fName = aName;
		fDescription = aDescription;
		fUrl = aUrl;
		fDriverInfo = aDriverInfo;
		fLogin = aLogin;
		fPassword = aPassword;
		if (aMinConnection > 0) this.fMinConnection = aMinConnection;
		if (aMaxConnection > 0) this.fMaxConnection = aMaxConnection;
		this.fAuthorization = aAuthorization;

		// Runs before the pool is built, so any connection the pool creates already carries the
		// driver options and login.
		addDefaultOptions();
		pool = new ConnectionPool(this, fMinConnection, fMaxConnection);

		logger.info("DB alias loaded - " + toString());
	}

	public boolean isSystem() {
		return this.isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public void setLdapUrl(String ldap) {
		this.ldap = ldap;
	}

	public void setLdapDnsDomain(String dnsDomain) {
		fDnsDomain = dnsDomain;
	}

	public void setDistinguishedName(String distinguishedName) {
		fDistinguishedName = distinguishedName;
	}

	public void setLdapUserName(String userName) {
		fLdapUserName = userName;
	}

	public void setLdapPassword(String password) {
		fLdapPassword = password;
	}

	public void setLdapSidLoad(Boolean sidLoad) {
		fLdapSidLoad = sidLoad;
	}

	public String getLdapUrl() {
		return ldap;
	}

	public String getLdapDnsDomain() {
		return fDnsDomain;
	}

	public String getDistinguishedName() {
		return fDistinguishedName;
	}

	public String getLdapUserName() {
		return fLdapUserName;
	}

	public String getLdapPassword() {
		return fLdapPassword;
	}

	public Boolean getSidLoad() {
		return fLdapSidLoad;
	}

	public FBUserManager getFirebirdUserManager() throws Exception {
		if (!isFirebird()) throw new Exception("Тип текущей БД должен быть Firebird.");
		return getFirebirdUserManager(fUrl, fLogin, fPassword);
	}

	private static final Pattern[] urlRe = {
			Pattern.compile("jdbc:firebirdsql://(.*?)(?:\\:(\\d+))?(/.+)"),
			Pattern.compile("jdbc:firebirdsql:(.*?)(?:/(\\d+))?\\:(.+)")
	};

	/**
	 * Tries the patterns in order and configures a "PURE_JAVA" manager from the first full match.
	 * Without a port group the port is left unset, and a URL matching neither pattern throws
	 * IllegalArgumentException.
	 */
	public static FBUserManager getFirebirdUserManager(String url, String user, String password) {
		for (Pattern p : urlRe) {
			Matcher m = p.matcher(url);
			if (m.matches()) {				
				FBUserManager ret = new FBUserManager("PURE_JAVA");				
				ret.setHost(m.group(1));	
				if (m.group(2)!=null) {
					ret.setPort(Integer.parseInt(m.group(2)));
				}
				ret.setDatabase(m.group(3));
				ret.setUser(user);
				ret.setPassword(password);
				return ret;
			}
		}
		throw new IllegalArgumentException(String.format("Unsupported url \"%s\"",url));
	}

	/**
	 * Forces autocommit on and clears the session context at checkout. An SQLException from
	 * clearing is ignored, so the connection is still returned.
	 */
	public PoolableConnection getPoolableConnection() throws SQLException {
		PoolableConnection ret = pool.getConnection();	
		ret.setAutoCommit(true);
		try { clearContext(ret); } catch (SQLException e) { }
		return ret;
	}

	public Connection getConnection() throws SQLException {
		return getConnection(true);
	}

	public Connection getConnection(boolean autoCommit)	throws SQLException	{
		return getConnection(null, autoCommit);
	}

	public Connection getConnection(String userName) throws SQLException {
		return getConnection(userName, true); 
	}

	/**
	 * Close clears the context and then closes the pooled connection; the lock on that connection
	 * and the isClosed check make a repeated close do nothing.
	 */
	private class ConnectionWrapperExt extends ConnectionWrapper implements ConnectionInfo {

		public ConnectionWrapperExt(Connection connection) {
			super(connection);				
		}

		@Override
		public void close() throws SQLException {
			synchronized(connection) {
				if (!connection.isClosed()) {
					AliasInfo.this.clearContext(connection);
					connection.close();
				}
			}
		}

		@Override
		public AliasInfo getAlias() {
			return AliasInfo.this;
		}

	}

	/**
	 * Autocommit is set before setContext so that its commit check sees the requested mode. The
	 * user name, null for the overloads without one, is written to getproguser_name.
	 */
	public Connection getConnection(String userName, boolean autoCommit)	throws SQLException	{
		Connection t = pool.getConnection();
		t.setAutoCommit(autoCommit);
		setContext(t, CapitalContext.getproguser_name, userName);
		return new ConnectionWrapperExt(t);
	}

	//ObjectPool
	private ConnectionPool pool; 

	public void close() {
		pool.close();
	}

	@Override
	protected void finalize() throws Throwable {	
		close();
	}

	public Connection createConnection(String aUser, String aPassword) throws SQLException {
		return DriverManager.getConnection(fUrl, aUser, aPassword);
	}

	@Override
	public Connection createConnection() throws SQLException {
		// Opens a new physical connection on every call, using the collected properties.
		Connection c = DriverManager.getConnection(fUrl, properties );

		// On Oracle, all NLS settings run as one batch on every new connection and are committed
		// when autocommit is off.
		if (isOracle() && oracle_nls.size()>0) {
			Statement sql = c.createStatement();
			try {	
				for (NlsParameter t : oracle_nls) {
					sql.addBatch(t.getBatchCommand());   
				}
				sql.executeBatch();
			} finally {
				sql.close();
			}
			if (!c.getAutoCommit()) {
				c.commit();
			}
		}

		return c;
	}

	public void addOption(String name, String value) {
		// Only on an Oracle alias, a name starting with NLS_ in any case, such as nls_date_format,
		// becomes an ALTER SESSION parameter. A repeated name is queued twice, while a repeated
		// property name replaces the earlier value.
		if (isOracle() && name.toUpperCase().startsWith("NLS_")) {
			oracle_nls.add(new NlsParameter(name, value));
		} else {
			properties.setProperty(name, value);
		}
	}

	public void addOptions(Map<String,String> val) {
		for (Map.Entry<String, String> e : val.entrySet()) {
			addOption(e.getKey(), e.getValue());
		}
	}



	private class NlsParameter {
		final String name;
		final String value;

		NlsParameter(String name, String value) {
			this.name = name;
			this.value = value;
		}

		String getBatchCommand() {
			// Single quotes in the value are doubled, so NLS_X with a'b yields ALTER SESSION SET
			// NLS_X='a''b'. The name is inserted unchanged.
			return String.format("ALTER SESSION SET %s='%s'", name, value.replaceAll("'", "''"));
		}
	}

	private List<NlsParameter> oracle_nls = new Vector<>();

	public String getSchema() {
		return fSchema;
	}

	public String getName() {
		return fName;
	}

	public Map<String, Object> info() {
		Map<String, Object> ret = new HashMap<String, Object>();

		ret.put("NAME", fName);
		ret.put("DESCRIPTION", fDescription);
		ret.put("URL", fUrl);
		ret.put("DRIVER", new Integer(fDriverInfo.getType()));
		ret.put("SYS-LOGIN", fLogin);
		ret.put("SYS-PASSWORD", fPassword);
		ret.put("MIN-CONNECTION", new Integer(fMinConnection));
		ret.put("MAX-CONNECTION", new Integer(fMaxConnection));

		return ret;
	}

	public String getDescription() {
		return fDescription;
	}

	public DriverInfo getDriverInfo() {
		return fDriverInfo;
	}

	public String getLogin() {
		return fLogin;
	}
	public int getMaxConnection() {
		return fMaxConnection;
	}

	public int getMinConnection() {
		return fMinConnection;
	}

	public int getAuthorization() {
		return this.fAuthorization;
	}

	public int getCurrentConnection() {
		return pool.getPoolSize();
	}

	public String getPassword() {
		return fPassword;
	}

	public String getUrl() {
		return fUrl;
	}

	public boolean isFirebird() {
		return fDriverInfo.getType() == DriverInfo.DBMS_FIREBIRD;
	}

	public boolean isOracle() {
		return fDriverInfo.getType() == DriverInfo.DBMS_ORACLE;
	}

	public boolean isMSSQL() {
		return fDriverInfo.getType() == DriverInfo.DBMS_MSSQL;
	}

	public boolean isMySQL() {
		return fDriverInfo.getType() == DriverInfo.DBMS_MYSQL;
	}

	public boolean isPostgreSQL() {
		return fDriverInfo.getType() == DriverInfo.DBMS_POSTGRESQL;
	}

	private void addDefaultOptions() {
		addOptions(fDriverInfo.getOptions());
		// user is always set, but password only when non-null, because Properties rejects null
		// values.
		addOption("user", fLogin);
		if (fPassword!=null) {
			addOption("password", fPassword);
		}
	}

	@Override
	public String toString() {
		return "name="+fName+";url="+fUrl;
	}

	/**
	 * System aliases skip the context write, but the commit still runs whenever autocommit is off.
	 */
	public void setContext(Connection c, String name, String value) throws SQLException {
		if (!isSystem) {
			CapitalContext.setContext(fDriverInfo.getDriverType(), c, name, value);
		}
		if (!c.getAutoCommit()) {
			c.commit();
		}		
	}

	/**
	 * Unlike setContext, this clears the variables for system aliases too.
	 */
	public void clearContext(Connection c) throws SQLException {	
		CapitalContext.clearContext(fDriverInfo.getDriverType(), c);		
		if (!c.getAutoCommit()) {
			c.commit();
		}		
	}

}
