/*
 * Builds, from a method's parameters, a case-insensitive map from binding names to ValueBinder
 * objects that put named input values into argument positions. process walks the parameters in
 * order and picks a handler by type: value types, arrays and Input<T> wrappers each get one entry
 * under the parameter's name, and Output parameters are skipped. Every other type is treated as a
 * bean, and each of its public, non-final, non-static fields gets its own entry under the
 * parameter's prefix. All entries share one map, so a name repeated anywhere throws
 * DuplicateParamException, and each error is tagged with the parameter being processed.
 */
package biz.zalratro.storedproc.repository;

import biz.zalratro.storedproc.api.Input;
import biz.zalratro.storedproc.api.Output;
import biz.zalratro.storedproc.method.ArrayBinder;
import biz.zalratro.storedproc.method.BeanValueBinder;
import biz.zalratro.storedproc.method.InputValueBinder;
import biz.zalratro.storedproc.method.MethodUtils;
import biz.zalratro.storedproc.method.ValueBinder;
import biz.zalratro.storedproc.method.ValueTypeBinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Построитель карты обработки входных данных метода
 */
public class BinderMappingBuilder {
    /**
     * Starts as an empty map so that getMapping called before process returns an empty map rather
     * than null.
     */
    private Map<String, ValueBinder> mapping = Collections.emptyMap();

    /**
     * Uses a fresh builder for each call, so the mapping field is never shared between methods.
     */
    public static Map<String, ValueBinder> mappingOf(Method method) {
        return new BinderMappingBuilder().process(method);
    }

    public Map<String, ValueBinder> process(Method method) {

        // The comparator is case-insensitive, so names such as "Id" and "ID" count as the same key
        // and are reported as duplicates.
        mapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Parameter[] params = method.getParameters();
        for (int i = 0; i < params.length; i++) {
            Parameter item = params[i];
            Class<?> type = item.getType();
            try {
                // The checks run in this order, so a type accepted by ValueTypes.isValueType is
                // bound directly even if it is also an array or Input.
                if (ValueTypes.isValueType(type)) {
                    processValueType(i, item, type);
                } else if (type.isArray()) {
                    processArray(i, item, type);
                } else if (type == Input.class) {
                    processInputType(i, item);
                } else if (type != Output.class) {
                    processBeanType(i, type, MethodUtils.getPrefix(item));
                }
            } catch (RepositoryException e) {
                // Attaches the failing parameter so getMessage can report its name and type.
                throw e.parameter(item);
            } catch (RuntimeException e) {
                // Any other runtime failure is wrapped as UnexpectedRepositoryException, for
                // example a ClassCastException from a raw Input parameter.
                throw UnexpectedRepositoryException.of(e).parameter(item);
            }
        }
        return mapping;
    }

    public Map<String, ValueBinder> getMapping() {
        return mapping;
    }

    private void processValueType(int index, Parameter param, Class<?> type) {

        String name = MethodUtils.getParamName(param);
        if (mapping.containsKey(name)) {
            throw DuplicateParamException.of(name);
        }
        mapping.put(name, new ValueTypeBinder(type, index));
    }

    private void processArray(int index, Parameter param, Class<?> type) {

        String name = MethodUtils.getParamName(param);
        if (mapping.containsKey(name)) {
            throw DuplicateParamException.of(name);
        }
        mapping.put(name, new ArrayBinder(type, index));
    }

    private void processInputType(int index, Parameter param) {

        // Expects the parameter to be declared with a type argument, as in Input<Integer>; a raw
        // Input makes this cast fail.
        ParameterizedType paramType = (ParameterizedType) param.getParameterizedType();
        // The first type argument must itself be a Class; a wildcard or a type variable makes this
        // cast fail.
        Class<?> actualType = (Class<?>) paramType.getActualTypeArguments()[0];
        if (!ValueTypes.isValueType(actualType)) {
            throw RepositoryException.of("Input generic type is not a value type");
        }
        String name = MethodUtils.getParamName(param);
        if (mapping.containsKey(name)) {
            throw DuplicateParamException.of(name);
        }
        mapping.put(name, new InputValueBinder(actualType, index));
    }

    private void processBeanType(int index, Class<?> type, String prefix) {

        Constructor<?> holderConstructor;
        try {
            // The bean type needs a public no-argument constructor, which is passed to every field
            // binder of this parameter.
            holderConstructor = type.getConstructor();
        } catch (NoSuchMethodException e) {
            throw RepositoryException.of("Constructor evaluation error", e);
        }
        // getFields returns public fields, including inherited ones, and the filter below also
        // drops final and static fields.
        for (Field item : type.getFields()) {
            int modifiers = item.getModifiers();
            if (!Modifier.isPublic(modifiers)
                    || Modifier.isFinal(modifiers)
                    || Modifier.isStatic(modifiers)
            ) {
                continue;
            }
            // For example, if getPrefix yields "p_" and getParamName yields "id", the key is
            // "p_id".
            String name = prefix + MethodUtils.getParamName(item);
            if (mapping.containsKey(name)) {
                throw DuplicateParamException.of(name)
                        .beanClass(type)
                        .beanField(item);
            }
            // Every field of one bean gets the same index, so all its binders target the same
            // argument slot.
            mapping.put(name, new BeanValueBinder(holderConstructor, item, index));
        }
    }

}
