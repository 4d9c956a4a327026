/*
 * MySQL wrapper whose name hooks add a leading underscore to caller names for lookup and strip it
 * from reported names. It runs the procedure as a JDBC call escape with one placeholder per
 * parameter.
 */
package zalratro.db.storedproc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class StoredProcMySQL extends StoredProcLegacy {

    public StoredProcMySQL(Connection con, String procSchema, String procName, MetadataRepository metadataRepository, boolean tryUpperCase) throws SQLException {
        super(con, procSchema, procName, metadataRepository, tryUpperCase);
    }
    @Override
    protected String convertToMetaParamName(String name) {
        // For example, id becomes _id and _id stays _id, so applying the hook twice does no harm.
        // A null name throws NullPointerException.
        if (!name.startsWith("_")) {
            return "_"+name;
        } else {
            return super.convertToMetaParamName(name);
        }
    }

    @Override
    protected String convertFromMetaParamName(String name) {
        // Removes only one underscore, so __x reads back as _x.
        if (name.startsWith("_")) {
            return name.substring(1);
        } else {
            return name;
        }
    }

    @Override
    public void execute(Connection connection) throws SQLException {
        String sqlText = "{call " + procName + "(";
        // Placeholder i+1 is metadata index i, so every parameter gets a placeholder whatever its
        // direction. One that is neither input nor output stays unbound and unregistered.
        for (int i = 0; i < getParamCount(); i++) {
            sqlText += ((i > 0) ? ",?" : "?");
        }
        sqlText += ")}";

        CallableStatement sql = connection.prepareCall(sqlText);
        try {

            for (int i = 0; i < getParamCount(); i++) {
                if (MetadataUtils.isInParam(getParamType(i))) {
                    if (params[i] != null) {
                        sql.setObject(i + 1, params[i]);
                    } else {
                        sql.setNull(i + 1, getParamDataType(i));
                    }
                }
                if (MetadataUtils.isOutParam(getParamType(i))) {
                    sql.registerOutParameter(i + 1, getParamDataType(i));
                }
            }
            sql.execute();
            for (int i = 0; i < getParamCount(); i++) {
                if (MetadataUtils.isOutParam(getParamType(i))) {
                    // Each output value overwrites its slot after the call, for INOUT parameters
                    // as well.
                    params[i] = sql.getObject(i + 1);
                }
            }
        } finally {
            sql.close();
        }
    }
}
