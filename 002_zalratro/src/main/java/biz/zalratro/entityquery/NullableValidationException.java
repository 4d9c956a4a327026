/*
 * Validation failure for a null in a non-nullable column; the factories keep the fixed message and
 * attach the column, and optionally the entity class and table, through the chained setters.
 */
package biz.zalratro.entityquery;

public class NullableValidationException extends EntityValidationException {

    public NullableValidationException() {
        super("Column is not nullable");
    }

    public static EntityValidationException of(String columnName) {
        return new NullableValidationException()
                .setColumnName(columnName);
    }

    public static EntityValidationException of(Class<?> entityClass, String tableName, String columnName) {
        return new NullableValidationException()
                .setEntityClass(entityClass)
                .setTableName(tableName)
                .setColumnName(columnName);
    }
}
