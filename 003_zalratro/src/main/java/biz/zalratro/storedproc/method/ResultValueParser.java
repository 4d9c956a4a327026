package biz.zalratro.storedproc.method;

/**
 * Разбор простого значения, возвращаемого процедурным методом
 */
public class ResultValueParser implements ValueParser
{
    private final Class<?> type;

    public ResultValueParser(Class<?> type)
    {
        this.type = type;
    }

    @Override
    public Class<?> getType()
    {
        return type;
    }

    @Override
    public int getIndex()
    {
        // Явное значение - из возвращаемого значения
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
        return paramValue;
    }
}
