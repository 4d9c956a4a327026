/*
 * Entry points that turn one or more SQL fragments into select or update queries.
 */
package biz.zalratro.fluentquery;

public interface Query {
    SelectQuery select(String... sql);

    SelectQuery selectNative(String... sql);

    UpdateQuery update(String... sql);

    UpdateQuery updateNative(String... sql);
}
