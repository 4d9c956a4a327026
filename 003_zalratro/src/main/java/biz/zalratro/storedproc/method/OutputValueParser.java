/*
 * ValueParser for an Output parameter. prepare puts a fresh OutputValue in the slot whatever the
 * slot held, and parse returns what the callee passed to set(), or null if set was never called.
 */
package biz.zalratro.storedproc.method;

import biz.zalratro.storedproc.api.OutputValue;

public class OutputValueParser implements ValueParser
{
    private final Class<?> type;
    private final int index;

    public OutputValueParser(Class<?> type, int index)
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
    public Object prepare(Object target)
    {
        return new OutputValue<>();
    }

    @Override
    public Object parse(Object paramValue)
    {
        return ((OutputValue) paramValue).getOutputValue();
    }
}
