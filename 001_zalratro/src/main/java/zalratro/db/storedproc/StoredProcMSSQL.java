/*
 * SQL Server wrapper that prefixes caller names with @ before lookup and strips the @ from
 * reported names. It runs the procedure as a JDBC call escape, binding each input and registering
 * each output. The call runs after a savepoint, so a failing call is rolled back to that point. In
 * auto-commit mode the work is committed explicitly, and auto-commit is then restored.
 */
package zalratro.db.storedproc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Enumeration;
import java.util.Vector;

public class StoredProcMSSQL extends StoredProcLegacy {

    public StoredProcMSSQL(Connection connection, String procSchema, String procName, MetadataRepository metadataRepository, boolean tryUpperCase) throws SQLException {
        super(connection, procSchema, procName, metadataRepository, tryUpperCase);
    }

    @Override
    public int getParamIndex(String name) {
        // Name-based methods add the @ first, and the base class then applies its identity hook.
        // For example, id becomes @id, while @id is left as is.
        return super.getParamIndex(convertParamName(name));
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

    @Override
    public String getParamName(int idx) {
        // Strips one leading @, so a reported name has the bare form that callers may pass.
        String paramName = super.getParamName(idx);
        if (paramName.startsWith("@")) {
          paramName = paramName.substring(1);
        }
        return paramName;
    }

    @Override
    public Enumeration getParamNames() {
        // Copies the base enumeration unchanged, so these names keep any @ prefix, unlike
        // getParamName.
        Vector<String> names = new Vector<String>();
        for (Enumeration e=super.getParamNames();e.hasMoreElements();){
          String pname = (String) e.nextElement();
          names.add(pname);
        }
        return names.elements();
    }

    private static String convertParamName(String name) {
        // A null name throws NullPointerException here.
        if (!name.startsWith("@")) {
            name = "@" + name;
        }
        return name;
    }

    @Override
    public void execute(Connection connection) throws SQLException {
        String sqlText = "{call " + procName + " (";
        int inCount = 0;
        // pos maps each metadata index to its placeholder number. A parameter with a direction
        // code other than 1, 2 or 4 keeps 0 and gets no placeholder: codes 1, 5, 4 give "{call P
        // (?,?)}" and pos 1, 0, 2.
        int[] pos = new int[getParamCount()];
        for (int i = 0; i < getParamCount(); i++) {
            if (MetadataUtils.isInParam(getParamType(i)) || MetadataUtils.isOutParam(getParamType(i))) {
                if (inCount > 0) {
                    sqlText += ",";
                }
                sqlText += "?";
                pos[i] = ++inCount;
            }
        }
        sqlText += ")}";

        CallableStatement sql = connection.prepareCall(sqlText);
        try {
            for (int i = 0; i < getParamCount(); i++) {
                if (MetadataUtils.isInParam(getParamType(i))) {
                    Object val = params[i];
                    if (val != null) {
                        if (val instanceof String) {
                            // Trailing spaces are removed before binding, so "ab  " is sent as
                            // "ab". Leading spaces stay, and the stored slot keeps the original
                            // string.
                            val = ((String) val).replaceAll(" +$", "");
                        }
                        sql.setObject(pos[i], val);
                    } else {
                        sql.setNull(pos[i], getParamDataType(i));
                    }
                }
                if (MetadataUtils.isOutParam(getParamType(i))) {
                    // An INOUT parameter is both bound and registered on the same placeholder.
                    sql.registerOutParameter(pos[i], getParamDataType(i));
                }
            }
            // Auto-commit is turned off for the call, because JDBC allows setSavepoint only inside
            // a transaction.
            boolean autoCommit = connection.getAutoCommit();
            if (autoCommit) {
                connection.setAutoCommit(false);
            }
            try {
                Savepoint savepoint = connection.setSavepoint();
                try {
                    sql.execute();
                    if (autoCommit) {
                        connection.commit();
                    }
                } catch (SQLException ex) {
                    // Only the work done after the savepoint is undone, and the exception is
                    // rethrown. A transaction that the caller opened stays open.
                    connection.rollback(savepoint);
                    throw ex;
                }
            } finally {
                // Restored in finally, so a failure does not leave the connection outside
                // auto-commit mode.
                if (autoCommit) {
                    connection.setAutoCommit(autoCommit);
                }
            }
            // Outputs are read only after a successful run, and they overwrite their slots,
            // including those of INOUT parameters.
            for (int i = 0; i < getParamCount(); i++) {
                if (MetadataUtils.isOutParam(getParamType(i))) {
                    params[i] = sql.getObject(pos[i]);
                }
            }
        } finally {
            sql.close();
        }
    }
}
