/*
 * Validation failure for a unique constraint violation, built with the fixed message and tagged
 * with the entity class and table name.
 */
package biz.zalratro.entityquery;

public class UniqueValidationException extends EntityValidationException {

    public UniqueValidationException() {
        super("Unique constraint violation");
    }

    public static EntityValidationException of(Class<?> entityClass, String tableName) {
        return new UniqueValidationException()
                .setEntityClass(entityClass)
                .setTableName(tableName);
    }
}
