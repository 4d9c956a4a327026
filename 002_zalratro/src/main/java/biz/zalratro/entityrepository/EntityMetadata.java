/*
 * Mapping of one entity class to a table: the table name, the @Id attribute kept apart from attrs,
 * natural keys from unique constraints, and a factory for new instances.
 */
package biz.zalratro.entityrepository;

import java.util.List;
import java.util.function.Supplier;

public class EntityMetadata {

    public final Class<?> entityClass;

    public final String name;

    public final EntityAttrMetadata id;

    public final List<EntityAttrMetadata> attrs;

    public final List<EntityNaturalKey> naturalKeys;

    public final Supplier<?> factory;

    public EntityMetadata(Class<?> entityClass, String name, EntityAttrMetadata id, List<EntityAttrMetadata> attrs, List<EntityNaturalKey> naturalKeys, Supplier<?> factory) {
        this.entityClass = entityClass;
        this.name = name;
        this.id = id;
        this.attrs = attrs;
        this.naturalKeys = naturalKeys;
        this.factory = factory;
    }
}
