/*
 * Reads one mapped attribute's value from an entity instance.
 */
package biz.zalratro.entityrepository;

public interface EntityAttrGetter {
    Object getValue(Object entity);
}
