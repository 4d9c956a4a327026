/*
 * Holds a name and a value in final fields; DatabaseProcedure uses it for both its arguments and
 * its results, and of(name, value) simply wraps the constructor.
 */
package biz.zalratro.dbproc;

import java.util.Map;

public final class NamedParam {
    private final String name;
    private final Object value;

    public NamedParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }
    public static NamedParam of(String name,Object value){
        return new NamedParam(name,value);
    }

    public static NamedParam[] of(Map<String,Object> params){
        return null;
    }
}
