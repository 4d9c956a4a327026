/*
 * Validation failure with the fixed message "There is a reference to a table", which also stores a
 * referenced entity class alongside the inherited entity, table and column context.
 */
package biz.zalratro.entityquery;

public class ReferencedValidationException extends EntityValidationException {

    private Class<?> referencedEntityClass;

    public ReferencedValidationException() {
        super("There is a reference to a table");
    }

    public Class<?> getReferencedEntityClass() {
        return referencedEntityClass;
    }

    /**
     * Returns the base type so the four-argument factory can keep chaining the inherited setters;
     * getMessage does not include the referenced class.
     */
    public EntityValidationException setReferencedEntityClass(Class<?> referencedEntityClass) {
        this.referencedEntityClass = referencedEntityClass;
        return this;
    }

    public static EntityValidationException of(Class<?> referencedEntityClass, Class<?> entityClass, String tableName, String columnName) {
        return new ReferencedValidationException()
                .setReferencedEntityClass(referencedEntityClass)
                .setEntityClass(entityClass)
                .setTableName(tableName)
                .setColumnName(columnName);
    }

    public static EntityValidationException of(Class<?> referencedEntityClass) {
        return new ReferencedValidationException()
                .setReferencedEntityClass(referencedEntityClass);
    }
}
