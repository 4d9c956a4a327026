/*
 * Supplies MySQL fragments for the NativeSQL functions through a shared instance. The current
 * schema is read from the connection's selected database.
 */
package zalratro.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NativeSQL_MYSQL implements NativeSQL{
    
    public static NativeSQL INSTANCE = new NativeSQL_MYSQL();

    @Override
    public String RTRIM(String arg) {
        return String.format("RTRIM(%s)", arg);        
    }

    @Override
    public String NOW() {
        return "NOW()";
    }

    @Override
    public String TODAY() {
        return "CURDATE()";
    }

    @Override
    public String DT2D(String arg) {
        return String.format("DATE(%s)", arg);
    }

    @Override
    public String getCurrentSchema(Connection c) throws SQLException {
        // DATABASE() yields SQL NULL when no database is selected, so this can return null. An
        // empty result, by contrast, raises SQLException.
        PreparedStatement sql = c.prepareStatement("SELECT DATABASE()");
        try {
            ResultSet rs = sql.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    throw new SQLException("Невозможно получить наименование текущей схемы.");
                }
            } finally {
                rs.close();
            }
        } finally {
            sql.close();
        }       
    }
    
}
