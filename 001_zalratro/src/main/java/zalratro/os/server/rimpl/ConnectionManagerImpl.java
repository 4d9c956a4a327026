/*
 * Serves the remote connection-manager calls: listing database aliases, opening sessions,
 * remembering connect parameters under an id, changing passwords and answering ping and transfer
 * tests. Each connect or password change reads the alias's authorization mode, where 1 uses the
 * database's own accounts, 2 uses hashed passwords in the proguser table, and 3 tries proguser
 * first and falls back to the database. Connect parameters are stored in the session context by
 * storeConnectParams and read back by either restoreConnect overload, so storing must come first
 * in the same session. Password hashes are written and checked through the one shared PasswordHash
 * instance.
 */
package zalratro.os.server.rimpl;

import ServiceClass.PasswordHash;

import zalratro.db.AliasInfo;
import zalratro.db.DbUtils;
import zalratro.db.SqlUtils;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.rintf.Connect;
import zalratro.os.server.rintf.ConnectionManager;
import zalratro.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.firebirdsql.management.FBUser;
import org.firebirdsql.management.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManagerImpl extends RemoteInterfaceImpl implements ConnectionManager{

	private static final Logger logger=LoggerFactory.getLogger(ConnectionManagerImpl.class);

	/**
	 * Основной номер версии.
	 */
	public static final int majorVersion=1;
	/**
	 * Младший номер версии.
	 */
	public static final int minorVersion=0;

	/**
	 * Версия интерфейса: старшие 16 бит - основной номер, младшие - младший номер.
	 */
	@Override
	public int getVersion() {
		// Version 1.0 packs as (1<<16)|0 = 65536, and a version of 1.2 would give 65538.
		return (majorVersion<<16)|minorVersion;
	}

	/** Проверка пароля */
	private static final PasswordHash passwordHash = new PasswordHash(16, 128);

	/**
	 * Orders aliases by name without regard to case, so "beta" sorts before "Gamma"; getAliases
	 * uses it to order its rows.
	 */
	private static final Comparator<AliasInfo> aliasComparator = new Comparator<AliasInfo>() {
		@Override
		public int compare(AliasInfo o1, AliasInfo o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	};
	
	@Override
	public RemoteRef getAliases() throws Exception {
		// The alias list is sent back as an in-memory two-column data set rather than a live
		// query.
		DataSetImpl ds=new DataSetImpl();
		ds.context=context;
		boolean isStringUni=context.isStringUni();    
	    ds.getMetaData().addColumn("name", java.sql.Types.VARCHAR,   50,0,0,isStringUni);
	    ds.getMetaData().addColumn("description", java.sql.Types.VARCHAR,   255,0,0,isStringUni);
	    
		// Sorting a new list leaves the collection returned by the database manager in its
		// original order.
		List<AliasInfo> list=new ArrayList<AliasInfo>();
		list.addAll(context.getServer().getDatabaseManager().getAliases());
		Collections.sort(list,aliasComparator);
		for(AliasInfo alias:list){
	    	ds.getData().addRow(new Object[]{ 
	    			     alias.getName(),
	    			     alias.getDescription()
	    			     });
	    }
		return new RemoteRef(ds);
	}

	/**
	 * Holds one set of credentials and options in the session context between storeConnectParams
	 * and restoreConnect.
	 */
	private static class ConnectParams {
		final String alias;
		final String userName;
		final String userPassword;
		final String[] options;

		ConnectParams(String alias, String userName, String userPassword, String[] options) {
			this.alias = alias;
			this.userName = userName;
			this.userPassword = userPassword;
			this.options = options;
		}
	}

	@Override
	public String storeConnectParams(String alias,
									 String userName,
									 String userPassword,
									 String[] options)
	{
		String id = Utils.generateId(4);
		// The id is the only handle to these credentials, and they live only as long as the
		// session context that keeps them.
		context.setAttribute(id, new ConnectParams(alias, userName, userPassword, options));
		return id;
	}

	@Override
	public RemoteRef restoreConnect(String id) throws Exception {
		ConnectParams params = (ConnectParams)context.getAttribute(id);
		if (params==null)
			throw new Exception("Не указан параметр соединения с БД '"+id+"'");
		return getConnect(params.alias, params.userName, params.userPassword, params.options);
	}

	@Override
	public RemoteRef restoreConnect(String id, String[] options) throws Exception {
		ConnectParams params = (ConnectParams)context.getAttribute(id);
		if (params==null)
			throw new Exception("Не указан параметр соединения с БД '"+id+"'");
		// This overload keeps the stored alias and credentials but replaces the stored options
		// with the ones passed in.
		return getConnect(params.alias, params.userName, params.userPassword, options);
	}

    /**
     * Создает соединение с БД.
     * options - массив строк.
     *
     * TEST-CONNECT - Мониторинговый режим соединения с БД.
     *
     */
	@Override
	public RemoteRef getConnect(String alias, String userName, String userPassword, String[] options) throws Exception {
  		AliasInfo aliasInfo=context.getServer().getDatabaseManager().getAlias(alias);

		// Any mode other than 1, 2 or 3 fails here before a connection is attempted.
		switch (aliasInfo.getAuthorization()) {

			case 1:
				return getConnectOld(aliasInfo, userName, userPassword, options);

			case 2:
				return getConnectNew(aliasInfo, userName, userPassword, options);

			case 3:
				try {
					return getConnectNew(aliasInfo, userName, userPassword, options);
				} catch (Exception ex) {
					return getConnectOld(aliasInfo, userName, userPassword, options);
				}
			default:
				throw new RuntimeException("Некорректный параметр <AUTHORIZATION>");
		}
	}

	/**
	 * Создание соединения с БД со старым типом авторизации (логин и пароль в самой БД).
	 */
	private RemoteRef getConnectOld(AliasInfo aliasInfo,String userName, String userPassword, String[] options) throws Exception{

		Connect connect;
		Hashtable<String,String> opts=parseOptions(options);
		// device_id is added after parsing, so it replaces any device_id the client put in
		// options.
		opts.put("device_id", context.getDeviceId());
		// A system alias always gets a system connection, even when TEST-CONNECT is given.
		if(aliasInfo.isSystem()) //SystemConnect
			connect=new SystemConnectImpl(aliasInfo,userName,userPassword,opts);
		else if(opts.containsKey(TEST_CONNECT_OPTION)) // TestConnect (Мониторинг)
			connect=new TestConnectImpl(aliasInfo,userName,userPassword,opts,true);
		else // Connect
			connect=new ConnectImpl(aliasInfo,userName,userPassword,opts,true);

		//при смешанной авторизации сохраняем пароль в proguser
		if(aliasInfo.getAuthorization()==3){
			savePassToProguser(aliasInfo, userName, userPassword);
		}

		// The connection is bound to the session context before it is wrapped in the remote
		// reference that is returned.
		connect.activate(context);

		RemoteRef ref = new RemoteRef(connect);
		logger.debug("Connect object making [ref=" + ref.toString() + "]");
		return ref;
	}

	/**
	 * Создание соединения с БД с новым типом авторизации ( логин и пароль в таблице PROGUSER ).
	 */
	private RemoteRef getConnectNew(AliasInfo aliasInfo, String userName, String userPassword, String[] options) throws Exception{
				
		Connect connect;
		Hashtable<String,String> opts=parseOptions(options);

		// Проверяем логин и пароль
		if (!checkPassword(aliasInfo, userName, userPassword)) {
			throw new RuntimeException("Пользователь или пароль указаны неверно.");
		}
		opts.put("device_id", context.getDeviceId());

		try {
			if(aliasInfo.isSystem()) { // SystemConnect
				connect = new SystemConnectImpl(aliasInfo,userName,userPassword,opts);
			}else if(opts.containsKey(TEST_CONNECT_OPTION)) { // TestConnect (Мониторинг)
				connect = new TestConnectImpl(aliasInfo,userName,userPassword,opts,false);
			} else {
				connect = new ConnectImpl(aliasInfo,userName,userPassword,opts,false);
			}
		} catch (Exception ex) {
			// Checked exceptions from the constructors are wrapped so that a mode-3 caller catches
			// and handles them like any other failure.
			throw new RuntimeException(ex);
		}
		connect.activate(context);

		RemoteRef ref = new RemoteRef(connect);
		logger.debug("Connect object making [ref=" + ref.toString() + "]");
		return ref;
	}

	/**
	 * Проверяет пароль у пользователя.
	 */
	private boolean checkPassword(AliasInfo aliasInfo, String userName, String userPassword) throws Exception {
		// Connects with the alias's own configured login, not the user's. It returns true only
		// when the user row exists, its stored hash is not null and the password matches it, so an
		// unknown user gives false rather than an error.
		Connection connection = aliasInfo.getConnection(aliasInfo.getLogin());
		PreparedStatement stm = connection.prepareStatement(
				"SELECT proguser_webpassword FROM proguser WHERE proguser_name=?");
		try {
			stm.setString(1, userName);
			ResultSet rs = stm.executeQuery();
			try {
				if (rs.next() && rs.getString(1) != null && passwordHash.checkPassword(userPassword, rs.getString(1))) {
					return true;
				}
			} finally {
				rs.close();
			}
		} finally {
			stm.close();
			connection.close();
		}
		return false;
	}

	/**
	 * Сохраняет хеш пароля пользователя в таблицу proguser.
	 */
	private void savePassToProguser(AliasInfo aliasInfo, String userName, String userPassword) throws SQLException {
		Connection connection = aliasInfo.createConnection();
		// Auto-commit makes the update permanent without an explicit commit. When no row has this
		// name, no rows change and no error is raised.
		connection.setAutoCommit(true);
		try {
			PreparedStatement sql = connection.prepareStatement(
					"UPDATE proguser SET proguser_webpassword=? WHERE proguser_name=?");
			try {
				sql.setString(1, passwordHash.hashPassword(userPassword));
				sql.setString(2, userName);
				sql.executeUpdate();
			} finally {
				sql.close();
			}
		} catch (Exception ex) {
			logger.error("Не удалось сохранить пароль в таблицу Proguser.", ex);
			// Any failure is logged and then rethrown, so the mode-3 login that called this fails
			// as well.
			throw new RuntimeException("Не удалось сохранить пароль в таблицу Proguser.", ex);
		} finally {
			connection.close();
		}
	}
	  
	private static String quoteIdentifier(String name) {
		// Embedded double quotes are doubled, so a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Splits each entry at the first '=', so "A=B=C" maps A to "B=C" and a bare "TEST-CONNECT"
	 * maps to an empty string. Null entries are skipped, and a later duplicate key overwrites an
	 * earlier one.
	 */
	private Hashtable<String,String> parseOptions(String[] options){
		Hashtable<String,String> ret = new Hashtable<String,String>(); 
		if (options!=null) {
		  for (int i=0;i<options.length;i++) {
			String tmp = options[i];
			if (tmp!=null) {
			  int index = tmp.indexOf('=');
			  if (index!=-1) {
			    ret.put(tmp.substring(0,index),tmp.substring(index+1));
			  } else {
			    ret.put(tmp,"");
			  }
			}
		  }
		}
		return ret;
	}
	  
	@Override
	public int getDatabaseType(String alias) throws Exception {
		return context.getServer().getDatabaseManager().getAlias(alias).getDriverInfo().getType();
	}

	@Override
	public java.util.Date ping() {
		return new java.util.Date();
	}

	@Override
	public byte[] testDownload(){
		// 256 × 1024 = 262144 random bytes, used to measure download throughput. testUpload only
		// logs the size it receives.
		byte[] buf=new byte[256*1024];
		new Random().nextBytes(buf);
		return buf;
	}	
	
	@Override
	public java.util.Date testUpload(byte[] buf){
		logger.debug("testUpload() input buffer size ="+buf.length+" bytes");
		return new java.util.Date();
	}


	public static final String TEST_CONNECT_OPTION = "TEST-CONNECT";

	/**
	 * Метод предназначен для смены пароля пользователя.
	 *
	 * @param alias Имя БД в настройках, для которой нужно сменить пароль
	 * @param userName Старый логин пользователя
	 * @param password Старый пароль пользователя
	 * @param newPassword Новый пароль пользователя
	 * @throws Exception
	 */
	@Override
	public void changePassword(String alias, String userName, String password, String newPassword) throws Exception {
		AliasInfo aliasInfo = context.getServer().getDatabaseManager().getAlias(alias);

		// The old password is checked first. Mode 1 opens and closes a direct connection, which
		// throws on bad credentials. Mode 2 checks proguser. Mode 3 tries a direct login only
		// after the proguser check fails.
		switch (aliasInfo.getAuthorization()) {

			case 1: { 	// Смена пароля в БД

				Connection conn = aliasInfo.createConnection(userName, password);
				conn.close();
				break;
			}

			case 2: {	// Смена пароля в таблице proguser
				if (!checkPassword(aliasInfo, userName, password)) {
					throw new RuntimeException("Пользователь или пароль указаны неверно.");
				}
				break;
			}

			case 3: {	// Если пароль не подошёл к таблице proguser, проверяем его прямым подключением к БД
				if (!checkPassword(aliasInfo, userName, password)) {
					Connection conn = aliasInfo.createConnection(userName, password);
					conn.close();
				}
				break;
			}
			default: {
				throw new RuntimeException("Некорректный параметр <AUTHORIZATION>");
			}
		}

		if (aliasInfo.isFirebird()) {
			// The upper-cased name is used both for the Firebird account and for the proguser row.
			userName = userName.toUpperCase();	// приводим логин к верхнему регистру
			boolean useUserManager = false;
			Connection connection = aliasInfo.createConnection();
			// When fbVersionGt25 is true, the account change and the proguser update run in one
			// transaction. Otherwise the Firebird user manager changes the account and
			// savePassToProguser updates proguser on its own connection.
			if (DbUtils.fbVersionGt25(connection)) {
				PreparedStatement sql = null;
				try {
					connection.setAutoCommit(false);
					// A mode other than 2 changes the database account, and a mode other than 1
					// updates the proguser hash, so mode 3 does both.
					if (aliasInfo.getAuthorization() != 2) {
						sql = connection.prepareStatement("ALTER USER " + quoteIdentifier(userName)
								+ " PASSWORD '" + newPassword.replace("'", "''") + "'");
						sql.executeUpdate();
					}
					if (aliasInfo.getAuthorization() != 1) {
						sql = connection.prepareStatement(
								"UPDATE proguser SET proguser_webpassword=? WHERE proguser_name=?");
						sql.setString(1, passwordHash.hashPassword(newPassword));
						sql.setString(2, userName);
						sql.executeUpdate();
					}
					connection.commit();
				} finally {
					if (sql != null) {
						sql.close();
					}
					connection.close();
				}
			} else {
				connection.close();
				useUserManager = true;
			}
			if (useUserManager) {
				if (aliasInfo.getAuthorization() != 2) {
					User user = new FBUser();
					user.setUserName(userName);
					user.setPassword(newPassword);
					aliasInfo.getFirebirdUserManager().update(user);
				}
				if (aliasInfo.getAuthorization() != 1) {
					savePassToProguser(aliasInfo, userName, newPassword);
				}
			}
		} else if (aliasInfo.isOracle()) {
			// Both values go inside double-quoted tokens, so a double quote in either one is
			// rejected before any connection is opened.
			if (userName.indexOf('"') >= 0 || newPassword.indexOf('"') >= 0) {
				throw new IllegalArgumentException("Недопустимый символ '\"' в имени пользователя или пароле.");
			}
			Connection connection = aliasInfo.createConnection();
			connection.setAutoCommit(false);
			PreparedStatement sql = null;
			try {
				if (aliasInfo.getAuthorization() != 2) {
					sql = connection.prepareStatement("ALTER USER \"" + userName + "\" IDENTIFIED BY \"" + newPassword + "\"");
					sql.executeUpdate();
				}
				if (aliasInfo.getAuthorization() != 1) {
					sql = connection.prepareStatement(
							"UPDATE proguser SET proguser_webpassword=? WHERE proguser_name=?");
					sql.setString(1, passwordHash.hashPassword(newPassword));
					sql.setString(2, userName);
					sql.executeUpdate();
				}
				connection.commit();
			} finally {
				if (sql != null) {
					sql.close();
				}
				connection.close();
			}
		} else if (aliasInfo.isMSSQL()) {
			Connection connection = aliasInfo.createConnection();
			connection.setAutoCommit(false);
			try {
				Statement sql = connection.createStatement();
				try {
					if (aliasInfo.getAuthorization() != 2) {
						// Closing brackets in the login are doubled to stay inside [ ]. The
						// password is passed through SqlUtils.quoteString before it is placed in
						// quotes.
						sql.executeUpdate(String.format("ALTER LOGIN [%s] WITH PASSWORD = '%s'",
								userName.replace("]", "]]"), SqlUtils.quoteString(newPassword)));
					}
					if (aliasInfo.getAuthorization() != 1) {
						PreparedStatement update = connection.prepareStatement(
								"UPDATE proguser SET proguser_webpassword=? WHERE proguser_name=?");
						try {
							update.setString(1, passwordHash.hashPassword(newPassword));
							update.setString(2, userName);
							update.executeUpdate();
						} finally {
							update.close();
						}
					}
					connection.commit();
				} finally {
					sql.close();
				}
			} finally {
				connection.close();
			}
		}
	}

}
