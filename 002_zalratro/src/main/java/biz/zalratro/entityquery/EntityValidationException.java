/*
 * Runtime exception for entity validation failures that carries optional context: entity class,
 * table name and column name. Each setter returns this, so the subclass factories can chain them,
 * and getMessage appends whatever context is set to the base message. The factory that takes a
 * Query looks up readable text for a named exception in an exceptions table. It picks the SQL
 * dialect by driver name and falls back to the given name.
 */
package biz.zalratro.entityquery;

import biz.zalratro.fluentquery.Query;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EntityValidationException extends RuntimeException {

    private Class<?> entityClass;

    private String tableName;

    private String columnName;

    public EntityValidationException(String message) {
        super(message);
    }

    public EntityValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public EntityValidationException setEntityClass(Class<?> entityClass) {
        this.entityClass = entityClass;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public EntityValidationException setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public String getColumnName() {
        return columnName;
    }

    public EntityValidationException setColumnName(String columnName) {
        this.columnName = columnName;
        return this;
    }

    /**
     * Joins the base message with labelled context and drops null or empty parts; e.g. message
     * "Column is not nullable" with only columnName "code" set gives "Column is not nullable,
     * column code".
     */
    @Override
    public String getMessage() {
        return Stream
                .of(super.getMessage(),
                        entityClass != null ? "entity " + entityClass.getName() : null,
                        tableName != null ? "table " + tableName : null,
                        columnName != null ? "column " + columnName : null)
                .filter(item -> item != null && !item.isEmpty())
                .collect(Collectors.joining(", "));
    }

    public static EntityValidationException of(String message) {
        return new EntityValidationException(message);
    }

    /**
     * driverName is matched by case-sensitive substring, so a driver matching neither branch keeps
     * exceptionsName as the message; only the first 31 characters of the name take part in the
     * case-insensitive comparison.
     */
    public static EntityValidationException of(Query query, String driverName, String exceptionsName) {
        String message = exceptionsName;
        if (driverName.contains("postgresql")) {
            // Builds "Exception <id>" followed by the name and text on CRLF-separated lines,
            // falling back to the raw name when getResult yields no value.
            message = query.select("SELECT" +
                    "        ('Exception ' || LTRIM(to_char(exceptions_id,'99999999999')) || chr(13) || chr(10) || exceptions_name || chr(13) || chr(10) || exceptions_text) exception\n" +
                    "FROM   exceptions\n" +
                    "WHERE  UPPER(exceptions_name)=UPPER(substring(:exceptions_name,1,31));"
            )
                    .param(":exceptions_name", exceptionsName)
                    .getResult(String.class)
                    .orElse(exceptionsName);
        }
        // Same lookup in SQL Server syntax, with + concatenation and STR for the id.
        if (driverName.contains("mssql")) {
            message = query.select("SELECT" +
                    "        ('Exception '+LTRIM(STR(exceptions_id,10))+char(13)+char(10)+exceptions_name+char(13)+char(10)+exceptions_text) exception\n" +
                    "FROM   exceptions\n" +
                    "WHERE  UPPER(exceptions_name)=UPPER(substring(:exceptions_name,1,31));"
            )
                    .param(":exceptions_name", exceptionsName)
                    .getResult(String.class)
                    .orElse(exceptionsName);
        }
        return new EntityValidationException(message);
    }
}
