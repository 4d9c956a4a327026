package biz.zalratro.entityrepository;

import biz.zalratro.typeconv.TypeConv;

import java.lang.reflect.Field;

/**
 * Запись значения атрибута сущности в публичное поле
 */
public class EntityFieldAttrSetter implements EntityAttrSetter {
    private final Field field;

    public EntityFieldAttrSetter(Field field) {
        this.field = field;
    }

    @Override
    public void setAttr(Object entity, Object value) {
        try {
            field.set(entity, TypeConv.convert(value, field.getType()));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
