package biz.zalratro.entityrepository;

import java.lang.reflect.Field;

/**
 * Чтение значения атрибута сущности из публичного поля
 */
public class EntityFieldAttrGetter implements EntityAttrGetter {
    private final Field field;

    public EntityFieldAttrGetter(Field field) {
        this.field = field;
    }

    @Override
    public Object getValue(Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
