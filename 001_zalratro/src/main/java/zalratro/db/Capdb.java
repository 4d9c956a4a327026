/*
 * Runs lookup queries on the catalogue and permission tables through a given connection. The code
 * getters fetch one trimmed code by id, or null when no row exists. The access checks answer true
 * when any of three UNIONed branches returns a row: a direct grant to the user, a grant to a group
 * linked through usergroup, or a grant to the group in the user's own proguser row. Each method
 * prepares its statement, lets a private helper bind the parameters and read the result, and
 * closes the statement in finally.
 */
package zalratro.db;

import zalratro.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Capdb {
	/**
	 * код таблицы/представления/процедуры по id
	 */
	public static String get_captable_code(Connection connection, int captable_id) throws SQLException {
		PreparedStatement sql = connection.prepareStatement(
			"SELECT captable_code FROM captable WHERE captable_id=?"
		);
		try {
			return fetchCode(sql, captable_id);
		} finally {
			sql.close();
		}
	}
	
	public static String get_capview_code(Connection connection, int capview_id) throws SQLException {
		PreparedStatement sql = connection.prepareStatement(
			"SELECT capview_code FROM capview WHERE capview_id=?"
		);
		try {
			return fetchCode(sql, capview_id);
		} finally {
			sql.close();
		}
	}
	
	public static String get_capproc_code(Connection connection, int capproc_id) throws SQLException {
		PreparedStatement sql = connection.prepareStatement(
            "SELECT capproc_code FROM capproc WHERE capproc_id=?"
        );
		try {
			return fetchCode(sql, capproc_id);
		} finally {
			sql.close();
		}
	}
	
	/**
	 * проверяет права пользователя или группы для пользователя для таблицы или представления
	 */
	public static boolean hasTableAccess(Connection connection, int proguser_id, int captable_id, int sqlaction_id) throws SQLException {
		// Table grants match user, table and action, and the same three values feed each branch.
		PreparedStatement sql = connection.prepareStatement(
			"SELECT PUT.captable_id FROM progusertable PUT " +
			"WHERE PUT.proguser_id=? AND PUT.captable_id=? AND PUT.sqlaction_id=? " +
			"UNION " +
			"SELECT PUGT.captable_id FROM progusergrouptable PUGT " +
				"LEFT OUTER JOIN usergroup UG ON UG.progusergroup_id=PUGT.progusergroup_id " +
			"WHERE UG.proguser_id=? AND PUGT.captable_id=? AND PUGT.sqlaction_id=? " +
			"UNION " +
			"SELECT PUGT.captable_id FROM progusergrouptable PUGT " +
				"LEFT OUTER JOIN proguser PU ON PU.progusergroup_id=PUGT.progusergroup_id " +
			"WHERE PU.proguser_id=? AND PUGT.captable_id=? AND PUGT.sqlaction_id=?"
		);
		try {
			return fetchResultTable(sql, proguser_id, captable_id, sqlaction_id);
		} finally {
			sql.close();
		}
	}
	
	/**
	 * View grants come from proguserview and progusergroupview under the same three-branch rule as
	 * tables.
	 */
	public static boolean hasViewAccess(Connection connection, int proguser_id, int capview_id, int sqlaction_id) throws SQLException {
		PreparedStatement sql = connection.prepareStatement(
			"SELECT PUV.capview_id FROM proguserview PUV " +
			"WHERE PUV.proguser_id=? AND PUV.capview_id=? AND PUV.sqlaction_id=? " +
			"UNION " +
			"SELECT PUGV.capview_id FROM progusergroupview PUGV " +
				"LEFT OUTER JOIN usergroup UG ON UG.progusergroup_id=PUGV.progusergroup_id " +
			"WHERE UG.proguser_id=? AND PUGV.capview_id=? AND PUGV.sqlaction_id=? " +
			"UNION " +
			"SELECT PUGV.capview_id FROM progusergroupview PUGV " +
				"LEFT OUTER JOIN proguser PU ON PU.progusergroup_id=PUGV.progusergroup_id " +
			"WHERE PU.proguser_id=? AND PUGV.capview_id=? AND PUGV.sqlaction_id=?"
		);
		try{
			return fetchResultTable(sql, proguser_id, capview_id, sqlaction_id);
		} finally {
			sql.close();
		}
	}
	
	/**
	 * Procedure grants have no action column, so only user and procedure are matched.
	 */
	public static boolean hasExecuteProcedureAccess(Connection connection, int proguser_id, int capproc_id) throws SQLException {
		PreparedStatement sql = connection.prepareStatement(
			"SELECT PUP.capproc_id FROM proguserproc PUP " +
			"WHERE PUP.proguser_id=? AND PUP.capproc_id=? " +
			"UNION " +
			"SELECT PUGP.capproc_id FROM progusergroupproc PUGP " +
				"LEFT OUTER JOIN usergroup UG ON UG.progusergroup_id=PUGP.progusergroup_id " +
			"WHERE UG.proguser_id=? AND PUGP.capproc_id=? " +
			"UNION " +
			"SELECT PUGP.capproc_id FROM progusergroupproc PUGP " +
				"LEFT OUTER JOIN proguser PU ON PU.progusergroup_id=PUGP.progusergroup_id " +
			"WHERE PU.proguser_id=? AND PUGP.capproc_id=?"
        );
		try {
			return fetchResultProc(sql, proguser_id, capproc_id);
		} finally {
			sql.close();
		}
	}
	
	/**
	 * Binds the id as the only parameter and reads the first column of the first row; any extra
	 * rows are ignored.
	 */
	private static String fetchCode(PreparedStatement sql, int object_id) throws SQLException {
		sql.setInt(1, object_id);
		ResultSet rs = sql.executeQuery();
		try {
			return rs.next() ? Utils.trim(rs.getString(1)) : null;
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Binds nine parameters as three repeated triples of user, object and action, at indexes 1-3,
	 * 4-6 and 7-9. Each SQL branch must list its placeholders in that order, and any row means
	 * access.
	 */
	private static boolean fetchResultTable(PreparedStatement sql, int proguser_id, int object_id, int sqlaction_id) throws SQLException {
		int index = 1;
		for (int i=0; i<3; i++) {
			sql.setInt(index++, proguser_id);
			sql.setInt(index++, object_id);
			sql.setInt(index++, sqlaction_id);
		}
		ResultSet rs = sql.executeQuery();
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Same as fetchResultTable but with pairs, six parameters in all.
	 */
	private static boolean fetchResultProc(PreparedStatement sql, int proguser_id, int object_id) throws SQLException {
		int index = 1;
		for (int i=0; i<3; i++) {
			sql.setInt(index++, proguser_id);
			sql.setInt(index++, object_id);
		}
		ResultSet rs = sql.executeQuery();
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}

}
