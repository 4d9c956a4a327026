/*
 * Holds a group-by rule parsed from text: the source field, an optional new name and the grouping
 * type.
 */
package zalratro.olapserver;

public class GroupByProperty {

    public static enum GroupByType {

        gbMonth, gbQuater, gbYear

    }
    public String fieldName;
    public String newName;
    public GroupByType type;
    public int fieldNameIndex = -1;
    public int newNameIndex = -1;
    public String fullName;

    GroupByProperty(String s) {
        parse(s);
        fullName = type.name() + "," + newName + "=" + fieldName;
    }

    // Format: "<type>[,<newName>]=<fieldName>"
    private void parse(String s) {
        // For example, gbYear,yr=d gives fieldName d, newName yr and type gbYear. Without a new
        // name, newName stays null and fullName reads gbYear,null=d. A spec without = fails at
        // parts[1], and an unknown type makes valueOf throw.
        String[] parts = s.split("=");
        fieldName = parts[1];
        parts = parts[0].split(",");
        if (parts.length > 1) {
            newName = parts[1];
        }
        type = GroupByType.valueOf(parts[0]);

    }
}
