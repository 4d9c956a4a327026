/*
 * Supplies Oracle fragments for the NativeSQL functions through one shared instance built by a
 * private constructor. Dates are truncated with trunc, and the current schema is read from the
 * session context.
 */
package zalratro.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class NativeSQL_ORACLE implements NativeSQL{

    private NativeSQL_ORACLE(){
    }
    
    public static NativeSQL INSTANCE = new NativeSQL_ORACLE();

    /** {@inheritDoc} */    
    @Override    
    public String RTRIM(String arg) {
        return String.format("rtrim(%s)", arg);
    }

    /** {@inheritDoc} */
    @Override
    public String NOW() {
        return "sysdate";
    }

    /** {@inheritDoc} */
    @Override
    public String TODAY() {
        // trunc with no format model drops the time part, giving midnight of today; DT2D does the
        // same for any date expression.
        return "trunc(sysdate)";
    }

    /** {@inheritDoc} */
    @Override
    public String DT2D(String arg) {
        return String.format("trunc(%s)", arg);
    }
    
    /** {@inheritDoc} */
    @Override
    public String getCurrentSchema(Connection c) throws SQLException {
        // CURRENT_SCHEMA follows ALTER SESSION SET CURRENT_SCHEMA, so it can differ from the login
        // user. dual yields exactly one row. A missing row is still turned into SQLException.
        PreparedStatement sql = c.prepareStatement("SELECT RTRIM(sys_context('userenv', 'CURRENT_SCHEMA')) FROM dual");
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
