/*
 * Settings for one report dimension: active and hidden flags, a filter text, its record and buffer
 * column indexes, and the extra rows to insert around its groups.
 */
package zalratro.olapserver;

import java.util.ArrayList;
import java.util.List;

public class DimensionProperty {

    public boolean active = true;
    public boolean hidden = false;
    public String filter = "";
    /**
     * Stays -1 until an index is assigned; DimensionLevel uses these values as column positions.
     */
    public int fieldIndex = -1;
    public int bufFieldIndex = -1;
    public final List<AddInRow> addRows = new ArrayList<>();

    public DimensionProperty() {
    }

    public DimensionProperty(boolean active, boolean hidden, String filter) {
        this.active = active;
        this.hidden = hidden;
        this.filter = filter;
    }

    @Override
    public String toString() {
        return "{active:" + String.valueOf(active) + ";hidden:"
                + String.valueOf(hidden) + ";filter:" + filter + "}";

    }

}
