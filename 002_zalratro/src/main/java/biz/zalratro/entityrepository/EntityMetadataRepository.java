/*
 * Builds and caches table mappings per class by reflecting over JPA annotations on public fields.
 * registerEntities creates metadata once per class and files every attribute with a ManyToOne
 * target under that target class, so getBackReferences can list the attributes pointing at an
 * entity. getEntityMetadata returns only registered classes and throws for any other class. Java
 * field types map to JDBC types through a fixed table, plus java.util.Date and its subclasses.
 */
package biz.zalratro.entityrepository;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

public class EntityMetadataRepository {

    /**
     * Lookup is by exact class and only boxed wrapper types are keys, so a primitive int field is
     * not found here and fails getJDBCType.
     */
    private static final Map<Class<?>, JDBCType> types = new HashMap<>();

    static {
        types.put(String.class, JDBCType.VARCHAR);
        types.put(BigDecimal.class, JDBCType.NUMERIC);
        types.put(Boolean.class, JDBCType.BOOLEAN);
        types.put(Byte.class, JDBCType.TINYINT);
        types.put(Short.class, JDBCType.SMALLINT);
        types.put(Integer.class, JDBCType.INTEGER);
        types.put(Long.class, JDBCType.BIGINT);
        types.put(Float.class, JDBCType.REAL);
        types.put(Double.class, JDBCType.DOUBLE);
        types.put(byte[].class, JDBCType.VARBINARY);
    }

    private final Map<Class<?>, EntityMetadata> entities = new HashMap<>();

    /**
     * Maps a target class to every attribute, across all registered entities, whose ManyToOne
     * points at it.
     */
    private final Map<Class<?>, List<EntityAttrMetadata>> backReferences = new HashMap<>();

    public EntityMetadataRepository() {
    }

    public EntityMetadataRepository(Collection<Class<?>> entityClasses) {
        registerEntities(entityClasses);
    }

    public EntityMetadataRepository(Class<?>... entityClasses) {
        this(Arrays.asList(entityClasses));
    }

    public void registerEntities(Collection<Class<?>> entityClasses) {
        entityClasses
                .forEach(entityClass -> {
                    // Skipping known classes stops back-references from being added twice when a
                    // class is registered again.
                    if (entities.containsKey(entityClass)) {
                        return;
                    }
                    // Metadata is built before anything is stored, so a failing class leaves no
                    // entry, while classes earlier in the collection stay registered.
                    EntityMetadata metadata = createEntityMetadata(entityClass);
                    entities.put(entityClass, metadata);
                    // Only attrs are scanned, so a ManyToOne on the @Id field is not recorded as a
                    // back-reference.
                    metadata.attrs
                            .forEach(v -> {
                                if (v.ref != null) {
                                    backReferences
                                            .computeIfAbsent(v.ref, k -> new ArrayList<>())
                                            .add(v);
                                }
                            });
                });
    }

    public List<Class<?>> getEntities() {
        return new ArrayList<>(entities.keySet());
    }

    public EntityMetadata getEntityMetadata(Class<?> entityClass) {
        // The mapping function always throws, so nothing is ever inserted; an unregistered class
        // raises IllegalArgumentException instead of returning null.
        return entities.computeIfAbsent(entityClass, EntityMetadataRepository::throwMissingError);
    }

    public List<EntityAttrMetadata> getBackReferences(Class<?> entityClass) {
        // Classes with no referrers get a shared unmodifiable empty list; otherwise the live
        // internal list is returned.
        return backReferences.getOrDefault(entityClass, Collections.EMPTY_LIST);
    }

    private static EntityMetadata createEntityMetadata(Class<?> entityClass) {
        Table mark = entityClass.getAnnotation(Table.class);
        if (mark == null) {
            throw new IllegalArgumentException(entityClass.getName() + " has no @Table annotation");
        }

        EntityAttrMetadata id = null;
        // Keys are case-insensitive, so "Code" and "code" are the same column both for the
        // duplicate check and for unique-constraint lookups.
        Map<String, EntityAttrMetadata> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<EntityAttrMetadata> columnList = new ArrayList<>();
        // getFields returns only public fields, inherited ones included; final and static fields
        // are skipped below.
        for (Field item : entityClass.getFields()) {
            int modifiers = item.getModifiers();
            if (!Modifier.isPublic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers)) {
                continue;
            }

            Column column = item.getAnnotation(Column.class);
            // Without @Column, the field name becomes the column name.
            String name = column != null ? column.name() : item.getName();
            ManyToOne manyToOne = item.getAnnotation(ManyToOne.class);
            // A field without @Column counts as not nullable, while a field with @Column takes its
            // nullable attribute, which is true by the JPA default.
            boolean nullable = column != null ? column.nullable() : false;
            JDBCType jdbcType = getJDBCType(item);
            EntityAttrMetadata columnMetadata = new EntityAttrMetadata(
                    entityClass, name,
                    item.getType(),
                    jdbcType,
                    new EntityFieldAttrSetter(item),
                    new EntityFieldAttrGetter(item),
                    manyToOne != null ? manyToOne.targetEntity() : null,
                    nullable
            );

            // Duplicates are compared case-insensitively across the @Id field and all other
            // attributes.
            if (columns.containsKey(name)) {
                throw new IllegalStateException("Column name duplicate");
            }

            columns.put(name, columnMetadata);

            // At most one @Id field is allowed; it goes into columns, so unique constraints may
            // name it, but it stays out of the attribute list.
            if (item.getAnnotation(Id.class) != null) {
                if (id != null) {
                    throw new IllegalStateException("Multiple ID not supported");
                }
                id = columnMetadata;
            } else {
                columnList.add(columnMetadata);
            }
        }

        // Each @UniqueConstraint becomes a natural key whose attributes follow the listed column
        // order; an unknown column name rejects the whole class.
        List<EntityNaturalKey> naturalKeys = new ArrayList<>();
        for (UniqueConstraint constraint : mark.uniqueConstraints()) {
            List<EntityAttrMetadata> keyAttrs = new ArrayList<>();
            for (String columName : constraint.columnNames()) {
                EntityAttrMetadata attr = columns.get(columName);
                if (attr == null) {
                    throw new IllegalArgumentException("Column [" + columName + "] not defined for " + entityClass.getName());
                }
                keyAttrs.add(attr);
            }
            naturalKeys.add(new EntityNaturalKey(Collections.unmodifiableList(keyAttrs)));
        }

        // attrs keeps the order getFields returned, and the SQL builders emit columns in that
        // order; both lists are wrapped read-only.
        return new EntityMetadata(
                entityClass,
                mark.name(),
                id,
                Collections.unmodifiableList(columnList),
                Collections.unmodifiableList(naturalKeys),
                new EntityClassFactory(entityClass)
        );
    }

    private static EntityMetadata throwMissingError(Class<?> entityClass) {
        throw new IllegalArgumentException(entityClass.getName() + " not registered");
    }

    /**
     * Checks for an exact type match first, then accepts any java.util.Date subclass as TIMESTAMP;
     * e.g. a Long field gives BIGINT and an int field throws.
     */
    private static JDBCType getJDBCType(Field field) {
        Class<?> type = field.getType();
        JDBCType jdbcType = types.get(type);
        if (jdbcType != null) {
            return jdbcType;
        }
        if (Date.class.isAssignableFrom(type)) {
            return JDBCType.TIMESTAMP;
        }
        throw new IllegalArgumentException("Can't convert to JDBC type");
    }
}
