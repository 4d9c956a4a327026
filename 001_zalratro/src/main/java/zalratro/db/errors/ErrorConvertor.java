/*
 * Turns persistence validation exceptions into runtime exceptions whose message text comes from
 * database tables. Referenced-entity errors get a fixed message built from table captions looked
 * up in captable. Null, unique and generic errors look up a row in the exceptions table by a
 * derived code; if one is found, that text wraps the original exception, otherwise the original is
 * returned as is. All lookups go through the injected Query, at most two per conversion.
 */
package zalratro.db.errors;

import biz.zalratro.entityquery.NullableValidationException;
import biz.zalratro.entityquery.ReferencedValidationException;
import biz.zalratro.entityquery.UniqueValidationException;
import biz.zalratro.entityrepository.EntityMetadata;
import biz.zalratro.entityrepository.EntityMetadataRepository;
import biz.zalratro.fluentquery.Query;

import java.util.Map;
import java.util.Optional;

public class ErrorConvertor {

    private final EntityMetadataRepository entityMetadataRepository;
    private final Query query;

    public ErrorConvertor(
            EntityMetadataRepository entityMetadataRepository,
            Query query) {
        this.entityMetadataRepository = entityMetadataRepository;
        this.query = query;
    }

    /**
     * refTableName is the object that cannot be deleted and tableName is the one that uses it; the
     * message is enclosed in "III" markers on both sides.
     */
    public RuntimeException convert(ReferencedValidationException e) {
        String tableName = getEntityFullName(e.getEntityClass());
        String refTableName = getEntityFullName(e.getReferencedEntityClass());
        return new RuntimeException(
                "III" +
                        "Невозможно удалить объект \"" +
                        refTableName +
                        "\", так как он используется в объекте \"" +
                        tableName +
                        "\".III",
                e
        );
    }

    public RuntimeException convert(NullableValidationException e) {
        // The code is the column name plus "_null"; for example, column NAME looks up "NAME_null".
        Optional<String> textOpt = getExceptionTextByCode(e.getColumnName() + "_null");
        if(textOpt.isPresent()) {
            return new RuntimeException(textOpt.get(), e);
        } else {
            return e;
        }
    }

    public RuntimeException convert(UniqueValidationException e) {
        // The code is the table name plus "_unique".
        Optional<String> textOpt = getExceptionTextByCode(e.getTableName() + "_unique");
        if(textOpt.isPresent()) {
            return new RuntimeException(textOpt.get(), e);
        } else {
            return e;
        }
    }

    public RuntimeException convert(RuntimeException e) {
        String code = e.getMessage();
        // Only non-null messages of up to 31 characters are treated as codes; longer ones are
        // returned without a query.
        if (code == null || code.length() > 31) {
            return e;
        }
        Optional<String> textOpt = getExceptionTextByCode(code);
        if(textOpt.isPresent()) {
            return new RuntimeException(textOpt.get(), e);
        } else {
            return e;
        }
    }

    public Optional<String> getExceptionTextByCode(String code) {
        // UPPER on both sides makes the name match ignore case, so "name_null" finds "NAME_NULL".
        Optional<Map<String,Object>> errorDataOpt = query.select(
                "SELECT",
                "    exceptions_id,",
                "    exceptions_name,",
                "    exceptions_text",
                "FROM",
                "    exceptions",
                "WHERE",
                "    UPPER(exceptions_name) = UPPER(:exceptions_name)"
        )
                .param("exceptions_name", code)
                .getResultMap();
        if(!errorDataOpt.isPresent()) {
            return Optional.empty();
        }
        Map<String,Object> errorData = errorDataOpt.get();
        // The result has three lines: "Exception <id>", the stored name, and the stored text. A
        // null column shows as "null" through string concatenation.
        String errorText =
                "Exception " + errorData.get("exceptions_id")
                    + "\n" + errorData.get("exceptions_name")
                    + "\n" + errorData.get("exceptions_text")
                ;
        return Optional.of(errorText);
    }

    /**
     * Поиск значения имени таблицы
     *
     * @param entityClass тип обрабатываемого объекта
     * @return полное имя таблицы (поиск по captable_code), иначе имя сущности
     */
    public String getEntityFullName(Class<?> entityClass){
        EntityMetadata metadata = entityMetadataRepository.getEntityMetadata(entityClass);
        Optional<String> r=query.select("SELECT",
                        "    captable_name",
                        "FROM",
                        "    captable",
                        "WHERE",
                        "    UPPER(captable_code)=UPPER(:code)")
                .param("code", metadata.name)
                .getResult(String.class);
        // Falls back to the entity's metadata name when captable has no matching row.
        return r.orElse(metadata.name);
    }
}
