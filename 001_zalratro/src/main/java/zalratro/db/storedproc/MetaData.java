/*
 * Describes a stored procedure's parameters, kept in the order given to the constructor and held
 * in lists and maps that cannot be modified. Name lookups ignore case, either through the
 * lower-cased map or through linear scans over the list. The count of input parameters is computed
 * once, at construction.
 */
package zalratro.db.storedproc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MetaData {

    private final List<Param> items;
    private final int inputParamCount;
    private final Map<String,Param> mapping;

    public MetaData(Collection<Param> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // When two names are equal once lower-cased, the first parameter wins, so findParam
        // returns the earliest one. A parameter with a null name would throw NullPointerException
        // here.
        this.mapping = Collections.unmodifiableMap(items.stream().collect(Collectors.toMap(item -> item.name.toLowerCase(Locale.ROOT), Function.identity(), (first, second) -> first)));
        // Counts IN and INOUT parameters together.
        this.inputParamCount=(int) items.stream().filter(item -> item.isInParam()).count();
    }

    public Optional<Param> findParam(String name) {
        // keys are stored in lower case
        return Optional.ofNullable(mapping.get(name == null ? null : name.toLowerCase(Locale.ROOT)));
    }

    public List<Param> getParams() {
        return items;
    }

    public int getInputParamCount() {
        return inputParamCount;
    }

    public List<String> getParamNames() {
        return items.stream().map(item -> item.name).collect(Collectors.toList());
    }

    public int getParamCount() {
        return items.size();
    }

    public String getParamName(int index) {
        return items.get(index).name;
    }

    public int getParamType(int index) {
        return items.get(index).type;
    }

    public int getParamDataType(int index) {
        return items.get(index).dataType;
    }

    /**
     * Returns the first matching position, or -1 when none matches. equalsIgnoreCase never matches
     * null, so a null name also gives -1.
     */
    public int getParamIndex(String name) {
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan, but the direction must match as well. For example, a name present only as OUT (4)
     * gives -1 when asked for with PARAM_IN (1).
     */
    public int getParamIndex(String name, int ptype) {
        for (int i=0; i<items.size(); i++) {
            Param item = items.get(i);
            if (item.name.equalsIgnoreCase(name) && item.type==ptype) {
                return i;
            }
        }
        return -1;
    }

}
