/*
 * Deprecated Oracle wrapper. When no schema is given, it reads the session's current schema. It
 * upper-cases schema and name before building the delegate, so the schema must not be null.
 */
package zalratro.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * ORACLE storedproc
 */
@Deprecated
public class StoredProcOracle extends StoredProc {

    public StoredProcOracle(Connection c, String name) throws SQLException {
        this(c, DriverType.ORACLE.getNativeSQL().getCurrentSchema(c), name);
    }
    
    public StoredProcOracle(Connection c, String schema, String name) throws SQLException {
        this(c, schema, name, true);
    }

    public StoredProcOracle(Connection connection, String procSchema, String procName, boolean useCache) throws SQLException {
        // Upper-casing matches Oracle's storage of unquoted identifiers, so the delegate's own
        // upper-case retry is switched off.
        super(new zalratro.db.storedproc.StoredProcOracle(connection, procSchema.toUpperCase(), procName.toUpperCase(), useCache?REPO:null, false));
    }

}
