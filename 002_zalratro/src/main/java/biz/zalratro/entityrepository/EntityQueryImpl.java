/*
 * Maps entity objects to database rows over one JDBC connection, using metadata looked up per
 * entity class to build the insert, update, delete and fetch SQL and to get and set attribute
 * values. Write methods bind attribute values in metadata order and, when savepoints are enabled,
 * roll back to a savepoint on failure and always release it afterwards. After a failed write,
 * follow-up queries check natural keys or back references and throw a specific validation
 * exception on a match; otherwise the SQLException is wrapped in a RuntimeException. Missing
 * integer ids are generated before insert, from a sequence on PostgreSQL or at random otherwise.
 */
package biz.zalratro.entityrepository;

import biz.zalratro.dbmstype.postgresql.PostgreSQLDriverUtils;
import biz.zalratro.entityquery.EntityQuery;
import biz.zalratro.entityquery.NullableValidationException;
import biz.zalratro.entityquery.ReferencedValidationException;
import biz.zalratro.entityquery.UniqueValidationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

public class EntityQueryImpl implements EntityQuery {
    private final EntityMetadataRepository entityMetadataRepository;
    private final Connection connection;
    /**
     * When true, each write sets a savepoint first, so a failed statement is rolled back to that
     * point before the follow-up check queries run on the same connection.
     */
    private final boolean useSavePoint;

    public EntityQueryImpl(
            EntityMetadataRepository entityMetadataRepository,
            Connection connection
    ) {
        // Defaults to no savepoints, so a failed write leaves rollback to the caller's transaction
        // handling.
        this(entityMetadataRepository, connection, false);
    }

    public EntityQueryImpl(
            EntityMetadataRepository entityMetadataRepository,
            Connection connection,
            boolean useSavePoint
    ) {
        this.entityMetadataRepository = entityMetadataRepository;
        this.connection = connection;
        this.useSavePoint = useSavePoint;
    }

    @Override
    public void insert(Object entity) {
        /*
         * 1. validate whether all non-nullable columns are filled: if entity.column is null
         *    and column is not nullable then raise NullableValidationException
         * 2. set values to columns
         * 3. execute statement
         */
        EntityMetadata metadata = entityMetadataRepository.getEntityMetadata(entity.getClass());
        // The generated statement must list the attribute columns in the same order as
        // metadata.attrs, with the id as the last parameter, because the binding below relies on
        // that order.
        String sql = EntityMetadataUtils.createInsertSQL(metadata, "");

        try {
            boolean generatedID;
            // Set outside the try-with-resources so the catch and finally blocks below can reach
            // it; a failure here goes straight to the outer catch.
            Savepoint savePoint = useSavePoint ? connection.setSavepoint() : null;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // JDBC parameters are 1-based; with three attributes they take indexes 1 to 3 and
                // the id takes index 4.
                int idx = 1;
                for (EntityAttrMetadata item : metadata.attrs) {
                    Object value = item.getter.getValue(entity);
                    // The null check runs before any SQL is executed, so the unchecked exception
                    // passes the SQLException catch untouched and only the finally block releases
                    // the savepoint.
                    if (!item.nullable && value == null) {
                        throw NullableValidationException.of(
                                entity.getClass(),
                                metadata.name,
                                item.columnName
                        );
                    }
                    statement.setObject(idx++, value, item.jdbcType.getVendorTypeNumber());
                }

                // generate id when it is missing
                Object id = metadata.id.getter.getValue(entity);
                generatedID = id == null;
                if (generatedID) {
                    // Generated before executeUpdate so the value can be bound as the last
                    // parameter.
                    id = generate(metadata);
                }
                statement.setObject(idx, id);

                statement.executeUpdate();

                // The entity gets the generated id only after the row was written; on failure it
                // keeps its null id.
                if (generatedID) {
                    metadata.id.setter.setAttr(entity, id);
                }
            } catch (SQLException sqlEx) {
                if (savePoint != null) {
                    connection.rollback(savePoint);
                }
                // Queries each natural key with the entity's values; with no stored row to compare
                // against, any existing match counts as a conflict.
                throwOnUniqueConstraint(metadata, entity);
                // Reached only when no natural key matched, so the original driver error is kept
                // as the cause.
                throw new RuntimeException(sqlEx);
            } finally {
                if (savePoint != null) {
                    connection.releaseSavepoint(savePoint);
                }
            }
        } catch (SQLException sqlEx) {
            // throw exception from releaseSavepoint
            throw new RuntimeException(sqlEx);
        }
    }

    @Override
    public void update(Object entity) {
        EntityMetadata metadata = entityMetadataRepository.getEntityMetadata(entity.getClass());
        String sql = EntityMetadataUtils.createUpdateSQL(metadata, "");
        try {
            Savepoint savePoint = useSavePoint ? connection.setSavepoint() : null;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                int idx = 1;
                for (EntityAttrMetadata item : metadata.attrs) {
                    Object value = item.getter.getValue(entity);

                    if (!item.nullable && value == null) {
                        throw NullableValidationException.of(
                                entity.getClass(),
                                metadata.name,
                                item.columnName
                        );
                    }
                    statement.setObject(idx++, value, item.jdbcType.getVendorTypeNumber());
                }
                // The id is bound after all attributes and identifies the row to change.
                statement.setObject(idx, metadata.id.getter.getValue(entity));
                statement.executeUpdate();
            } catch (SQLException sqlEx) {
                if (savePoint != null) {
                    connection.rollback(savePoint);
                }
                // Reloads the current row so keys the update leaves unchanged are skipped;
                // otherwise the row would match its own values. Example: id 5 keeps code "A", and
                // the check for "A" would find row 5 itself.
                Object stored = metadata.naturalKeys.isEmpty() ? null : findById(entity.getClass(), metadata.id.getter.getValue(entity)).orElse(null);
                throwOnUniqueConstraint(metadata, entity, stored);
                throw new RuntimeException(sqlEx);
            } finally {
                if (savePoint != null) {
                    connection.releaseSavepoint(savePoint);
                }
            }
        } catch (SQLException sqlEx) {
            // throw exception from releaseSavepoint
            throw new RuntimeException(sqlEx);
        }
    }

    @Override
    public void insertOrUpdate(Object entity) {
        EntityMetadata metadata = entityMetadataRepository.getEntityMetadata(entity.getClass());
        // A null id is read as a new entity; any non-null id goes to update, even if no row with
        // that id exists.
        if (metadata.id.getter.getValue(entity) == null) {
            insert(entity);
        } else {
            update(entity);
        }
    }

    @Override
    public void delete(Object entity) {
        EntityMetadata metadata = entityMetadataRepository.getEntityMetadata(entity.getClass());
        String sql = EntityMetadataUtils.createDeleteSQL(metadata, "");

        try {
            Savepoint savePoint = useSavePoint ? connection.setSavepoint() : null;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // The id read from the entity is the only parameter of the delete statement.
                statement.setObject(1, metadata.id.getter.getValue(entity));
                statement.executeUpdate();
            } catch (SQLException sqlEx) {
                if (savePoint != null) {
                    connection.rollback(savePoint);
                }
                // Looks for rows in other tables that still point at this id, to turn the failure
                // into a ReferencedValidationException.
                throwOnBackReference(metadata, metadata.id.getter.getValue(entity));
                throw new RuntimeException(sqlEx);
            } finally {
                if (savePoint != null) {
                    connection.releaseSavepoint(savePoint);
                }
            }
        } catch (SQLException sqlEx) {
            // throw exception from releaseSavepoint
            throw new RuntimeException(sqlEx);
        }
    }

    @Override
    public void delete(Class<?> entityClass, Object id) {
        EntityMetadata metadata = entityMetadataRepository.getEntityMetadata(entityClass);
        String sql = EntityMetadataUtils.createDeleteSQL(metadata, "");
        try {
            Savepoint savePoint = useSavePoint ? connection.setSavepoint() : null;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setObject(1, id);
                statement.executeUpdate();
            } catch (SQLException sqlEx) {
                if (savePoint != null) {
                    connection.rollback(savePoint);
                }
                throwOnBackReference(metadata, id);
                throw new RuntimeException(sqlEx);
            } finally {
                if (savePoint != null) {
                    connection.releaseSavepoint(savePoint);
                }
            }
        } catch (SQLException sqlEx) {
            // throw exception from releaseSavepoint
            throw new RuntimeException(sqlEx);
        }
    }

    @Override
    public <T> Optional<T> findById(Class<T> entityClass, Object id) {
        EntityMetadata metadata = entityMetadataRepository.getEntityMetadata(entityClass);
        String sql = EntityMetadataUtils.createFetchSQL(metadata, "");
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The fetch statement takes the id as its single parameter.
            statement.setObject(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                // The factory creates an empty instance of the entity class; the cast to T is
                // unchecked.
                T result = (T) metadata.factory.get();
                int index = 1;
                // Result columns are read by position, so the fetch SQL must select attributes in
                // metadata.attrs order.
                for (EntityAttrMetadata item : metadata.attrs) {
                    item.setter.setAttr(result, resultSet.getObject(index++));
                }
                // The id comes from the argument, not from the result set, so the select list need
                // not include it.
                metadata.id.setter.setAttr(result, id);
                return Optional.of(result);
            }
        } catch (SQLException sqlEx) {
            throw new RuntimeException(sqlEx);
        }
    }

    @Override
    public void validate(Class<?> entityClass) {

    }

    /**
     * Only the first referencing column that holds the id raises an exception; if none does, the
     * method returns and the caller throws the wrapped SQL error.
     */
    private void throwOnBackReference(EntityMetadata metadata, Object id) {
        for (EntityAttrMetadata backReference : entityMetadataRepository.getBackReferences(metadata.entityClass)) {
            EntityMetadata ref = entityMetadataRepository.getEntityMetadata(backReference.entityClass);
            // Builds an existence query on the referencing entity's table for the referencing
            // column, with the id as its one parameter.
            String sql = EntityMetadataUtils.createCheckValueExistsSQL(
                    ref,
                    backReference,
                    ""
            );
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setObject(1, id);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (!resultSet.next()) {
                        throw new RuntimeException("Unexpected empty result");
                    }
                    int existsNumber = resultSet.getInt(1);
                    // Any value other than 1 is treated as no reference, and the loop moves on to
                    // the next back reference.
                    if (existsNumber == 1) {
                        throw ReferencedValidationException.of(
                                metadata.entityClass,
                                backReference.entityClass,
                                ref.name,
                                backReference.columnName
                        );
                    }
                }
            } catch (SQLException sqlEx) {
                throw new RuntimeException(sqlEx);
            }
        }
    }

    private void throwOnUniqueConstraint(EntityMetadata metadata, Object entity) {
        throwOnUniqueConstraint(metadata, entity, null);
    }

    /**
     * Compares with Objects.equals, so two nulls count as equal; a key with no attributes always
     * counts as the same.
     */
    private boolean sameNaturalKey(EntityNaturalKey naturalKey, Object entity, Object stored) {
        for (EntityAttrMetadata item : naturalKey.attrs) {
            if (!Objects.equals(item.getter.getValue(entity), item.getter.getValue(stored))) {
                return false;
            }
        }
        return true;
    }

    private void throwOnUniqueConstraint(EntityMetadata metadata, Object entity, Object stored) {
        for (EntityNaturalKey naturalKey : metadata.naturalKeys) {
            // During update, a key whose values equal the stored row's values cannot be the cause
            // of the failure and is not queried.
            if (stored != null && sameNaturalKey(naturalKey, entity, stored)) {
                continue;
            }
            String sql = EntityMetadataUtils.createCheckValuesExistsSQL(metadata, naturalKey.attrs, "");
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                int index = 1;
                for (EntityAttrMetadata item : naturalKey.attrs) {
                    // Values are bound with their declared JDBC type so null values still carry a
                    // SQL type.
                    statement.setObject(index++, item.getter.getValue(entity), item.jdbcType.getVendorTypeNumber());
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (!resultSet.next()) {
                        throw new RuntimeException("Unexpected empty result");
                    }
                    int existsNumber = resultSet.getInt(1);
                    // A result of 1 means another row already holds these key values; the first
                    // such key ends the loop.
                    if (existsNumber == 1) {
                        throw UniqueValidationException.of(metadata.entityClass, metadata.name);
                    }
                }
            } catch (SQLException sqlEx) {
                throw new RuntimeException(sqlEx);
            }
        }
    }

    private Object generate(EntityMetadata entityMetadata) {
        // Only Integer ids are generated; an id of any other attribute class ends in the
        // RuntimeException at the end of this method.
        if (entityMetadata.id.attrClass == Integer.class) {
            if (PostgreSQLDriverUtils.isPostgreSQL(connection)) {
                // The sequence name is the entity name plus the suffix _id_gen, so such a sequence
                // must exist for every entity with a generated integer id.
                String sql = "SELECT nextval('" + entityMetadata.name + "_id_gen')";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (!resultSet.next()) {
                            throw new RuntimeException("Unexpected empty result");
                        }
                        return resultSet.getInt(1);
                    }
                } catch (SQLException sqlEx) {
                    throw new RuntimeException(sqlEx);
                }
            } else {
                // Returns a value from 1000000 up to Integer.MAX_VALUE minus one, because the
                // upper bound of nextInt is exclusive.
                return ThreadLocalRandom.current().nextInt(1000000, Integer.MAX_VALUE);
            }
        }
        throw new RuntimeException("Требуется реализация");
    }


}
