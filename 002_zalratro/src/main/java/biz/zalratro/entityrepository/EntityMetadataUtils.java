/*
 * Builds SQL text for an entity's table from its metadata and wraps every identifier in the
 * caller's quote string. Statements use positional ? markers, so values must be bound in the order
 * the columns appear: attrs in list order, with the id last for insert and update.
 */
package biz.zalratro.entityrepository;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class EntityMetadataUtils {

    /**
     * Columns are attrs followed by id, and rangeClosed(0, n) yields n+1 markers to match; e.g.
     * with quote " and two attrs a, b it gives INSERT INTO "t" ("a","b","id") VALUES (?,?,?).
     */
    public static String createInsertSQL(EntityMetadata metadata,String identQuote) {
        return Stream.of(
                "INSERT INTO ", identQuote, metadata.name, identQuote,
                " (", Stream.concat(metadata.attrs.stream(), Stream.of(metadata.id)).map(item -> identQuote + item.columnName + identQuote).collect(Collectors.joining(",")), ") ",
                "VALUES (", IntStream.rangeClosed(0, metadata.attrs.size()).mapToObj(item -> "?").collect(Collectors.joining(",")), ")"
        ).collect(Collectors.joining());
    }

    /**
     * Parameters are each attr in list order, then the id for the WHERE clause.
     */
    public static String createUpdateSQL(EntityMetadata metadata, String identQuote) {
        return Stream.of(
                "UPDATE ", identQuote, metadata.name, identQuote, " ",
                "SET ", metadata.attrs.stream().map(item -> identQuote + item.columnName + identQuote + "=?").collect(Collectors.joining(",")), " ",
                "WHERE ", identQuote, metadata.id.columnName, identQuote, "=?"
        ).collect(Collectors.joining());
    }

    /**
     * Selects only the attrs, not the id column; the single parameter is the id.
     */
    public static String createFetchSQL(EntityMetadata metadata,String identQuote) {
        return Stream.of(
                "SELECT ", metadata.attrs.stream().map(item -> identQuote + item.columnName + identQuote).collect(Collectors.joining(",")), " ",
                "FROM ", identQuote, metadata.name, identQuote, " ",
                "WHERE ", identQuote, metadata.id.columnName, identQuote, "=?",
                ""
        ).collect(Collectors.joining());
    }

    public static String createDeleteSQL(EntityMetadata metadata,String identQuote) {
        return Stream.of(
                "DELETE FROM ", identQuote, metadata.name, identQuote, " ",
                "WHERE ", identQuote, metadata.id.columnName, identQuote, "=?",
                ""
        ).collect(Collectors.joining());
    }

    /**
     * Returns one row holding 1 or 0, so the caller reads a flag instead of counting rows; the
     * single parameter is the value looked for.
     */
    public static String createCheckValueExistsSQL(EntityMetadata metadata, EntityAttrMetadata attrMetadata,String identQuote) {
        return Stream.of(
                "SELECT CASE WHEN EXISTS(SELECT 1 FROM ", identQuote, metadata.name, identQuote, " WHERE ", identQuote, attrMetadata.columnName, identQuote, "=?) THEN 1 ELSE 0 END"
        ).collect(Collectors.joining());
    }

    /**
     * Requires every listed column to match, joined with AND, as for a natural key, and binds
     * values in list order.
     */
    public static String createCheckValuesExistsSQL(EntityMetadata metadata, List<EntityAttrMetadata> attrMetadata,String identQuote) {
        List<String> parts = new ArrayList<>();
        String where = attrMetadata.stream().map(item -> identQuote + item.columnName + identQuote + "=?").collect(Collectors.joining(" AND "));
        parts.add("SELECT CASE WHEN EXISTS(SELECT 1 FROM ");
        parts.add(identQuote);
        parts.add(metadata.name);
        parts.add(identQuote);
        parts.add(" WHERE ");
        parts.add(where);
        parts.add(") THEN 1 ELSE 0 END");
        return parts.stream().collect(Collectors.joining());
    }
}
