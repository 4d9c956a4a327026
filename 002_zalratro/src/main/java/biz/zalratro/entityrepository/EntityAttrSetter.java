/*
 * Writes a value into one mapped attribute of an entity instance.
 */
package biz.zalratro.entityrepository;

public interface EntityAttrSetter {
    void setAttr(Object entity, Object value);
}
