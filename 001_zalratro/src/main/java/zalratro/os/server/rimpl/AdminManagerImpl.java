/*
 * Provides the administrative remote interface, and the constructor refuses any caller who is not
 * a system user. Monitoring methods build in-memory datasets of live sessions, server units,
 * database aliases and per-session connections, and return them wrapped in RemoteRef. Each
 * privilege change runs a stored procedure on an auto-commit connection. It then asks the server
 * of every engine in the services list to reload that user's privileges, after first expanding a
 * group into its member user ids. Account management picks Firebird, Oracle or SQL Server
 * statements from the connected database type. It also looks up a domain user's SID over LDAP and
 * hashes passwords with one shared hasher.
 */
package zalratro.os.server.rimpl;

import ServiceClass.PasswordHash;

import zalratro.db.AliasInfo;
import zalratro.db.DbUtils;
import zalratro.db.SqlUtils;
import zalratro.db.StoredProc;
import zalratro.db.meta.SQLMetaData;
import zalratro.http.HttpSessionImpl;
import zalratro.os.Engine;
import zalratro.os.Server;
import zalratro.os.ServerContext;
import zalratro.os.UnitDesc;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.rintf.AdminManager;
import zalratro.utils.SidManager;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.firebirdsql.management.FBUser;
import org.firebirdsql.management.FBUserManager;
import org.firebirdsql.management.User;

public class AdminManagerImpl extends RemoteInterfaceImpl implements AdminManager {
	/**
	 * The connection this interface acts for; it supplies the access manager, alias pool, stored
	 * procedures, database type and credentials used by nearly every method.
	 */
	private ConnectImpl connect;
	/**
	 * Static, so every instance shares one hasher built with fixed parameters; only hashPassword
	 * reads it.
	 */
	private static final PasswordHash passwordHash = new PasswordHash(16, 128); 

	/**
	 * The access check runs inside the constructor, so a non-system user gets an SQLException
	 * instead of a usable object.
	 */
	public AdminManagerImpl(ConnectImpl conn) throws SQLException {
		this.connect = conn;
		checkAccess();
	}

	/**
	 * Borrows a connection from the alias of the current connection; every caller closes it in a
	 * finally block.
	 */
	private Connection getConnection(boolean autoCommit) throws SQLException {
		return connect.alias.getConnection(autoCommit);
	}

	/**
	 * Rejects the caller unless the access manager reports a system user; the constructor is the
	 * only caller shown.
	 */
	private void checkAccess() throws SQLException {
		if (!connect.getAccessManager().isSystemUser()) {
			throw new SQLException(
					"Текущий пользователь не имеет прав на доступ" +
						" к административному интерфейсу.");
		}
	}

	/**
	 * Stores the message as a server-context attribute under SERVICE_MESSAGE_GUID, overwriting any
	 * earlier message; no validation is applied.
	 */
	public void setServiceMessage(String message) throws Exception {
		(context.getServer().getServerContext()).setAttribute(
				ServerContext.SERVICE_MESSAGE_GUID, message);
	}

	/**
	 * The comparison ignores case, so the caller's own session is refused even when its id is
	 * passed in different letter case; any other id goes to the server context.
	 */
	public void stopSession(String sessionId) throws Exception {
		if (context.getSessionId().equalsIgnoreCase(sessionId)) {
			throw new Exception("Текущую сессию остановить нельзя");
		}
		context.getServer().getServerContext().stopSession(sessionId);
	}

	/**
	 * Builds a 14-column dataset with one row per engine; the order of values in each row must
	 * match the order of the addColumn calls. It throws when the node keeps no services list.
	 */
	public RemoteRef getSessions() throws Exception {
		Enumeration<Engine> enm = context.getServicesList();
		if (enm == null) {
			throw new SQLException(
					"Запрос не может быть выполнен, т.к. узел не имеет данных о списке активных сессий"); //NOI18N
		}
		DataSetImpl ds = new DataSetImpl();
		ds.context = context;
		// Every column is declared with the same string-encoding flag taken from the context.
		boolean isStringUni = context.isStringUni();
		SQLMetaData metaData = ds.getMetaData();
		metaData.addColumn("session_id", Types.VARCHAR, 50, 0, 0, isStringUni);
		metaData.addColumn("remote_flag", Types.BOOLEAN, 0, 0, 0, isStringUni);
		metaData.addColumn("unit_hostname", Types.VARCHAR, 150, 0, 0, isStringUni);
		metaData.addColumn("unit_port", Types.INTEGER, 0, 0, 0, isStringUni);
		metaData.addColumn("create_dt", Types.TIMESTAMP, 0, 0, 0, isStringUni);
		metaData.addColumn("lastaccess_dt", Types.TIMESTAMP, 0, 0, 0, isStringUni);
		metaData.addColumn("client_hostname", Types.VARCHAR, 250, 0, 0, isStringUni);
		metaData.addColumn("max_executetime", Types.INTEGER, 0, 0, 0, isStringUni);
		metaData.addColumn("min_executetime", Types.INTEGER, 0, 0, 0, isStringUni);
		metaData.addColumn("avg_executetime", Types.INTEGER, 0, 0, 0, isStringUni);
		metaData.addColumn("request_count", Types.INTEGER, 0, 0, 0, isStringUni);
		metaData.addColumn("username", Types.VARCHAR, 50, 0, 0, isStringUni);
		metaData.addColumn("max_sqltime", Types.INTEGER, 0, 0, 0, isStringUni);
		metaData.addColumn("max_sql", Types.BLOB, 0, 0, 0, isStringUni);

		while (enm.hasMoreElements()) {
			Engine eng = enm.nextElement();
			// The HTTP session lookup can yield null; the creation time, last access time and
			// client address columns are then null rather than failing the row.
			HttpSessionImpl http = eng.getService().getHttpSession(eng.getSessionId());
			// When an engine has no server object, the user name, request time and request SQL
			// columns are null.
			Server server = eng.getServer();
			ds.getData().addRow(new Object[] {
					eng.getSessionId(),
					eng.isRemote(),
					eng.getHost(),
					eng.getPort(),
					(http != null ? new Timestamp(http.getCreationTime()) : null),
					(http != null ? new Timestamp(http.getLastAccessedTime()) : null),
					(http != null ? toString(http.getAddr()) : null),
					eng.getMaxExecutionTime(),
					eng.getMinExecutionTime(),
					eng.getAvgExecutionTime(),
					eng.getRequestCount(),
					(server != null ? server.getUserName() : null),
					(server != null ? server.getRequestTime() : null),
					(server != null ? server.getRequestSql() : null)
			});
		}
		return new RemoteRef(ds);
	}

	/**
	 * Null-safe conversion used for the client address, so a missing address becomes null instead
	 * of throwing.
	 */
	private static String toString(Object object) {
		return (object != null ? object.toString() : null);
	}

	/**
	 * Builds a dataset with one row per unit known to the server context, holding load statistics,
	 * restriction settings and host OS details.
	 */
	public RemoteRef getUnits() throws Exception {
		DataSetImpl ds = new DataSetImpl();
		ds.context = context;
		boolean isStringUni = context.isStringUni();
		ds.getMetaData().addColumn("unit_hostname", Types.VARCHAR, 150, 0, 0, isStringUni);
		ds.getMetaData().addColumn("remote_flag", Types.BOOLEAN, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("unit_port", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("session_count", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("max_executetime", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("min_executetime", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("avg_executetime", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("sample_count", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("scount_restrict", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("host_restrict", Types.VARCHAR, 255, 0, 0, isStringUni);
		ds.getMetaData().addColumn("os_arch", Types.VARCHAR, 255, 0, 0, isStringUni);
		ds.getMetaData().addColumn("os_name", Types.VARCHAR, 255, 0, 0, isStringUni);
		ds.getMetaData().addColumn("os_version", Types.VARCHAR, 255, 0, 0, isStringUni);
		ds.getMetaData().addColumn("available_processors", Types.INTEGER, 0, 0, 0, isStringUni);


		for (UnitDesc ud : context.getServer().getServerContext().getUnits()) {
			// Joins the restriction hosts with commas and no trailing separator: the first address
			// is appended bare and each later one is preceded by a comma, so two hosts give
			// "first,second".
			StringBuffer shosts = new StringBuffer();
			for (InetAddress addr : ud.getRestrictionHosts()) {
				if (shosts.length() > 0) {
					shosts.append(',');
				}
				// InetAddress.toString yields the host-name part and the literal address separated
				// by a slash, so that is the form stored in host_restrict.
				shosts.append(addr.toString());
			}
			HostInfo h = ud.getHostInfo();
			// The load figures are narrowed to int by cast before boxing, so the dataset carries
			// them as INTEGER values matching the column declarations.
			ds.getData().addRow(new Object[] {
					ud.getHost(),
					new Boolean(ud.isRemote()),
					new Integer(ud.getPort()),
					new Integer(ud.getSessionCountUnit()),
					new Integer((int) ud.getMaxLoadingUnit()),
					new Integer((int) ud.getMinLoadingUnit()),
					new Integer((int) ud.getAvgLoadingUnit()),
					new Integer((int) ud.getLoadingSampleCountUnit()),
					new Integer(ud.getRestrictionSession()),
					shosts.toString(), h.os_arch, h.os_name, h.os_version, h.available_processors
			});
		}
		return new RemoteRef(ds);
	}

	/**
	 * Lists every alias registered with the database manager, with its connection-pool bounds and
	 * current connection count.
	 */
	public RemoteRef getAliases() throws Exception {
		DataSetImpl ds = new DataSetImpl();
		ds.context = context;
		boolean isStringUni = context.isStringUni();
		ds.getMetaData().addColumn("schema", Types.VARCHAR, 50, 0, 0, isStringUni);
		ds.getMetaData().addColumn("name", Types.VARCHAR, 50, 0, 0, isStringUni);
		ds.getMetaData().addColumn("description", Types.VARCHAR, 255, 0, 0, isStringUni);
		ds.getMetaData().addColumn("db_url", Types.VARCHAR, 255, 0, 0, isStringUni);
		ds.getMetaData().addColumn("driver_type", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("min_connection", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("max_connection", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("curr_connection", Types.INTEGER, 0, 0, 0, isStringUni);

		for (AliasInfo alias : context.getServer().getDatabaseManager().getAliases()) {
			ds.getData().addRow(new Object[] {
					alias.getSchema(), alias.getName(), alias.getDescription(),
					alias.getUrl(), alias.getDriverInfo().getType(),
					alias.getMinConnection(), alias.getMaxConnection(),
					alias.getCurrentConnection()
			});
		}
		return new RemoteRef(ds);
	}

	/**
	 * Returns the authorization setting of the current connection's alias info.
	 */
	public int getAuthorization(String aliasName) {
		return connect.getAliasInfo().getAuthorization();
	}

	/**
	 * Runs progusertableset on an auto-commit connection, so the change is committed before the
	 * reload. If the procedure throws, the reload is skipped and the finally block still closes
	 * the connection.
	 */
	public void grantTableToUser(int proguser_id, int captable_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "progusertableset");
			sql.setParam("proguser_id", new Integer(proguser_id));
			sql.setParam("captable_id", new Integer(captable_id));
			sql.setParam("sqlaction_id", new Integer(sqlaction_id));
			sql.execute(connection);
			// The reload comes after execute, so each server rebuilds the user's privileges from
			// the committed state.
			reloadUserPriv(proguser_id);
		} finally {
			connection.close();
		}
	}	

	/**
	 * Same flow as the table grant, using proguserviewset and a view id.
	 */
	public void grantViewToUser(int proguser_id, int capview_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "proguserviewset");
			sql.setParam("proguser_id", new Integer(proguser_id));
			sql.setParam("capview_id", new Integer(capview_id));
			sql.setParam("sqlaction_id", new Integer(sqlaction_id));
			sql.execute(connection);
			reloadUserPriv(proguser_id);
		} finally {
			connection.close();
		}
	}		

	/**
	 * Same flow as the other user grants, binding the user and procedure ids to proguserprocset.
	 */
	public void grantProcToUser(int proguser_id, int capproc_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "proguserprocset");
			sql.setParam("proguser_id", new Integer(proguser_id));
			sql.setParam("capproc_id", new Integer(capproc_id));
			sql.execute(connection);
			reloadUserPriv(proguser_id);
		} finally {
			connection.close();
		}
	}

	/**
	 * Removes a table right through progusertableunset, then reloads the user's privileges on
	 * every engine.
	 */
	public void revokeTableFromUser(int proguser_id, int captable_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "progusertableunset");
			sql.setParam("proguser_id", new Integer(proguser_id));
			sql.setParam("captable_id", new Integer(captable_id));
			sql.setParam("sqlaction_id", new Integer(sqlaction_id));
			sql.execute(connection);
			reloadUserPriv(proguser_id);
		} finally {
			connection.close();
		}
	}	

	/**
	 * Removes a view right through proguserviewunset, followed by the same broadcast reload.
	 */
	public void revokeViewFromUser(int proguser_id, int capview_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "proguserviewunset");
			sql.setParam("proguser_id", new Integer(proguser_id));
			sql.setParam("capview_id", new Integer(capview_id));
			sql.setParam("sqlaction_id", new Integer(sqlaction_id));
			sql.execute(connection);
			reloadUserPriv(proguser_id);
		} finally {
			connection.close();
		}
	}

	/**
	 * Removes a procedure right through proguserprocunset, followed by the same broadcast reload.
	 */
	public void revokeProcFromUser(int proguser_id, int capproc_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "proguserprocunset");
			sql.setParam("proguser_id", new Integer(proguser_id));
			sql.setParam("capproc_id", new Integer(capproc_id));
			sql.execute(connection);
			reloadUserPriv(proguser_id);
		} finally {
			connection.close();
		}
	}

	/**
	 * Group variant: after the procedure, the same connection is passed to the reload so the
	 * member list is read before the finally block closes it.
	 */
	public void grantTableToGroup(int progusergroup_id, int captable_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "progusergrouptableset");
			sql.setParam("progusergroup_id", new Integer(progusergroup_id));
			sql.setParam("captable_id", new Integer(captable_id));
			sql.setParam("sqlaction_id", new Integer(sqlaction_id));
			sql.execute(connection);
			reloadGroupPriv(connection, progusergroup_id);
		} finally {
			connection.close();
		}
	}	

	/**
	 * Group view grant; it mirrors the group table grant.
	 */
	public void grantViewToGroup(int progusergroup_id, int capview_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "progusergroupviewset");
			sql.setParam("progusergroup_id", new Integer(progusergroup_id));
			sql.setParam("capview_id", new Integer(capview_id));
			sql.setParam("sqlaction_id", new Integer(sqlaction_id));
			sql.execute(connection);
			reloadGroupPriv(connection, progusergroup_id);
		} finally {
			connection.close();
		}
	}	

	/**
	 * Group procedure grant; it mirrors the group table grant.
	 */
	public void grantProcToGroup(int progusergroup_id, int capproc_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "progusergroupprocset");
			sql.setParam("progusergroup_id", new Integer(progusergroup_id));
			sql.setParam("capproc_id", new Integer(capproc_id));
			sql.execute(connection);
			reloadGroupPriv(connection, progusergroup_id);
		} finally {
			connection.close();
		}
	}	

	/**
	 * Group table revoke; it reloads each member of the group afterwards.
	 */
	public void revokeTableFromGroup(int progusergroup_id, int captable_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "progusergrouptableunset");
			sql.setParam("progusergroup_id", new Integer(progusergroup_id));
			sql.setParam("captable_id", new Integer(captable_id));
			sql.setParam("sqlaction_id", new Integer(sqlaction_id));
			sql.execute(connection);
			reloadGroupPriv(connection, progusergroup_id);
		} finally {
			connection.close();
		}
	}	

	/**
	 * Group view revoke; it reloads each member of the group afterwards.
	 */
	public void revokeViewFromGroup(int progusergroup_id, int capview_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "progusergroupviewunset");
			sql.setParam("progusergroup_id", new Integer(progusergroup_id));
			sql.setParam("capview_id", new Integer(capview_id));
			sql.setParam("sqlaction_id", new Integer(sqlaction_id));
			sql.execute(connection);
			reloadGroupPriv(connection, progusergroup_id);
		} finally {
			connection.close();
		}
	}

	/**
	 * Group procedure revoke; it reloads each member of the group afterwards.
	 */
	public void revokeProcFromGroup(int progusergroup_id, int capproc_id, int sqlaction_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "progusergroupprocunset");
			sql.setParam("progusergroup_id", new Integer(progusergroup_id));
			sql.setParam("capproc_id", new Integer(capproc_id));
			sql.execute(connection);
			reloadGroupPriv(connection, progusergroup_id);
		} finally {
			connection.close();
		}
	}

	/**
	 * Runs usercapopercopy for one user and then reloads that user's privileges on all engines.
	 */
	public void applyOperToUser(int proguser_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "usercapopercopy");
			sql.setParam("proguser_id", new Integer(proguser_id));
			sql.execute(connection);
			reloadUserPriv(proguser_id);
		} finally {
			connection.close();
		}
	}

	/**
	 * Runs groupcapopercopy for the group and then reloads every member found by
	 * getProgusersFromGroup.
	 */
	public void applyOperToGroup(int progusergroup_id) throws Exception {
		Connection connection = getConnection(true);
		try {
			StoredProc sql = connect.createStoredProc(connection, "groupcapopercopy");
			sql.setParam("progusergroup_id", new Integer(progusergroup_id));
			sql.execute(connection);
			reloadGroupPriv(connection, progusergroup_id);
		} finally {
			connection.close();
		}
	}

// Тиражирование настроек групп и пользователей
	private void reloadUserPriv(int proguser_id) throws Exception {
		// Each engine's server reloads the user under this connection's alias, so one change
		// reaches every active session on the node.
		Enumeration<Engine> list = getServicesList();
		while (list.hasMoreElements()) {
			Engine e = list.nextElement();
			e.getServer().reloadUserPriv(connect.getAlias(), proguser_id);
		}
	}

	/**
	 * Turns a missing services list into an exception, so privilege changes that were committed
	 * still report failure when the node cannot propagate them.
	 */
	private Enumeration<Engine> getServicesList() throws Exception {
		Enumeration<Engine> list = context.getServicesList();
		if (list == null) {
			throw new Exception(
					"Невозможно выполнить операцию, т.к. узел не имеет данных об активных сессиях.");
		}
		return list;
	}

	/**
	 * Wraps the per-user reload in a ProguserAction so doActionForGroup can apply it to each
	 * member id.
	 */
	private void reloadGroupPriv(Connection connection, int progusergroup_id) 
			throws Exception {
		doActionForGroup(connection, progusergroup_id, new ProguserAction() {
			public void doProguserAction(int proguser_id) throws Exception {
				reloadUserPriv(proguser_id);
			}
		});
	}

	/**
	 * The member list is read once before the loop. If one action throws, the members after it are
	 * not reloaded and the exception propagates.
	 */
	private void doActionForGroup(Connection connection, int progusergroup_id, ProguserAction action)
			throws Exception {
		List<Integer> list = getProgusersFromGroup(connection, progusergroup_id);
		for (int i = 0; i < list.size(); i++) {
			action.doProguserAction(list.get(i).intValue());
		}
	}

	/**
	 * UNION combines users listed in the membership table with users whose own row names the
	 * group, and it drops duplicates. For example, {5,7} from usergroup and {7,9} from proguser
	 * give {5,7,9}, so user 7 is reloaded once.
	 */
	private List<Integer> getProgusersFromGroup(Connection connection, int progusergroup_id)
			throws SQLException {
		List<Integer> list = new ArrayList<>();
		PreparedStatement sql = connection.prepareStatement(
				"SELECT proguser_id FROM usergroup WHERE progusergroup_id=? UNION "+
				"SELECT proguser_id FROM proguser WHERE progusergroup_id=?");
		try {
			sql.setInt(1, progusergroup_id);
			sql.setInt(2, progusergroup_id);
			ResultSet rs = sql.executeQuery();
			try {
				while (rs.next()) {
					list.add(new Integer(rs.getInt(1)));
				}
			} finally {
				rs.close();
			}
		} finally {
			sql.close();
		}
		// The list is returned read-only, so callers can iterate it but not change it.
		return Collections.unmodifiableList(list);
	}

	/**
	 * The checks run in the order Firebird, Oracle, SQL Server. If none matches, the method
	 * returns without doing anything, and the tablespace arguments are used only by the Oracle
	 * branch.
	 */
	public void addUser(String userName, String password, 
			String defaultTablespace, String tempTablespace) throws Exception {
		if (connect.isFirebird()) {
			addUserFirebird(userName, password);
			return;
		}
		if (connect.isOracle()) {
			addUserOracle(userName, password, defaultTablespace, tempTablespace);
			return;
		}
		if (connect.isMSSQL()) {
			addUserMSSQL(userName, password);
			return;
		}
	}

	/**
	 * Dispatches in the same order as addUser; an unrecognised database type leaves the account
	 * unchanged without an error.
	 */
	public void modifyUser(String userName, String password, 
			String defaultTablespace, String tempTablespace) throws Exception {
		if (connect.isFirebird()) {
			modifyUserFirebird(userName, password);
			return;
		}
		if (connect.isOracle()) {
			modifyUserOracle(userName, password, defaultTablespace, tempTablespace);
			return;
		}
		if (connect.isMSSQL()) {
			modifyUserMSSQL(userName, password);
			return;
		}
	}

	/**
	 * Dispatches in the same order as addUser; an unrecognised database type deletes nothing.
	 */
	public void deleteUser(String userName) throws Exception {
		if (connect.isFirebird()) {
			deleteUserFirebird(userName);
			return;
		}
		if (connect.isOracle()) {
			deleteUserOracle(userName);
			return;
		}
		if (connect.isMSSQL()) {
			deleteUserMSSQL(userName);
		}
	}

	/**
	 * Rejects any name containing a double quote or NUL, then wraps it in double quotes so its
	 * case is kept as given; for example, ab becomes "ab" with the quotes.
	 */
	private static String quoteName(String name) throws SQLException {
		if (name.indexOf('"') >= 0 || name.indexOf('\0') >= 0) {
			throw new SQLException("Недопустимый символ в имени или пароле.");
		}
		return "\"" + name + "\"";
	}

	/**
	 * Upper-cases with Locale.ROOT so the result does not depend on the default locale, then
	 * quotes it; users becomes "USERS".
	 */
	private static String quoteUnquotedName(String name) throws SQLException {
		return quoteName(name.toUpperCase(Locale.ROOT));
	}

	/**
	 * Bracket-quotes for SQL Server and doubles each closing bracket, so a]b becomes [a]]b].
	 */
	private static String quoteNameMSSQL(String name) {
		return "[" + name.replace("]", "]]") + "]";
	}

	/**
	 * Tries a SQL CREATE USER first. When manageUserFirebird reports the server version test
	 * failed, it falls back to the Firebird user-manager service with the name as given.
	 */
	private void addUserFirebird(String userName, String password) throws Exception {
		if (manageUserFirebird(String.format("CREATE USER %s PASSWORD '%s'", 
				quoteUnquotedName(userName), SqlUtils.quoteString(password)))) {
			return;
		}
		User user = new FBUser();
		user.setUserName(userName);
		user.setPassword(password);
		getFirebirdUserManager().add(user);
	}

	/**
	 * Same two-path strategy as addUserFirebird, using ALTER USER or the service update call.
	 */
	private void modifyUserFirebird(String userName, String password) throws Exception {
		if (manageUserFirebird(String.format("ALTER USER %s PASSWORD '%s'", 
				quoteUnquotedName(userName), SqlUtils.quoteString(password)))) {
			return;
		}
		User user = new FBUser();
		user.setUserName(userName);
		user.setPassword(password);
		getFirebirdUserManager().update(user);
	}

	/**
	 * Same two-path strategy, using DROP USER or the service delete call.
	 */
	private void deleteUserFirebird(String userName) throws Exception {
		if (manageUserFirebird(String.format("DROP USER %s", quoteUnquotedName(userName)))) {
			return;
		}
		User user = new FBUser();
		user.setUserName(userName);
		getFirebirdUserManager().delete(user);
	}

	/**
	 * Opens its own connection through createConnection rather than the pool helper, and closes it
	 * in every case. It returns false without executing anything when fbVersionGt25 is false, and
	 * true once the statement ran; statement errors propagate.
	 */
	private boolean manageUserFirebird(String statement) throws SQLException {
		Connection c = connect.alias.createConnection();
		c.setAutoCommit(true);
		try {
			if (!DbUtils.fbVersionGt25(c)) {
				return false;
			}
			Statement sql = c.createStatement();
			try {
				sql.executeUpdate(statement);
			} finally {
				sql.close();
			}
		} finally {
			c.close();
		}
		return true;
	}

	/**
	 * Builds the service user manager from the alias URL and the credentials of the current
	 * connection, so those credentials must be allowed to manage users.
	 */
	private FBUserManager getFirebirdUserManager() {
		return AliasInfo.getFirebirdUserManager(connect.alias.getUrl(), connect.userName, 
				connect.userPassword);
	}

	/**
	 * The user name keeps its case while both tablespaces are upper-cased, and the quota is
	 * granted on the default tablespace only.
	 */
	private void addUserOracle(String userName, String password,
			String defaultTablespace, String tempTablespace) throws SQLException {
		Connection connection = connect.getConnection();
		try {
			PreparedStatement sql = connection.prepareStatement(
					"CREATE USER "+quoteName(userName)+" IDENTIFIED BY "+quoteName(password)+" "+
					"DEFAULT TABLESPACE "+quoteUnquotedName(defaultTablespace)+" "+
					"TEMPORARY TABLESPACE "+quoteUnquotedName(tempTablespace)+" "+
					"QUOTA UNLIMITED ON "+quoteUnquotedName(defaultTablespace));
			try {
				sql.executeUpdate();
			} finally {
				sql.close();
			}
		} finally {
			connection.close();
		}
	}

	private void modifyUserOracle(String userName, String password,
			String defaultTablespace, String tempTablespace) throws SQLException {
		// Same quoting as addUserOracle; it resets the password, both tablespaces and the quota in
		// one statement.
		Connection connection = connect.getConnection();
		try {
			PreparedStatement sql = connection.prepareStatement(
					"ALTER USER "+quoteName(userName)+" IDENTIFIED BY "+quoteName(password)+" "+
					"DEFAULT TABLESPACE "+quoteUnquotedName(defaultTablespace)+" "+
					"TEMPORARY TABLESPACE "+quoteUnquotedName(tempTablespace)+" "+
					"QUOTA UNLIMITED ON "+quoteUnquotedName(defaultTablespace));
			try {
				sql.executeUpdate();
			} finally {
				sql.close();
			}
		} finally {
			connection.close();
		}
	}

	/**
	 * Drops the account by its case-preserved quoted name.
	 */
	private void deleteUserOracle(String userName) throws SQLException {
		Connection connection = connect.getConnection();
		try {
			PreparedStatement sql = connection.prepareStatement(
					"DROP USER "+quoteName(userName));
			try {
				sql.executeUpdate();
			} finally {
				sql.close();
			}
		} finally {
			connection.close();
		}
	}

	/**
	 * Creates a server login and then a database user mapped to it under the same name, with DBO
	 * as the default schema, both on one connection.
	 */
	private void addUserMSSQL(String userName, String password) throws SQLException {
		Connection c = connect.getConnection();
		try {
			PreparedStatement sql = c.prepareStatement(
					String.format("CREATE LOGIN %s WITH PASSWORD = '%s'",
							quoteNameMSSQL(userName), SqlUtils.quoteString(password)));
			try {
				sql.executeUpdate();
			} finally {
				sql.close();
			}
			// The %1$s placeholder reuses the single quoted name for both the user and the login.
			sql = c.prepareStatement(
					String.format("CREATE USER %1$s FOR LOGIN %1$s WITH DEFAULT_SCHEMA = DBO",
							quoteNameMSSQL(userName)));
			try {
				sql.executeUpdate();
			} finally {
				sql.close();
			}
		} finally {
			c.close();
		}
	}

	private void modifyUserMSSQL(String userName, String password) throws SQLException {
		Connection c = connect.getConnection();
		try {
			Statement sql = c.createStatement();
			try {
				sql.executeUpdate(String.format("ALTER LOGIN %s WITH PASSWORD = '%s'", 
						quoteNameMSSQL(userName), SqlUtils.quoteString(password)));
				// Renames the user to its own name, which leaves the name unchanged while
				// reapplying DBO as the default schema.
				sql.executeUpdate(String.format(
						"ALTER USER %1$s WITH NAME = %1$s, DEFAULT_SCHEMA = DBO", quoteNameMSSQL(userName)));
			} finally {
				sql.close();
			}
		} finally {
			c.close();
		}
	}

	private void deleteUserMSSQL(String userName) throws SQLException {
		Connection c = connect.getConnection();
		try {
			Statement sql = c.createStatement();
			try {
				// The database user is dropped before the login that it maps to.
				sql.executeUpdate(String.format("DROP USER %s", quoteNameMSSQL(userName)));
				sql.executeUpdate(String.format("DROP LOGIN %s", quoteNameMSSQL(userName)));
			} finally {
				sql.close();
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Reads the LDAP settings from the alias. The URL is tested only for null, while the domain,
	 * account and password are also rejected when empty.
	 */
	public String getSIDbyUser(String userName) throws Exception {
		String ldap = connect.getAliasInfo().getLdapUrl();
		String dnsDomain = connect.getAliasInfo().getLdapDnsDomain();
		String distinguishedName = connect.getAliasInfo().getDistinguishedName();
		String sysUserName = connect.getAliasInfo().getLdapUserName();
		String sysPassword = connect.getAliasInfo().getLdapPassword();
		if (ldap == null) {
			throw new SQLException("В настройках не указан адрес сервера LDAP. Обратитесь к администратору.");
		}
		if (dnsDomain == null || dnsDomain.isEmpty()) throw new SQLException("В настройках не указан адрес сервера домена. Обратитесь к администратору.");
		if (sysUserName == null || sysUserName.isEmpty()) throw new SQLException("В настройках не указана системная учетная запись для доменной авторизации. Обратитесь к администратору.");
		if (sysPassword == null || sysPassword.isEmpty()) throw new SQLException("В настройках не указан пароль от системной учетной записи для доменной авторизации. Обратитесь к администратору.");
		// Every failure inside this block is wrapped into one SQLException with the original as
		// its cause. That includes a missing SID and a user name without a backslash, which fails
		// on index 1.
		try {
			Hashtable <String, String> env = new Hashtable<>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, ldap); 
			env.put(Context.SECURITY_AUTHENTICATION, "simple"); 
			env.put(Context.SECURITY_PRINCIPAL, sysUserName); 
			env.put(Context.SECURITY_CREDENTIALS, sysPassword); 
			// Marks objectsid as binary so JNDI returns it as a byte array rather than a string.
			env.put("java.naming.ldap.attributes.binary", "objectsid");
			DirContext ctx = new InitialDirContext(env);
			// String.split takes a regex, so the backslash is quoted; for CORP\jdoe the search
			// uses jdoe.
			byte[] buff = SidManager.findSIDbyUser(ctx, distinguishedName, dnsDomain, userName.split(Pattern.quote("\\"))[1]);
			if (buff == null || buff.length <= 0) {
				throw new SQLException("SID пользователя не найден.");
			}
			return SidManager.decodeSID(buff);
		} catch (Exception ex) {
			throw new SQLException("Не удалось получить SID пользователя.", ex);
		}
	}
	
	/**
	 * Delegates to the shared static hasher.
	 */
	public String hashPassword(String password) {
		return passwordHash.hashPassword(password);
	}

	/**
	 * A null, empty or whitespace-only alias filter is passed on as null; any other value is
	 * trimmed first. It throws when the node keeps no services list.
	 */
	@Override
	public RemoteRef getConnects(String alias) throws Exception {
		if (alias != null) {
			alias = alias.trim();
			if (alias.isEmpty()) {
				alias = null;
			}
		}
		Enumeration<Engine> s = context.getServicesList();
		if (s == null) {
			throw new SQLException("Запрос не может быть выполнен, т.к. узел не имеет данных о списке активных сессий");
		}
		DataSetImpl ds = new DataSetImpl();
		ds.activate(context);
		boolean isStringUni = context.isStringUni();
		ds.getMetaData().addColumn("session_id", Types.VARCHAR, 50, 0, 0, isStringUni);
		ds.getMetaData().addColumn("client_hostname", Types.VARCHAR, 250, 0, 0, isStringUni);
		ds.getMetaData().addColumn("handle", Types.INTEGER, 0, 0, 0, isStringUni);
		ds.getMetaData().addColumn("alias", Types.VARCHAR, 50, 0, 0, isStringUni);
		ds.getMetaData().addColumn("user_name", Types.VARCHAR, 50, 0, 0, isStringUni);
		while (s.hasMoreElements()) {
			Engine e = s.nextElement();
			HttpSessionImpl http = e.getService().getHttpSession(e.getSessionId());
			// The client address defaults to an empty string, not null, when the engine has no
			// HTTP session or the session has no address.
			String addrStr = "";
			if (http != null) {
				InetAddress addr = http.getAddr();
				addrStr = addr != null ? addr.toString() : "";
			}
			// Each engine can contribute several rows, one per connection its server reports for
			// the alias filter.
			for (Server.ConnectInfo t : e.getServer().getConnectList(alias)) {
				ds.getData().addRow(new Object[] {e.getSessionId(), addrStr, t.handle, t.alias, t.userName});
			}
			
		}
		return new RemoteRef(ds);
	}

	/**
	 * Releases the handle on the first engine whose session id matches without regard to case, and
	 * throws when no engine matches.
	 */
	@Override
	public void releaseObject(String sessionId, int handle) throws Exception {
		Enumeration<Engine> s = context.getServicesList();
		if (s == null) {
			throw new SQLException("Запрос не может быть выполнен, т.к. узел не имеет данных о списке активных сессий");
		}
		while (s.hasMoreElements()) {
			Engine e = s.nextElement();
			if (e.getSessionId().equalsIgnoreCase(sessionId)) {
				e.getServer().releaseObject(handle);
				return;
			}
		}
		throw new Exception(String.format("Сессия \"%s\" не найдена.", sessionId));
	}

	/**
	 * Callback applied to each user id of a group; reloadGroupPriv supplies the implementation
	 * used here.
	 */
	private interface ProguserAction {
		void doProguserAction(int proguser_id) throws Exception;
	}
}
