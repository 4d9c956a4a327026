/*
 * Collects the named outputs of a call through ValueParser entries. prepareInput must run before
 * the call to put holders into the argument slots. bindOutput then reads each output into the
 * values map, from its slot or, for a negative index, from the returned result. getOutputTypes
 * returns the name-to-type map built once in the constructor.
 */
package biz.zalratro.storedproc.method;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Позволяет биндить несколько исходящих параметров из массива объектов, передаваемых в proxy.
 */
public class OutputParser
{
    private final Map<String, ValueParser> binderMapping;
    private final Map<String, Class<?>> typesMapping;

    public OutputParser(Map<String, ValueParser> binderMapping)
    {
        this.binderMapping = binderMapping;
        this.typesMapping  = Collections.unmodifiableMap(binderMapping.entrySet().stream()
                .collect(Collectors.toMap(
                    item -> item.getKey(), item -> item.getValue().getType())));
    }

    public void prepareInput(Object[] args)
    {
        binderMapping.forEach((key, param) ->
        {
            int index = param.getIndex();
            // A negative index marks a value taken from the result, which has no slot to prepare.
            // ResultBeanParser returns -1, and its prepare would throw.
            if (index >= 0)
            {
                args[index] = param.prepare(args[index]);
            }
        });
    }

    public Map<String, Class<?>> getOutputTypes()
    {
        return typesMapping;
    }

    public void bindOutput(Map<String, Object> values, Object result, Object[] args)
    {
        binderMapping.forEach((key, param) ->
        {
            int index = param.getIndex();
            // put runs even when parse gives null, so every output name gets an entry in values.
            values.put(key, param.parse(index >= 0 ? args[index] : result));
        });
    }

    public boolean hasOutput()
    {
        // An empty mapping means the call has no outputs to collect.
        return binderMapping.size() > 0;
    }
}
