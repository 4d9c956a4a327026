/*
 * An update query: bind named parameters with param, then execute it with run.
 */
package biz.zalratro.fluentquery;

public interface UpdateQuery {

    UpdateQuery param(String name, Object parameter);

    long run();
}
