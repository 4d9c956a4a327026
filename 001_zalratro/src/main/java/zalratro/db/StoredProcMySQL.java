/*
 * Deprecated MySQL wrapper. It builds the storedproc MySQL delegate and maps parameter names to
 * and from an underscore-prefixed form. Its constructors chain to the four-argument one,
 * defaulting to a null schema with caching on.
 */
package zalratro.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * MySQL
 */
@Deprecated
public class StoredProcMySQL extends StoredProc {
    
    public StoredProcMySQL(Connection connection, String procSchema, String procName, boolean useCache) throws SQLException {
        super(new zalratro.db.storedproc.StoredProcMySQL(connection, procSchema, procName, useCache?REPO:null, false));
    }

    public StoredProcMySQL(Connection connection, String procSchema, String procName) throws SQLException {
        this(connection, procSchema, procName, true);
    }
    
    public StoredProcMySQL(Connection connection, String procName) throws SQLException {
        this(connection, null, procName);
    }

    /** добавляется подчёркивание перед именем */
    @Override
    public String convertToMetaParamName(String name) {
        // "id" becomes "_id"; "_id" already has the prefix and is returned unchanged.
        if( !name.startsWith("_") )
            return "_" + name;
        return super.convertToMetaParamName(name);
    }

    /** удаляется подчёркивание в начале имени */
    @Override
    public String convertFromMetaParamName(String name) {
        // Removes exactly one leading underscore: "_id" gives "id" and "__x" gives "_x".
        if( name.startsWith("_") ) return name.substring(1);
        return name;
    }

}
