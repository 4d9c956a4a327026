/*
 * Writes named input values into the argument array of a call, one ValueBinder per name. bindInput
 * hands each binder the current slot content and stores its result back, so binders sharing an
 * index can build one object. A name missing from values reaches bind as null. getInputTypes
 * returns the name-to-type map built once in the constructor.
 */
package biz.zalratro.storedproc.method;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Позволяет биндить несколько входящих параметров из массива объектов, передаваемых в proxy.
 */
public class InputBinder
{
    private final Map<String, ValueBinder> binderMapping;
    private final Map<String, Class<?>> typesMapping;

    public InputBinder(Map<String, ValueBinder> binderMapping)
    {
        this.binderMapping = binderMapping;
        this.typesMapping  = binderMapping.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(binderMapping.entrySet().stream()
                    .collect(Collectors.toMap(
                        item -> item.getKey(), item -> item.getValue().getType())));
    }

    public Map<String, Class<?>> getInputTypes()
    {
        return typesMapping;
    }

    public void bindInput(Object[] args, Map<String, Object> values)
    {
        // The map order decides the order of binding; BeanValueBinder does not depend on it,
        // because whichever binder comes first creates the bean.
        binderMapping.forEach((key, param) -> args[param.getIndex()] =
                param.bind(args[param.getIndex()], values.get(key)));
    }
}
