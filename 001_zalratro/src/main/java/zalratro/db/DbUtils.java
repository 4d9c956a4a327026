package zalratro.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Утилиты для работы с БД
 *
 */
public class DbUtils {
    
    /**
     * Возвращает тип СУБД для заданного соединения
     * @return
     * @throws SQLException
     */
    public static DriverType getDriverType(Connection c) throws SQLException {
        // Detection goes by the JDBC URL of the connection, so each call reads connection
        // metadata.
        return DriverType.byConnection(c);
    }
    
    /**
     * Возвращает тип СУБД для заданного соединения.
     * 1 - Firebird, 2 - Oracle, 3 - Microsoft SQL Server
     * @return 
     * @throws SQLException 
     */
    public static int getIntDriverType(Connection c) throws SQLException {
      // Only Firebird, Oracle and SQL Server get non-zero codes. Every other detected type, MySQL
      // and PostgreSQL included, yields 0.
      switch (getDriverType(c)) {
          case FIREBIRD: return DriverInfo.DBMS_FIREBIRD;
          case ORACLE: return DriverInfo.DBMS_ORACLE;
          case MSSQL: return DriverInfo.DBMS_MSSQL;
          case UNKNOWN:
          default: return 0;
      }
    }
    
    /**
     * Возвращает имя текущей схемы
     * (на Oracle это синоним пользователя, на Firebird - null)
     * @param c Соединение
     * @return строка с именем схемы или null
     */
    public static String getCurrentSchemaName(Connection c) throws SQLException {
        return DriverType.ORACLE.getNativeSQL().getCurrentSchema(c);
    }
    
    /**
     * Возвращает состояние признака использования времнных таблиц
     * при работе с мемтаблицами
     */
    public static boolean isUseTempFlag(DriverType driverType, Connection c) throws SQLException{
        String res = CapitalContext.getContext(driverType, c, "gelios_usetempflag");
        // Any value other than "1" reads as false, including null when the variable was never set.
        return "1".equals(res);
    }        
    
    /**
     * Задает состояние признака использования времнных таблиц
     * при работе с мемтаблицами
     * @param flag Устанавливаемое состояние признака
     */
    public static void setUseTempFlag(DriverType driverType, Connection c, boolean flag) throws SQLException{
        // Clearing the flag stores null rather than "0"; isUseTempFlag reads both as false.
        String s = null;
        if (flag) {
            s="1";
        }
        CapitalContext.setContext(driverType, c, "gelios_usetempflag", s);
    }
    
    /**
     * Задает значение переменной контекста соединения
     */
    public static void setCapitalContext(Connection c, String name, String value) throws SQLException{
        CallableStatement sql = c.prepareCall( "{CALL capital_context.set_context(?,?)}");
        try{
             sql.setString(1,name );
             sql.setString(2,value );
             sql.execute();
        }finally{
             // The statement is closed even when the call fails.
             sql.close();
        }        
    }

    /**
     * Возвращает значение переменной контекста соединения
     */
    public static String getCapitalContext(Connection c, String name) throws SQLException{
        PreparedStatement sql = c.prepareStatement("SELECT capital_context.get_context(?) FROM dual");
        try{
             sql.setString(1, name);
             ResultSet rs = sql.executeQuery();
             try {
                 // Stays null when the query returns no row.
                 String o =null;
                 if (rs.next()) {
                     o = rs.getString(1);
                 }
                 return o;
             } finally {
                 rs.close();
             }
        }finally{
             sql.close();
        }
    }

    /**
     *  определить, является ли заданное соединение соединение с FireBird
     *  
     * @param c
     * @return
     * @throws SQLException
     */
    public static boolean isFirebirdDatabase(Connection c) throws SQLException{
        return DriverType.byConnection(c) == DriverType.FIREBIRD;
    }

    /**
     * определить, является ли заданное соединение соединением с Oracle
     * 
     * @param c
     * @return
     * @throws SQLException
     */
    public static boolean isOracleDatabase(Connection c) throws SQLException{
        return DriverType.byConnection(c) == DriverType.ORACLE;
    }
    
    /**
     * определить, является ли заданное соединение соединением с Microsoft SQL Server
     * 
     * @param c
     * @return
     * @throws SQLException
     */
    public static boolean isMSSQLDatabase(Connection c) throws SQLException{
        return DriverType.byConnection(c) == DriverType.MSSQL;
    }
    
    public static boolean isMySQLDatabase(Connection c) throws SQLException{
        return DriverType.byConnection(c) == DriverType.MYSQL;
    }

    public static int SQLErrorAK = 335544665;
    
    /**
     * метод выдает очередное значение из генератора GET_IDTMP_GEN
     */
    public static int getIdTmp(Connection connection) throws Exception {
        // Each call advances the generator by one, so a fetched value is used up even if the
        // caller discards it. -1 means no row came back.
        PreparedStatement sql = connection.prepareStatement("select GEN_ID(GET_IDTMP_GEN, 1) from DUAL");
        try {
            ResultSet rs = sql.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return -1;
            }finally{
                rs.close();
            }
        }finally{
            sql.close();
        }        
    }
    /**
     * метод для получения идентификатора анонимного пользователя
     * из БД
     */
    public static int getIdAnonymous(Connection connection) throws Exception {
        // UPPER on the column makes the code match regardless of its stored case. If several rows
        // match, the first one returned wins; -1 means none matched.
        PreparedStatement sql = connection.prepareStatement("select CAPOPER_ID from CAPOPER where UPPER(CAPOPER_CODE)=?");
        try {
            sql.setString(1,"ANONYMOUS");
        
            ResultSet rs = sql.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return -1;
            }finally{
                rs.close();
            }
        }finally{
            sql.close();
        }        
    }
    
    /**
     * метод для выделения из исключения текста сообщения,
     * заключенного между маркерами "III"
     * @param str
     * @return 
     */
    public static String getMessageSP(String str){
        // Example: "err IIIBad dateIII at 1" gives "Bad date". With no marker or only one, the
        // input comes back unchanged. Adjacent markers "IIIIII" give an empty string. A null
        // argument throws NullPointerException.
        int i1 = str.indexOf("III");
        if (i1!=-1) {
            i1+="III".length();
            int i2 = str.indexOf("III", i1);
            if (i2!=-1) {
                str = str.substring(i1, i2); 
            }
        }        
        return str;
    }    

    public static String getMessageSP(SQLException ex) {
        return getMessageSP(ex.getMessage());
    }
    
    /**
     * True for 2.5 and later: 2.5 and 3.0 give true, 2.1 gives false.
     */
    public static boolean fbVersionGt25(Connection c) throws SQLException{        
        DatabaseMetaData m = c.getMetaData();
        int major = m.getDatabaseMajorVersion();
        return major>2 || (major==2 && m.getDatabaseMinorVersion()>=5);
    }
    
    public static boolean isCapitalException(Throwable th){
        // A null message gives false here rather than an exception.
        return isCapitalException(th.getMessage());
    }
    
    public static boolean isCapitalException(String m){
        // Needs at least one character between two markers. The flags ignore case and let the
        // match span line breaks, but getMessageSP searches for upper-case "III" only.
        return m != null && m.matches("(?ims).*?III.+?III.*");
    }


}
