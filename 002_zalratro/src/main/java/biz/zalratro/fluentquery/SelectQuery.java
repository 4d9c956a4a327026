/*
 * A select query: bind named parameters with param, then fetch one optional row or stream rows, as
 * a type or a column map.
 */
package biz.zalratro.fluentquery;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface SelectQuery {

    SelectQuery param(String name, Object parameter);

    <T> Optional<T> getResult(Class<T> resultType);

    Optional<Map<String, Object>> getResultMap();

    <T> Stream<T> stream(Class<T> resultType);

    Stream<Map<String, Object>> streamMap();
}
