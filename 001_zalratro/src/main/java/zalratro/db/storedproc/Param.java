/*
 * Holds the immutable name, direction code and data type of one procedure parameter. The direction
 * codes equal JDBC's procedureColumnIn, procedureColumnInOut and procedureColumnOut values.
 */
package zalratro.db.storedproc;

public class Param {

    public static final int PARAM_IN = 1;
    public static final int PARAM_OUT = 4;
    public static final int PARAM_INOUT = 2;

    public final String name;
    public final int type;
    public final int dataType;

    public Param(String name, int type, int dataType) {
        this.name = name;
        this.type = type;
        this.dataType = dataType;
    }

    public boolean isInParam() {
        return MetadataUtils.isInParam(type);
    }

    @Override
    public String toString() {
        return name;
    }
}
