/*
 * Declares a callable procedure that takes named parameters and returns named results.
 */
package biz.zalratro.dbproc;

import java.util.List;

public interface DatabaseProcedure {
    List<NamedParam> execute(NamedParam... params);
}
