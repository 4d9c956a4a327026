/*
 * Binds one named value into a field of a bean argument. The first binder to meet an empty slot
 * creates the bean through the no-argument constructor. Because bind returns the bean and the
 * caller stores it back, later binders with the same index fill more fields on that same instance.
 */
package biz.zalratro.storedproc.method;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class BeanValueBinder implements ValueBinder
{
    private final Constructor<?> beanConstructor;
    private final Field field;
    private final int index;

    public BeanValueBinder(Constructor<?> beanConstructor, Field field, int index)
    {
        this.beanConstructor = beanConstructor;
        this.field = field;
        this.index = index;
    }

    @Override
    public Class<?> getType()
    {
        return field.getType();
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    @Override
    public Object bind(Object target, Object value)
    {
        // A null slot means no binder has created the bean yet. Any reflective failure here or in
        // field.set is rethrown wrapped in a RuntimeException.
        if (target == null)
        {
            try
            {
                target = beanConstructor.newInstance();
            } catch (InstantiationException e)
            {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e)
            {
                throw new RuntimeException(e);
            }
        }

        try
        {
            // A null value is written as is. For a primitive field, Field.set rejects null with
            // IllegalArgumentException.
            field.set(target, value);
            return target;
        } catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
}
