/*
 * Reads a stored procedure's parameter list through DatabaseMetaData.getProcedureColumns and
 * builds MetaData from it, with IN and INOUT parameters placed before all others. loadMetaData can
 * try the upper-cased procedure name first, and it falls back to the name as given when that
 * yields nothing.
 */
package zalratro.db.storedproc;

import zalratro.db.SqlUtils;
import zalratro.db.meta.MetaDataUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadataUtils {

    public static MetaData loadMetaData(Connection connection, String procSchema, String procName, boolean tryUpperCase) throws SQLException {
        // Starts empty, so that when tryUpperCase is off the lookup with the name as given below
        // always runs.
        List<Param> params = Collections.EMPTY_LIST;
        if (tryUpperCase) {
            params = tryLoadMetaData(connection, procSchema, procName.toUpperCase());
        }
        if (params == null || params.isEmpty()) {
            params = tryLoadMetaData(connection, procSchema, procName);
        }
        return new MetaData(params);
    }

    private static List<Param> tryLoadMetaData(Connection connection, String procSchema, String procName) throws SQLException {
        Map<String, Param> paramMap = new HashMap<String, Param>();
        List<Param> inparams = new ArrayList<Param>();
        List<Param> outparams = new ArrayList<Param>();
        List<Param> ret = new ArrayList<Param>();
        // The catalog and column patterns are null, so every column of every procedure matching
        // the name pattern in the schema is returned. The name check below keeps only the
        // requested procedure.
        try (ResultSet rs = connection.getMetaData().getProcedureColumns(null, procSchema, procName, null)) {
            while (rs.next()) {
                //  Отсекаем лишние столбцы, не принадлежащие искомой процедуре
                String name = SqlUtils.filterProcName(rs.getString("PROCEDURE_NAME"));
                if (!name.equalsIgnoreCase(procName)) {
                    continue;
                }
                String columnName = rs.getString("COLUMN_NAME");
                int inOutType = rs.getInt("COLUMN_TYPE");
                // A row is skipped when the Param last stored under that column name has the same
                // direction. A different direction creates a second Param with the same name.
                Param param = paramMap.get(columnName);
                if (param == null || param.type != inOutType) {
                    param = new Param(columnName, inOutType, MetaDataUtils.jdbcDataType(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME")));
                    paramMap.put(columnName, param);
                    // Any COLUMN_TYPE other than IN or INOUT goes to outparams, not only OUT.
                    if (isInParam(inOutType)) {
                        inparams.add(param);
                    } else {
                        outparams.add(param);
                    }
                }
            }
            // Inputs come first and the rest follow, each group in driver order. For example, rows
            // OUT a, IN b, INOUT c give b, c, a.
            ret.addAll(inparams);
            ret.addAll(outparams);
            return ret;
        }
    }

    /**
     * INOUT counts as both input and output in these two checks.
     */
    public static boolean isInParam(int paramType) {
        return paramType == Param.PARAM_IN || paramType == Param.PARAM_INOUT;
    }

    public static boolean isOutParam(int paramType) {
        return paramType == Param.PARAM_OUT || paramType == Param.PARAM_INOUT;
    }
}
