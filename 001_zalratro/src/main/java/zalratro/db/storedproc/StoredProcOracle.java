/*
 * Oracle wrapper that adds a trailing $ to caller names before lookup and removes one trailing $
 * from reported names. It runs the procedure as a JDBC call escape with one placeholder per
 * parameter, in metadata order.
 */
package zalratro.db.storedproc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class StoredProcOracle extends StoredProcLegacy {

    public StoredProcOracle(Connection connection, String procSchema, String procName, MetadataRepository metadataRepository, boolean tryUpperCase) throws SQLException {
        super(connection, procSchema, procName, metadataRepository, tryUpperCase);
    }

    @Override
    public int getParamIndex(String name) {
        // The suffix is added only when it is missing, so id and id$ both look up id$. A null name
        // throws NullPointerException.
        return super.getParamIndex(convertParamName(name));
    }

    @Override
    public String getParamName(int idx) {
        String name = super.getParamName(idx);
        // The regex removes a single $ at the end, so a$$ reads back as a$. getParamNames is not
        // overridden, so the names it returns keep their $.
        return name.replaceAll("\\$$", "");
    }

    @Override
    public void setParam(String name, Object value) throws SQLException {
        super.setParam(convertParamName(name), value);
    }

    @Override
    public Object getParam(String name) throws SQLException {
        return super.getParam(convertParamName(name));
    }

    @Override
    public void clearParam(String name) throws SQLException {
        super.clearParam(convertParamName(name));
    }

    private static String convertParamName(String name) {
        return name.endsWith("$") ? name : name + "$";
    }

    @Override
    public void execute(Connection connection) throws SQLException {
        String sqlText = "{call " + procName + "(";
        // Placeholder i+1 is metadata index i, so three parameters give "{call P(?,?,?)}". A
        // parameter that is neither input nor output stays unbound.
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
                // An INOUT parameter is bound above and also registered here, on the same
                // position.
                if (MetadataUtils.isOutParam(getParamType(i))) {
                    sql.registerOutParameter(i + 1, getParamDataType(i));
                }
            }
            sql.execute();
            // After execution each output slot is replaced by the driver's value, while input-only
            // slots keep what was set.
            for (int i = 0; i < getParamCount(); i++) {
                if (MetadataUtils.isOutParam(getParamType(i))) {
                    params[i] = sql.getObject(i + 1);
                }
            }
        } finally {
            sql.close();
        }
    }
}
