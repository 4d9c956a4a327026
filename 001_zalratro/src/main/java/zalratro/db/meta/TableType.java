/*
 * Maps JDBC table-type names to single-bit flags, so a set of table types can be held in one int
 * and expanded back into names.
 */
package zalratro.db.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum TableType {

    TABLE("TABLE", 0x01),
    VIEW("VIEW", 0x02),
    SYSTEM_TABLE("SYSTEM TABLE", 0x04),
    GLOBAL_TEMPORARY("GLOBAL TEMPORARY", 0x10),
    LOCAL_TEMPORARY("LOCAL TEMPORARY", 0x20),
    ALIAS("ALIAS", 0),
    SYNONYM("SYNONYM", 0x08);
    public final String jdbcTypeName;
    public final int mask;

    private TableType(String jdbcTypeName, int mask) {
        this.jdbcTypeName = jdbcTypeName;
        this.mask = mask;
    }
    /**
     * Keyed by the upper-cased name, so getMask matches a type name regardless of case.
     */
    private static final Map<String, TableType> jdbcMap = new HashMap<>();
    static {
        for (TableType tt:values()) {
            jdbcMap.put(tt.jdbcTypeName.toUpperCase(), tt);
        }
    }

    public static String[] getTableTypes(int mask) {
        List<String> result = new ArrayList<>();
        for (TableType tt:TableType.values()) {
            // A type is included only when its whole mask is set, and ALIAS, with mask 0, is never
            // returned. Names follow declaration order, so 0x0C (0x04 | 0x08) yields SYSTEM TABLE
            // and then SYNONYM.
            if (tt.mask>0 && (mask & tt.mask)==tt.mask) {
                result.add(tt.jdbcTypeName);
            }
        }
        return result.toArray(new String[result.size()]);
    }
    public static int getMask(String jdbcTableType) {
        // An unknown name gives 0. A null name throws NullPointerException from toUpperCase.
        TableType tt = jdbcMap.get(jdbcTableType.toUpperCase());
        return (tt!=null)?tt.mask:0;
    }
}
