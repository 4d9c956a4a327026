package zalratro.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Это перечисление содержит список поддерживаемых СУРБД с указанием нативной реализации общих SQL функций.
 */
public enum DriverType {

    FIREBIRD("firebird|jaybird", NativeSQL_FIREBIRD.INSTANCE),
    ORACLE("oracle", NativeSQL_ORACLE.INSTANCE),
    MSSQL("sqlserver", NativeSQL_MSSQL.INSTANCE),
    MYSQL("mysql", NativeSQL_MYSQL.INSTANCE),
    POSTGRESQL("postgresql", NativeSQL_POSTGRESQL.INSTANCE),
    /**
     * An empty string matches no pattern and also ends up UNKNOWN, which emits Firebird SQL.
     */
    UNKNOWN(".+", NativeSQL_FIREBIRD.INSTANCE);

    /**
     * Возвращает значение DriverType по имени класса драйвера JDBC
     * 
     * @param driverClassName
     * @return
     */
    public static DriverType byDriverClassName(String driverClassName) {
        return getDriverType(driverClassName);
    }

    /**
     * Возвращает значение DriverType по соединению JDBC
     * 
     * @param c
     * @return
     * @throws SQLException
     */
    public static DriverType byConnection(Connection c) throws SQLException {
        // A null URL from the driver makes the matcher throw NullPointerException.
        String url = c.getMetaData().getURL();
        return getDriverType(url);
    }

    private static DriverType getDriverType(String string) {
        for( DriverType t : values() )
            if( t.regEx.matcher(string).find() ){
                return t;
            }
        return UNKNOWN;
    }

    private final Pattern regEx;
    private final NativeSQL nativeSQL;

    private DriverType(String regEx, NativeSQL nativeSQL) {
    
      this.regEx = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
      this.nativeSQL = nativeSQL;
    }

    /**
     * Возвращает нативную часть SQL для данного типа СУРБД
     * 
     * @return
     */
    public NativeSQL getNativeSQL() {
      return this.nativeSQL;
    }

}
