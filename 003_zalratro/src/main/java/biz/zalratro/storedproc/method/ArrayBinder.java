/*
 * ValueBinder that records a declared type and an argument index. bind returns the incoming value
 * unchanged and ignores what the argument slot held before.
 */
package biz.zalratro.storedproc.method;

public class ArrayBinder implements ValueBinder
{
    private final Class<?> type;
    private final int index;

    public ArrayBinder(Class<?> type, int index)
    {
        this.type = type;
        this.index = index;
    }

    @Override
    public Class<?> getType()
    {
        return type;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    @Override
    public Object bind(Object target, Object value)
    {
        return value;
    }
}
