/*
 * Supplies SQL Server fragments for the NativeSQL functions through one shared instance. Trim and
 * date expressions are built as text. The schema name and the session id are read by querying the
 * connection. Both queries close their result set and statement in finally blocks, even when
 * reading fails.
 */
package zalratro.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class NativeSQL_MSSQL implements NativeSQL{

    private NativeSQL_MSSQL(){
    }

    public static NativeSQL INSTANCE = new NativeSQL_MSSQL();

    /** {@inheritDoc} */
    @Override
    public String RTRIM(String arg) {
        return String.format("rtrim(%s)", arg);
    }

    /** {@inheritDoc} */
    @Override
    public String NOW() {
        return "getdate()";
    }

    /** {@inheritDoc} */
    @Override
    public String TODAY() {
        // Gets midnight of today by casting getdate() to float, where the whole part counts days
        // and the fraction is the time of day, then flooring and casting back; 6 p.m. has a
        // fraction of 0.75, which floor drops.
        return "cast(floor(cast(getdate() as float)) as datetime)";
    }

    /** {@inheritDoc} */
    @Override
    public String DT2D(String arg) {
        // Applies the same float-floor truncation to the given date expression.
        return String.format("cast(floor(cast(%s as float)) as datetime)", arg);
    }

    /** {@inheritDoc} */
    @Override
    public String getCurrentSchema(Connection c) throws SQLException {
        // The schema name is taken as the trimmed session user. A query that returns no row raises
        // SQLException instead of returning null.
        PreparedStatement sql = c.prepareStatement("SELECT RTRIM(session_user)");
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
    
    /**
     * Возвращает текущий идентификатор соединения
     * @param connection
     * @return
     * @throws SQLException 
     */
    public static String getSPID(Connection connection) throws SQLException {
        // Reads @@spid with a plain Statement, since there is nothing to bind. Returns the first
        // column as text, or null when no row comes back.
        Statement st = connection.createStatement();
        try{
            ResultSet rs = st.executeQuery("select @@spid");
            try{
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }finally{
                rs.close();
            }
        }finally{
            st.close();
        }
    }    
}
