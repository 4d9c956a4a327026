/*
 * Runs a procedure as an EXECUTE PROCEDURE statement that passes only the input parameters. It
 * then copies the first returned row back into the parameter slots by column name. Outputs
 * therefore come from the result set, not from registered OUT parameters.
 */
package zalratro.db.storedproc;

import zalratro.db.SqlUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class StoredProcFirebird extends StoredProcLegacy{
    
    public StoredProcFirebird(Connection connection, String procSchema, String procName, MetadataRepository metadataRepository, boolean tryUpperCase) throws SQLException {
        super(connection, procSchema, procName, metadataRepository, tryUpperCase);
    }
    @Override
    public void execute(Connection connection) throws SQLException {
        // For example, parameters IN a, OUT b, INOUT c give "execute procedure NAME (?,?)".
        String sqlText = "execute procedure "+procName+" (";
        int inParamCount=0;
        for (Param param:metaData.getParams()) {
            if (param.isInParam()) {
                sqlText+=(inParamCount>0)?",?":"?";
                inParamCount++;
            }
        }
        sqlText+=")";

        CallableStatement sql = connection.prepareCall(sqlText);
        try {
            // Placeholder numbers count inputs only, so they differ from metadata indexes once an
            // output comes before an input. A null value is bound with setNull and the parameter's
            // data type.
            int inParamIndex = 0;
            for (int i = 0; i < metaData.getParams().size(); i++) {
                Param param = metaData.getParams().get(i);
                if (param.isInParam()) {
                    inParamIndex++;
                    if (params[i] != null) {
                        sql.setObject(inParamIndex, params[i]);
                    } else {
                        sql.setNull(inParamIndex, getParamDataType(i));
                    }
                }
            }
            if (sql.execute()) {
                ResultSet rs = sql.getResultSet();
                try {
                    if (rs.next()) {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                            // Each column name must match a parameter, because setParam throws
                            // SQLException when none matches. Only the first row is read.
                            setParam(SqlUtils.getColumnName(rsmd, i), rs.getObject(i));
                        }
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            sql.close();
        }
    }
}
