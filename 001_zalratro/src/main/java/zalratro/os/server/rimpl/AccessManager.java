/*
 * Caches which tables, views and procedures one program user may use, and answers access checks
 * from that cache. The constructor calls load(), which first runs makeSystemUser() against
 * configuration and application tables. A system user gets no cache at all, and both access checks
 * return true for it. Otherwise loadAccessTables() fills one upper-cased map with tables and
 * views, each holding a mask of granted actions (1 select, 2 insert, 4 update, 8 delete).
 * loadAccessProcedures() fills a second map with procedures holding 16 for execute and, on Oracle,
 * a list of public SYS synonyms used by isSysTable(). reload() empties both maps and runs load()
 * again.
 */
package zalratro.os.server.rimpl;

import zalratro.db.AliasInfo;
import zalratro.db.Query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Each instance holds the rights of the single user whose id is given to the constructor.
 */
public class AccessManager {

	/**
	 * Supplies connections and the dialect checks (Firebird, Oracle, MSSQL), which decide which
	 * queries run and how system tables are recognised.
	 */
	private final AliasInfo alias;
	/**
	 * Bound to every :proguser_id parameter and compared against the ids that makeSystemUser()
	 * collects.
	 */
	private final int proguser_id;
		
	//Таблицы пользователя
	private Hashtable<String,TableInfo> tables; 

	//Процедуры пользователя 
	private Hashtable<String,ProcedureInfo> procedures;
	
	//Список системных таблиц Oracle доступных пользователю PUBLIC 
	private final Vector<String> oraSysTables;
	
	/**
	 * Set by load(); when true the maps are left empty and isAccessTable/isAccessProcedure return
	 * true without looking them up.
	 */
	private boolean sysUserFlag;
	
	/**
	 * Rights are loaded eagerly, so building an instance opens database connections, and a
	 * SQLException from the queries escapes the constructor.
	 */
	public AccessManager(AliasInfo alias, int proguser_id) throws SQLException{
		// The initial capacities only size the hash tables; they do not limit how many entries
		// load can add.
		tables = new Hashtable<String,TableInfo>(1000);
		procedures = new Hashtable<String,ProcedureInfo>(3000);
		oraSysTables = new Vector <String>();
		sysUserFlag = false;
		
		this.proguser_id = proguser_id;
		this.alias = alias;
		
		load();	
	}
	
	private void load() throws SQLException {
		// The system check must finish before the loaders, because its result decides whether they
		// run at all.
		sysUserFlag = makeSystemUser();
	
		if (!sysUserFlag ) {
			loadAccessTables();
			loadAccessProcedures();
		}
	}
	
	//Является ли пользователь системным
	public boolean isSystemUser() {
		return sysUserFlag;
	}
	
	//Является ли таблица системной
	public boolean isSysTable(String name) {
		// Upper-casing makes the prefix and list checks case-insensitive; a null name throws
		// NullPointerException. Example: on Firebird "rdb$relations" becomes "RDB$RELATIONS" and
		// matches the prefix. On Oracle the name must equal one of the synonyms collected by
		// loadAccessProcedures(), and that list stays empty when the user is a system user.
		name = name.toUpperCase();
		return (
			   ( alias.isFirebird() && name.startsWith("RDB$") ) ||
               ( alias.isOracle() && oraSysTables.contains(name) ) ||
			   (alias.isMSSQL() && name.startsWith("SYS.") )
		);
	}
	
	//Доступная таблица или VIEW
	public boolean isAccessTable(String name, int action) {
		// System users skip the lookup, because their map was never filled.
		if (isSystemUser( )) return true;
		
		TableInfo table = findTableInfo(name);
		// action is a mask, and the check passes if any requested bit is granted. Example: a table
		// cached with 5 (select 1 + update 4) passes action 4 (5 & 4 = 4) but fails action 2 (5 &
		// 2 = 0). An action of 0 always fails for non-system users.
		return (table != null && (table.action & action) > 0);
	}
	
	
	//Существование указанной таблицы или VIEW
	public boolean isTableExists(String name) {
		// This method makes no exception for system users; their map is never loaded, so for them
		// it returns false for every name.
		return findTableInfo(name) != null;
	}
	
	//Доступная процедура 
	public boolean isAccessProcedure(String name) {
		if (isSystemUser( )) return true;
		
		ProcedureInfo proc = findProcedureInfo(name);
		// Loaded procedures hold either 0 or 16, so any nonzero value means execute is granted.
		return (proc!= null && proc.action > 0);
	}
	
	//Существование указанной процедуры
	public boolean isProcedureExists(String name) {
		// This also returns false for every name when the user is a system user, because the
		// procedures map stays empty.
		return  findProcedureInfo(name) != null;		
	}

	//Перезагрузка правил доступа
	public void reload() throws SQLException {
		// Clearing first removes rights revoked in the database, and load() also recomputes
		// sysUserFlag. Between the two calls the maps are empty, so a non-system user checked by
		// another thread at that moment is denied.
		clear();
		load();
	}
	
	//Удаление все правил доступа
	public void clear() {
		// Only the two maps are emptied; sysUserFlag and the Oracle synonym list keep their
		// values.
		tables.clear();
		procedures.clear();
	}
	
	//Является ли системным пользователем
	private boolean makeSystemUser() throws SQLException {
		// Collects every id that qualifies as a system user from the queries below. Duplicates do
		// no harm, because the final test only uses contains(), which compares with
		// Integer.equals.
		List<Integer> tmp = new ArrayList<Integer>();
		
		// One connection serves all the queries and is closed in the outer finally, even when a
		// query throws.
		Connection connection = alias.getConnection();
		// First source: the user whose name is stored in ConfigSystem row 1 and whose status id is
		// 1301.
		try {
			//Пользователь, указанный в ConfigSystem (ConfigSystem_id=1)
			Query q = new Query(
			  " SELECT P.proguser_id"+
			  " FROM   ConfigSystem CS, proguser P"+
			  " WHERE  CS.ConfigSystem_id=1"+
			  "   AND  P.proguser_name=CS.configsystem_value"+	
			  "   AND  P.proguser_status_id=1301"
			);
			// Each result set is closed in its own finally before the next query reuses rs.
			ResultSet rs = q.open(connection);
			try  {
				while (rs.next()) tmp.add(new Integer(rs.getInt(1))); 
			} finally { rs.close(); }

            //Пользователи со специфичным прикладом "Администратор" или "Ресурс"
            try  {
                // Second source: users linked to an application whose exe is ADMIN or RESOURCE,
                // either directly, through a usergroup membership or through their own
                // progusergroup_id. Where such an application exists, users named in ConfigSystem
                // rows 1 or 2 also qualify, whatever their status. Any exception from this query
                // is caught and ignored, so the remaining sources still run.
                q = new Query(
                "SELECT P.proguser_id "+
                " FROM     Application A,          ProgUser P"+
                " WHERE    (UPPER(A.Application_exe) = 'ADMIN' OR UPPER(A.Application_exe) = 'RESOURCE')"+
                "          AND (EXISTS ( SELECT   1"+
                "                   FROM     proguserapplication pa"+
                "                   WHERE    pa.application_id = a.application_id"+
                "                            AND p.proguser_id = pa.proguser_id)"+
                "          OR EXISTS (       SELECT   1"+
                "                            FROM     progusergroupapplication pga, usergroup ug"+
                "                            WHERE    pga.progusergroup_id = ug.progusergroup_id"+
                "                                     AND ug.proguser_id = p.proguser_id"+
                "                                     AND pga.application_id = a.application_id)"+
                "          OR EXISTS (       SELECT   1"+
                "                            FROM     progusergroupapplication pga, proguser pu"+
                "                            WHERE    pga.progusergroup_id = pu.progusergroup_id"+
                "                                     AND pu.proguser_id = p.proguser_id"+
                "                                     AND pga.application_id = a.application_id)"+
                "          OR EXISTS(SELECT 1 FROM ConfigSystem CS WHERE ConfigSystem_id IN (1,2)"+
                "            AND UPPER(ConfigSystem_Value) = UPPER(P.ProgUser_Name))"+")");
                rs = q.open(connection);
                try  {
                    while (rs.next()) tmp.add(new Integer(rs.getInt("proguser_id")));
                } finally {
                    rs.close(); }
            }
            catch (Exception e) {
                //Ошибка этого запроса не мешает проверке остальных условий
            }

			//Пользователь, указанный в ConfigSystem (ConfigSystem_id=2)
			q = new Query(
			  " SELECT P.proguser_id"+
			  " FROM   ConfigSystem CS, proguser P"+
			  " WHERE  CS.ConfigSystem_id=2"+
			  "   AND  P.proguser_name=CS.configsystem_value"+	
			  "   AND  P.proguser_status_id=1301"
			);
			// Third source: the same as the first, but for ConfigSystem row 2. Unlike the second
			// query, an error here ends the check and escapes from the constructor or from
			// reload().
			rs = q.open(connection);
			try  {
				while (rs.next()) tmp.add(new Integer(rs.getInt(1))); 
			} finally { rs.close(); }

			
			//Пользователь с привилегией 1
			if (alias.isOracle()) {
			  // Fourth source, Oracle only: users holding syspriv_id 1 whose status id is 1301.
			  q = new Query(
				" SELECT P.proguser_id"+
				" FROM   progusersyspriv PSP, proguser P"+
				" WHERE  PSP.syspriv_id=1"+
				"   AND  P.proguser_id=PSP.proguser_id"+
				"   AND  P.proguser_status_id=1301"
			  );
			  rs = q.open(connection);
			  try  { while (rs.next()) tmp.add(new Integer(rs.getInt(1)));  } 
			  finally {rs.close(); }		
			}
		} finally { connection.close(); }
		
		
		//Является ли текущий пользователь системным по результат запроса. 
		return tmp.contains( new Integer(this.proguser_id) );		
	}

	//Заполнение доступных пользователю таблиц
	private void loadAccessTables() throws SQLException {
		Connection connection = alias.getConnection();
		// The inner select pairs every captable row with each group the user belongs to (PUG) and
		// with the user's own progusergroup_id (GE). The ON (1 = 1) outer joins keep one row with
		// a null group when either is missing. Each PUTn, PUGTn and En join then looks up a grant
		// for sqlaction n from the user, the membership group or the own group. MAX with GROUP BY
		// collapses the rows per group, so any match leaves a non-null id.
		try {
      
      //1. Доступные таблицы
      Query q = new Query(     
          " SELECT\t\tT.captable_code,"+
          "\tMAX(T.captable_temp) captable_temp,"+
          //Пользовательские
          "\tMAX(PUT1.captable_id) user_select,"+
          "\tMAX(PUT2.captable_id) user_insert,"+
          "\tMAX(PUT3.captable_id) user_update,"+
          "\tMAX(PUT4.captable_id) user_delete,"+
          //Групповые
          "\tMAX(PUGT1.captable_id) group_select,"+
          "\tMAX(PUGT2.captable_id) group_insert,"+
          "\tMAX(PUGT3.captable_id) group_update,"+
          "\tMAX(PUGT4.captable_id) group_delete,"+
          //Всех
          "\tMAX(E1.captable_id) everyone_select,"+
          "\tMAX(E2.captable_id) everyone_insert,"+
          "\tMAX(E3.captable_id) everyone_update,"+
          "\tMAX(E4.captable_id) everyone_delete"+
          " FROM"+
          "\t(SELECT T1.captable_id,"+
          "                      T1.captable_code,"+
          "                      T1.captable_temp,"+
          "                      PUG.progusergroup_id,"+
          "                      GE.progusergroup_id PUGE_ID"+
          "              FROM    captable T1 LEFT OUTER join"+
          "                      (SELECT UG.progusergroup_id FROM usergroup UG WHERE UG.proguser_id=:proguser_id) PUG"+
          "                      ON (1 = 1)"+
          "                      LEFT OUTER JOIN (SELECT P.progusergroup_id FROM proguser P WHERE P.proguser_id=:proguser_id) GE"+
          "                      ON (1 = 1))T LEFT OUTER JOIN progusertable PUT1 ON"+ 
          "    ("+
          "    PUT1.captable_id=T.captable_id"+
          "    AND PUT1.proguser_id=:proguser_id"+
          "    AND PUT1.sqlaction_id=1"+
          "    )"+
          " LEFT OUTER JOIN progusertable PUT2 ON"+
          "    ("+
          "    PUT2.captable_id=T.captable_id"+
          "    AND PUT2.proguser_id=:proguser_id"+
          "    AND PUT2.sqlaction_id=2"+
          "    )"+
          " LEFT OUTER JOIN progusertable PUT3 ON"+
          "    ("+
          "    PUT3.captable_id=T.captable_id"+
          "    AND PUT3.proguser_id=:proguser_id"+
          "    AND PUT3.sqlaction_id=3"+
          "    )"+
          " LEFT OUTER JOIN progusertable PUT4 ON"+
          "    ("+
          "    PUT4.captable_id=T.captable_id"+
          "    AND PUT4.proguser_id=:proguser_id"+
          "    AND PUT4.sqlaction_id=4"+
          "    )"+
          " LEFT OUTER JOIN capresourcetable CT ON CT.captable_id=T.captable_id"+
          " LEFT OUTER JOIN progusergrouptable PUGT1 ON"+
          "    ("+
          "    PUGT1.captable_id=T.captable_id"+
          "    AND PUGT1.progusergroup_id = T.progusergroup_id"+
          "    AND PUGT1.sqlaction_id=1"+
          "    )"+
          " LEFT OUTER JOIN progusergrouptable PUGT2 ON"+
          "    ("+
          "    PUGT2.captable_id=T.captable_id"+
          "    AND PUGT2.progusergroup_id = T.progusergroup_id"+
          "    AND PUGT2.sqlaction_id=2"+
          "    )"+
          " LEFT OUTER JOIN progusergrouptable PUGT3 ON"+
          "    ("+
          "    PUGT3.captable_id=T.captable_id"+
          "    AND PUGT3.progusergroup_id = T.progusergroup_id"+
          "    AND PUGT3.sqlaction_id=3"+
          "    )"+
          " LEFT OUTER JOIN progusergrouptable PUGT4 ON"+
          "    ("+
          "    PUGT4.captable_id=T.captable_id"+
          "    AND PUGT4.progusergroup_id = T.progusergroup_id"+
          "    AND PUGT4.sqlaction_id=4"+
          "    )"+
          " LEFT OUTER JOIN progusergrouptable E1 ON"+
          "    ("+
          "    E1.captable_id=T.captable_id"+
          "    AND E1.progusergroup_id = T.PUGE_ID"+
          "    AND E1.sqlaction_id=1"+
          "    )"+
          " LEFT OUTER JOIN progusergrouptable E2 ON"+
          "    ("+
          "    E2.captable_id=T.captable_id"+
          "    AND E2.progusergroup_id = T.PUGE_ID"+
          "    AND E2.sqlaction_id=2"+
          "    )"+
          " LEFT OUTER JOIN progusergrouptable E3 ON"+
          "    ("+
          "    E3.captable_id=T.captable_id"+
          "    AND E3.progusergroup_id = T.PUGE_ID"+
          "    AND E3.sqlaction_id=3"+
          "    )"+
          " LEFT OUTER JOIN progusergrouptable E4 ON"+
          "    ("+
          "    E4.captable_id=T.captable_id"+
          "    AND E4.progusergroup_id = T.PUGE_ID"+
          "    AND E4.sqlaction_id=4"+
          "    )"+
          " GROUP BY T.captable_code");

			
			// The one value fills every :proguser_id occurrence in the statement.
			q.setParam("proguser_id", new Integer(proguser_id) );
			
			//Заносим разрешения на таблицы в кэш для текущего пользователя
			ResultSet rs = q.open(connection);
			try {		
				while (rs.next()) {
					// Within each action the three sources are ORed, so a grant from several
					// sources still sets the bit only once. The four partial results use distinct
					// bits, so adding them equals ORing them. A NULL MAX column reads as 0 through
					// getInt, which counts as no grant.
					int action = 0;
					
					//Если пользователь системный то все привилегии на таблицу 
					if (sysUserFlag)
						action = 15;
					else { 
						//Подсчитываем привилегии.
						action +=
							(rs.getInt("everyone_select") > 0 ? 1:0)    |
							(rs.getInt("group_select") > 0 ? 1:0) |
							(rs.getInt("user_select") > 0 ? 1:0);
						action +=
							(rs.getInt("everyone_update") > 0 ? 4:0) |
							(rs.getInt("group_update") > 0 ? 4:0) |
							(rs.getInt("user_update") > 0 ? 4:0);
						action +=
							(rs.getInt("everyone_insert") > 0 ? 2:0) |
							(rs.getInt("group_insert") > 0 ? 2:0) |
							(rs.getInt("user_insert") > 0 ? 2:0);
						// Example: user_select=7 and group_update=7, with all other columns NULL,
						// give 1 + 4 + 0 + 0 = 5.
						action +=
							(rs.getInt("everyone_delete") > 0 ? 8:0) |
							(rs.getInt("group_delete") > 0 ? 8:0) |
							(rs.getInt("user_delete") > 0 ? 8:0);
					}
					 
					// Trimmed and upper-cased so that findTableInfo(), which only upper-cases,
					// matches in any case; a name passed with surrounding spaces is not found.
					String code = rs.getString("captable_code").trim().toUpperCase();
					 
					// Any nonzero captable_temp marks the table as temporary, and a NULL reads as
					// 0, which means not temporary.
					tables.put(code,
						new TableInfo(
							code,
							action ,
							rs.getInt("captable_temp") == 0 ? false : true
						)
					);
				}
			} finally {
				rs.close();
			} 
			
			//2. Доступные VIEW
			q = new Query(
	        " SELECT"+
	        "                                      V.capview_code," +
	        "                \tMAX(PUV1.capview_id) user_select," +
	        "     \tMAX(PUV2.capview_id) user_insert," +
	        "     \tMAX(PUV3.capview_id) user_update," +
	        "     \tMAX(PUV4.capview_id) user_delete," +
	        "     \tMAX(PUGV1.capview_id) group_select," +
	        "   \tMAX(PUGV2.capview_id) group_insert," +
	        "   \tMAX(PUGV3.capview_id) group_update," +
	        "   \tMAX(PUGV4.capview_id) group_delete," +
	        "   \tMAX(E1.capview_id) everyone_select," +
	        "   \tMAX(E2.capview_id) everyone_insert," +
	        "   \tMAX(E3.capview_id) everyone_update," +
	        "   \tMAX(E4.capview_id) everyone_delete" +
	        "     FROM" +
	        "\t    (SELECT V1.capview_id," +
	        "                      V1.capview_code," +
	        "                      PUG.progusergroup_id," +
	        "                      GE.progusergroup_id PUGE_ID" +
	        "              FROM    capview V1 LEFT OUTER join" +
	        "                      (SELECT UG.progusergroup_id FROM usergroup UG WHERE UG.proguser_id=:proguser_id) PUG" +
	        "                      ON (1 = 1)" +
	        "                      LEFT OUTER JOIN (SELECT P.progusergroup_id FROM proguser P WHERE P.proguser_id=:proguser_id) GE" +
	        "                      ON (1 = 1))V LEFT OUTER JOIN proguserview PUV1 ON" +
	        "         (" +
	        "                                         PUV1.capview_id=V.capview_id" +
	        "              AND PUV1.proguser_id=:proguser_id" +
	        "         AND PUV1.sqlaction_id=1" +
	        "                   )" +
	        "                                      LEFT OUTER JOIN proguserview PUV2 ON" +
	        "         (" +
	        "                                         PUV2.capview_id=V.capview_id" +
	        "              AND PUV2.proguser_id=:proguser_id" +
	        "         AND PUV2.sqlaction_id=2" +
	        "                   )" +
	        "                                      LEFT OUTER JOIN proguserview PUV3 ON" +
	        "         (" +
	        "                                         PUV3.capview_id=V.capview_id" +
	        "              AND PUV3.proguser_id=:proguser_id" +
	        "         AND PUV3.sqlaction_id=3" +
	        "                   )" +
	        "                                      LEFT OUTER JOIN proguserview PUV4 ON" +
	        "         (" +
	        "                                         PUV4.capview_id=V.capview_id" +
	        "              AND PUV4.proguser_id=:proguser_id" +
	        "         AND PUV4.sqlaction_id=4" +
	        "                   )" +
	        "                                      LEFT OUTER JOIN progusergroupview PUGV1 ON" +  
	        "    (" +
	        "                                          PUGV1.capview_id=V.capview_id" +
	        "              AND PUGV1.progusergroup_id = V.progusergroup_id" +
	        "    AND PUGV1.sqlaction_id=1" +
	        "                   )" +
	        "                                       LEFT OUTER JOIN progusergroupview PUGV2 ON" +  
	        "    (" +
	        "                                          PUGV2.capview_id=V.capview_id" +
	        "              AND PUGV2.progusergroup_id = V.progusergroup_id" +
	        "    AND PUGV2.sqlaction_id=2" +
	        "                   )" +
	        "                                       LEFT OUTER JOIN progusergroupview PUGV3 ON" +  
	        "    (" +
	        "                                          PUGV3.capview_id=V.capview_id" +
	        "              AND PUGV3.progusergroup_id = V.progusergroup_id" +
	        "    AND PUGV3.sqlaction_id=3" +
	        "                   )" +
	        "                                       LEFT OUTER JOIN progusergroupview PUGV4 ON" +  
	        "    (" +
	        "                                          PUGV4.capview_id=V.capview_id" +
	        "              AND PUGV4.progusergroup_id = V.progusergroup_id" +
	        "    AND PUGV4.sqlaction_id=4" +
	        "                   )" +
	        "                                       LEFT OUTER JOIN progusergroupview E1 ON" +   
	        "       (" +
	        "                                          E1.capview_id=V.capview_id" +
	        "                 AND E1.progusergroup_id = V.PUGE_ID" +
	        "    AND E1.sqlaction_id=1" +
	        "                      )" +
	        "                                       LEFT OUTER JOIN progusergroupview E2 ON" +   
	        "       (" +
	        "                                          E2.capview_id=V.capview_id" +
	        "                 AND E2.progusergroup_id = V.PUGE_ID" +
	        "    AND E2.sqlaction_id=2" +
	        "                      )" +
	        "                                       LEFT OUTER JOIN progusergroupview E3 ON" +   
	        "       (" +
	        "                                          E3.capview_id=V.capview_id" +
	        "                 AND E3.progusergroup_id = V.PUGE_ID" +
	        "    AND E3.sqlaction_id=3" +
	        "                      )" +
	        "                                       LEFT OUTER JOIN progusergroupview E4 ON" +   
	        "       (" +
	        "                                          E4.capview_id=V.capview_id" +
	        "                 AND E4.progusergroup_id = V.PUGE_ID" +
	        "    AND E4.sqlaction_id=4" +
	        "                      )" +
	        " GROUP BY V.capview_code"); 

			// Second pass: the same shape of query runs over capview, proguserview and
			// progusergroupview, with no temp column.
			q.setParam("proguser_id", new Integer(proguser_id) );
			
			//Заносим разрешения на VIEW в кэш для текущего пользователя
			rs = q.open(connection);
			try {		
				while (rs.next()) {
					// Views use the same bit scheme as tables, so isAccessTable() treats both
					// alike.
					int action = 0;

					//Если пользователь системный то все привилегии на таблицу 
					if (sysUserFlag)
						action = 15;
					else {
						//Подсчитываем привилегии.
						action +=
							(rs.getInt("everyone_select") > 0 ? 1:0)    |
							(rs.getInt("group_select") > 0 ? 1:0) |
							(rs.getInt("user_select") > 0 ? 1:0);
						action +=
							(rs.getInt("everyone_update") > 0 ? 4:0) |
							(rs.getInt("group_update") > 0 ? 4:0) |
							(rs.getInt("user_update") > 0 ? 4:0);
						action +=
							(rs.getInt("everyone_insert") > 0 ? 2:0) |
							(rs.getInt("group_insert") > 0 ? 2:0) |
							(rs.getInt("user_insert") > 0 ? 2:0);
						action +=
							(rs.getInt("everyone_delete") > 0 ? 8:0) |
							(rs.getInt("group_delete") > 0 ? 8:0) |
							(rs.getInt("user_delete") > 0 ? 8:0);
					}

					String code = rs.getString("capview_code").trim().toUpperCase();
					// Views share the tables map and are stored with tempFlag false and viewFlag
					// true. Because views are put later, a view whose upper-cased code equals a
					// table's code replaces that table's entry.
					tables.put(code, 
						new TableInfo(
							code ,
							action,
							false,
							true
						)
					);
				}
			} finally {
				rs.close();
			} 

		} finally { 			
			connection.close();
		}
	}
	
	//Заполнение доступных пользователю процедур
	private void loadAccessProcedures() throws SQLException {
		Connection connection = alias.getConnection();
		try {
			// Each capproc row is paired with the user's groups as in loadAccessTables(). There is
			// one join per source and no sqlaction filter, because procedures carry a single
			// right.
			Query q = new Query(
		  "  SELECT             P.capproc_code,"+
		  "           MAX(PUP.capproc_id) user_execute,"+
		  "          MAX(PUGP.capproc_id) group_execute,"+
		  "          MAX(E.capproc_id) everyone_execute"+
		  "   FROM"+
          "\t    (SELECT P1.capproc_id,"+
          "                      P1.capproc_code,"+
          "                      PUG.progusergroup_id,"+
          "                      GE.progusergroup_id PUGE_ID"+
          "              FROM    capproc P1 LEFT OUTER join"+
          "                      (SELECT UG.progusergroup_id FROM usergroup UG WHERE UG.proguser_id=:proguser_id) PUG"+
          "                      ON (1 = 1)"+
          "                      LEFT OUTER JOIN (SELECT P.progusergroup_id FROM proguser P WHERE P.proguser_id=:proguser_id) GE"+
          "                      ON (1 = 1))P"+  
		  "  LEFT OUTER JOIN\tproguserproc PUP ON"+
	  	  "               ("+
	  	  "                                         PUP.capproc_id=P.capproc_id"+
	  	  "               AND PUP.proguser_id=:proguser_id"+
		  "          )"+
		  "                                 LEFT OUTER JOIN progusergroupproc PUGP ON"+ 
		  "      ("+
	 	  "                                          PUGP.capproc_id=P.capproc_id"+
	 	  "               AND PUGP.progusergroup_id= P.progusergroup_id"+ 
		  "      )"+ 
		  "  LEFT OUTER JOIN progusergroupproc E ON"+
		  "      ("+
	 	  "                                       E.capproc_id=P.capproc_id"+
	 	  "               AND E.progusergroup_id = P.PUGE_ID"+
		  "      )"+
		  " GROUP BY P.capproc_code"

			);
				
			//Заносим разрешения на процедуры
			q.setParam("proguser_id", new Integer(proguser_id) );
			
			ResultSet rs = q.open(connection);
			try {		
				while (rs.next()) {
					
					//Подсчитываем привилегии.
					int action = 0;
					if (sysUserFlag) {
					   //Если пользователь системный - все привилегии на процедуру 
					   action =  16;
					} else {
						// Only bit 16 (execute) is used, ORed across the user, the membership
						// group and the own group, so the result is either 0 or 16.
						action =
							(rs.getInt("everyone_execute") > 0 ? 16:0) |
							(rs.getInt("group_execute") > 0 ? 16:0) |
							(rs.getInt("user_execute") > 0 ? 16:0);
					}
						
					// Keys are trimmed and upper-cased to match the lookup in findProcedureInfo().
					String  code = rs.getString("capproc_code").trim().toUpperCase();
					
					
					procedures.put(
						code,
						new ProcedureInfo(code, action) 
					);
				}
			} finally {
				rs.close();
			} 

			// This runs on the same connection. The names are trimmed and upper-cased so that
			// isSysTable() can compare its upper-cased argument with contains().
			if (alias.isOracle()) {
			   //Заполнение списка системных таблиц доступных через PUBLIC 
			   q = new Query(
				 "SELECT S.SYNONYM_NAME"+
				 " FROM all_synonyms S"+
				 " WHERE S.table_owner = 'SYS'"+
				 " AND S.owner = 'PUBLIC'"
			   );
			   rs = q.open(connection);
			   try  {
				 while (rs.next())oraSysTables.add(rs.getString(1).trim().toUpperCase());
			   } finally { 
					rs.close(); 
			   }	
			}

		} finally { 			
			connection.close();
		}		

		
		// This entry is added after the database rows, so on Oracle aliases it replaces any
		// capproc entry coded TABLE and always grants execute (16).
		if (alias.isOracle())
			procedures.put("TABLE", new ProcedureInfo("TABLE", 16));

	}
	
	//Поиск таблицы или VIEW
	private TableInfo findTableInfo(String name){
		// Keys were upper-cased on load, so lookups ignore case; the result is null when the name
		// is absent.
		return tables.get(name.toUpperCase());
	}
	
	//Поиск процедуры
	private ProcedureInfo findProcedureInfo(String name){
		// This works like findTableInfo() but over the procedures map.
		return procedures.get(name.toUpperCase());
	}
	
	//Описание таблицы или VIEW
	private class TableInfo
	{
		private final String name;
		/**
		 * Mask of granted actions, with bits 1, 2, 4 and 8 built as in loadAccessTables().
		 */
		private int action;
		/**
		 * Set from captable_temp for tables; always false for views.
		 */
		private final boolean tempFlag;
		/**
		 * True only for entries loaded from capview.
		 */
		private final boolean viewFlag;

		/**
		 * Used for tables; views are created through the four-argument form.
		 */
		public TableInfo(String name, int action, boolean tempFlag){
			this(name, action, tempFlag, false);
		}

		public TableInfo(String name, int action, boolean tempFlag, boolean viewFlag){
			this.name = name;
			this.action = action;
			this.tempFlag = tempFlag;
			this.viewFlag = viewFlag;
		}

		@Override  
		public String toString() {
			// Formats the entry with its mask and flags, for example "EMP (action: 5, tempFlag:
			// false, viewFlag: false)".
			return name + " (action: " + action + ", tempFlag: " + tempFlag + ", viewFlag: " + viewFlag + ")";
		}
	}

	//Описание процедуры
	private class ProcedureInfo
	{
		private String name;
		/**
		 * Loaded rows hold 0 or 16, where 16 means execute is granted.
		 */
		private int action;
		
		public ProcedureInfo(String name, int action){
			this.name = name;
			this.action = action;
		}
				
		@Override 
		public String toString() {
			return name + " (action: " + action + ")";
		}
	}	
}
