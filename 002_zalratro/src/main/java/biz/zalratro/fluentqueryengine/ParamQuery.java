/*
 * Pairs a translated SQL string with its map from parameter name to placeholder positions.
 */
package biz.zalratro.fluentqueryengine;

import java.util.List;
import java.util.Map;

public class ParamQuery {

    private final String sql;
    private final Map<String, List<Integer>> paramMap;

    public ParamQuery(String sql, Map<String, List<Integer>> paramMap) {
        this.sql = sql;
        this.paramMap = paramMap;
    }
}
