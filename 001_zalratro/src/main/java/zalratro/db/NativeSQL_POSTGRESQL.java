/*
 * Supplies PostgreSQL fragments for the NativeSQL functions through one shared instance.
 * StoredProc.getInstance uses its schema lookup to find the schema for PostgreSQL procedures when
 * the caller gives none.
 */
package zalratro.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class NativeSQL_POSTGRESQL implements NativeSQL{
    
    private NativeSQL_POSTGRESQL(){
    }
    
    public static NativeSQL INSTANCE = new NativeSQL_POSTGRESQL();

    @Override
    public String RTRIM(String arg) {
        return String.format("RTRIM(%s)", arg);
    }

    @Override
    public String NOW() {
        return "now()";
    }

    @Override
    public String TODAY() {
        return "current_date";
    }

    @Override
    public String DT2D(String arg) {
        return String.format("date(%s)", arg);
    }

    @Override
    public String getCurrentSchema(Connection c) throws SQLException {
        // current_schema() returns the first existing schema on the search_path, or SQL NULL if
        // there is none. In that case null is returned, while an empty result raises SQLException.
        PreparedStatement sql = c.prepareStatement("select current_schema()");
        try {
            ResultSet rs = sql.executeQuery();
            try {
                if ( rs.next() ) {
                    return rs.getString(1);
                } else {
                    throw new SQLException("Невозможно получить наименование текущей схемы.");
                }
            }finally{
                rs.close();
            }
        }finally{
            sql.close();
        }        
    }
    
}
