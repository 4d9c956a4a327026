/*
 * Sets, reads and clears named per-session context values, choosing the mechanism by DriverType.
 * Firebird uses rdb$set_context and rdb$get_context in USER_SESSION, and Oracle calls the
 * capital_context package. SQL Server calls set_context and reads the context table by @@SPID,
 * while PostgreSQL calls set_context through StoredProc and reads the table by pg_backend_pid().
 * For any other driver type, setting does nothing and reading returns null.
 */
package zalratro.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CapitalContext {

	/**
	 * Names of the context variables this code resets; AliasInfo writes the connection's user name
	 * into getproguser_name.
	 */
	public static final String getproguser_name = "getproguser_name";
	public static final String device_id = "device_id";
	public static final String gelios_usetempflag = "gelios_usetempflag";

	public static void setContext(DriverType driverType, Connection c, String name, String value) throws SQLException {
		switch(driverType) {
			case FIREBIRD:
				setContextFB(c, name, value);
				break;
			case ORACLE:
				setContextOra(c, name, value);
				break;
			case MSSQL:
				setContextMSSQL(c, name, value);
				break;
			case POSTGRESQL:
				setContextPostgreSQL(c, name, value);
				break;
			default:
				break;
		}
	}	
	
	public static String getContext(DriverType driverType, Connection c, String name) throws SQLException {
		switch(driverType) {
			case FIREBIRD:
				return getContextFB(c, name);
			case ORACLE:
				return getContextOra(c, name);
			case MSSQL:
				return getContextMSSQL(c, name);
			case POSTGRESQL:
				return getContextPostgreSQL(c, name);
			default:
				return null;
		}
	}	
	
	public static void clearContext(DriverType driverType, Connection c) throws SQLException {
		// Clearing is three writes: -1 for getproguser_name and device_id, and null for the temp
		// flag. Each write goes through setContext, so an unsupported driver type clears nothing.
		setContext(driverType, c, getproguser_name, "-1");
		setContext(driverType, c, device_id, "-1");
		setContext(driverType, c, gelios_usetempflag, null);
	}
	

	public static void setContextPostgreSQL(Connection c, String name, String value) throws SQLException {
		StoredProc sp = StoredProc.getInstance(c, "set_context");
		sp.setParam("context_variable", name);
		sp.setParam("context_value", value);
		sp.execute();
	}
	
	/**
	 * Rows are keyed by the server process id, so only values written on this same session are
	 * found.
	 */
	public static String getContextPostgreSQL(Connection c, String name) throws SQLException {
		return select(c, name, "SELECT context_value FROM context WHERE spid = pg_backend_pid() " +
				"  AND context_variable = ?");
	}

	public static void setContextMSSQL(Connection c, String name, String value) throws SQLException {
		CallableStatement sql = c.prepareCall("EXECUTE set_context ?, ?");
		try {
			sql.setString(1, name);
			sql.setString(2, value);
			sql.execute();
		} finally {
			sql.close();
		}
	}
	
	public static String getContextMSSQL(Connection c, String name) throws SQLException {
		return select(c, name, "SELECT context_value FROM context WHERE spid=@@SPID " +
				"  AND context_variable=?");
	}
	
	public static void setContextOra(Connection c, String name, String value) throws SQLException {
		CallableStatement sql = c.prepareCall("{call capital_context.set_context(?,?)}");
		try {
			sql.setString(1, name);
			sql.setString(2, value);
			sql.execute();
		} finally {
			sql.close();
		}
	}
	
	public static String getContextOra(Connection c, String name) throws SQLException {
		return select(c, name, "SELECT capital_context.get_context(?) FROM dual");
	}
	
	public static void setContextFB(Connection c, String name, String value) throws SQLException {
		PreparedStatement sql = c.prepareStatement("SELECT rdb$set_context('USER_SESSION',?,?) FROM rdb$database");
		try {
			sql.setString(1, name);
			sql.setString(2, value);
			ResultSet rs = sql.executeQuery();
			try {
				// The select runs only for the function's effect; its rows are read and discarded.
				while (rs.next()) {					
					rs.getString(1);
				}
			} finally {
				rs.close();
			}
			
		} finally {
			sql.close();
		}
	}
	
	public static String getContextFB(Connection c, String name) throws SQLException {		
		return select(c, name, "SELECT rdb$get_context('USER_SESSION',?) FROM rdb$database");
	}

	/**
	 * Binds paramValue as the query's only parameter. Returns null when there is no row or when
	 * the value is SQL NULL.
	 */
	private static String select(Connection c, String paramValue, String sqlText) throws SQLException {
		PreparedStatement sql = c.prepareStatement(sqlText);
		try {
			sql.setString(1, paramValue);
			ResultSet rs = sql.executeQuery();
			try {
				if (!rs.next()) return null;
				return rs.getString(1);
			} finally {
				rs.close();
			}
		} finally {
			sql.close();
		}
	}
	
}
