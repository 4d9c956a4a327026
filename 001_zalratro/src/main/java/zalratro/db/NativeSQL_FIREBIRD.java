/*
 * Supplies the Firebird SQL fragments for the shared NativeSQL functions through one stateless
 * instance that DriverType hands out for both FIREBIRD and UNKNOWN. Each method only formats text,
 * and no query is run.
 */
package zalratro.db;

import java.sql.Connection;
import java.sql.SQLException;

class NativeSQL_FIREBIRD implements NativeSQL {
    
    private NativeSQL_FIREBIRD() {
    } 
    
    public static NativeSQL INSTANCE = new NativeSQL_FIREBIRD();

    /** {@inheritDoc} */    
    @Override
    public String RTRIM(String arg) {
        // The argument is pasted in as is, so it must already be a valid SQL expression; "NAME"
        // becomes TRIM(TRAILING FROM NAME).
        return String.format("TRIM(TRAILING FROM %s)", arg);
    }

    /** {@inheritDoc} */
    @Override
    public String NOW() {
        return "CAST('now' AS DATE)";
    }

    /** {@inheritDoc} */
    @Override
    public String TODAY() {
        return "CAST('today' AS DATE)";
    }

    /** {@inheritDoc} */
    @Override
    public String DT2D(String arg) {
        return String.format("G_DT2D(%s)", arg);
    }

    @Override
    public String getCurrentSchema(Connection c) throws SQLException {
        // Firebird has no schemas, so callers get null here rather than an exception.
        return null;
    }
}
