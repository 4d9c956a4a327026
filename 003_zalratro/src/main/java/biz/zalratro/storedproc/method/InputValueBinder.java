/*
 * ValueBinder that wraps the named value in a new InputValue and discards the previous slot
 * content, so the callee receives an Input whose get() returns the value, or null if none was
 * supplied.
 */
package biz.zalratro.storedproc.method;

import biz.zalratro.storedproc.api.InputValue;

public class InputValueBinder implements ValueBinder
{
    private final Class<?> type;
    private final int index;

    public InputValueBinder(Class<?> type, int index)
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
        return InputValue.of(value);
    }
}
