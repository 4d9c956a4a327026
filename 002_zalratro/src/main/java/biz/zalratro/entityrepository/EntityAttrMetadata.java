/*
 * Final-field description of one mapped column: owning entity class, column name, Java and JDBC
 * types, value accessors and nullability.
 */
package biz.zalratro.entityrepository;

import java.sql.JDBCType;

public class EntityAttrMetadata {

    public final Class<?> entityClass;

    public final String columnName;

    public final Class<?> attrClass;

    public final JDBCType jdbcType;

    public final EntityAttrSetter setter;

    public final EntityAttrGetter getter;

    /**
     * ManyToOne target class when the attribute points at another entity, otherwise null; the
     * repository indexes back-references by it.
     */
    public final Class<?> ref;

    public final boolean nullable;

    public EntityAttrMetadata(Class<?> entityClass, String columnName, Class<?> attrClass, JDBCType jdbcType, EntityAttrSetter setter, EntityAttrGetter getter, Class<?> ref, boolean nullable) {
        this.entityClass = entityClass;
        this.columnName = columnName;
        this.attrClass = attrClass;
        this.jdbcType = jdbcType;
        this.setter = setter;
        this.getter = getter;
        this.ref = ref;
        this.nullable = nullable;
    }
}
