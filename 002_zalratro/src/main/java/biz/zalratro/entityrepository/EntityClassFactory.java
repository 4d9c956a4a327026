package biz.zalratro.entityrepository;

import java.util.function.Supplier;

/**
 * Создание экземпляра сущности публичным конструктором без параметров
 */
public class EntityClassFactory implements Supplier<Object> {
    private final Class<?> entityClass;

    public EntityClassFactory(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public Object get() {
        try {
            return entityClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
