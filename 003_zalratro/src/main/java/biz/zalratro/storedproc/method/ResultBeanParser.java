package biz.zalratro.storedproc.method;

import java.lang.reflect.Field;

/**
 * ValueParser that reads one field of the object returned by the call. Its index is always -1, so
 * OutputParser passes it the result instead of an argument and never calls prepare, which throws.
 */
public class ResultBeanParser implements ValueParser
{
    private final Field field;

    public ResultBeanParser(Field field)
    {
        this.field = field;
    }

    @Override
    public Class<?> getType()
    {
        return field.getType();
    }

    @Override
    public int getIndex()
    {
        // Явное значение для бина - из возвращаемого значения
        return -1;
    }

    @Override
    public Object prepare(Object target)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object parse(Object paramValue)
    {
        try
        {
            // A null result gives null for each such field instead of failing.
            return paramValue != null ? field.get(paramValue) : null;
        } catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
}
