/*
 * Rewrites SQL so that each :name placeholder becomes a JDBC ? and records the 1-based positions
 * each name took. Call translate first; until then both getters return null.
 */
package biz.zalratro.fluentqueryengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamedParamQueryTranslator {

    private Map<String, List<Integer>> paramMap;
    private String translation;

    /**
     * Copies the text between matches and emits one ? per match, numbering from 1, e.g. 'a = :x OR
     * b = :y OR c = :x' gives 'a = ? OR b = ? OR c = ?' with x→[1,3] and y→[2].
     */
    public void translate(String sql) {
        Pattern pattern = Pattern.compile(":[\\p{Alpha}_][\\p{Alnum}_]*");
        Matcher matcher = pattern.matcher(sql);

        // Names compare case-insensitively, so :Id and :id share one list of positions.
        TreeMap<String, List<Integer>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        StringBuilder sb = new StringBuilder();
        int index = 1;

        int cursor = 0;
        while (matcher.find(cursor)) {
            String name = sql.substring(matcher.start() + 1, matcher.end());
            map.computeIfAbsent(name, k -> new ArrayList<>()).add(index++);

            sb.append(sql, cursor, matcher.start()).append("?");
            cursor = matcher.end();
        }
        sb.append(sql.substring(cursor));

        this.translation = sb.toString();
        this.paramMap = map;
    }

    public String getTranslation() {
        return translation;
    }

    public Map<String, List<Integer>> getParamMap() {
        return paramMap;
    }
}
