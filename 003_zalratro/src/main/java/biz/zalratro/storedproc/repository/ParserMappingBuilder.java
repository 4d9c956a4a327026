/*
 * Builds a case-insensitive map from output names to ValueParser objects that pull values out
 * after a procedure method runs. process scans Output<T> parameters first and the return type
 * second, both into the same map, so a result name that repeats a parameter name throws
 * DuplicateParamException. A void return adds nothing. A value-type return adds one entry named by
 * StoredProcedure.outputName. Any other return type adds one entry per public, non-final,
 * non-static field, with outputName used as a prefix.
 */
package biz.zalratro.storedproc.repository;

import biz.zalratro.storedproc.api.Output;
import biz.zalratro.storedproc.api.StoredProcedure;
import biz.zalratro.storedproc.method.MethodUtils;
import biz.zalratro.storedproc.method.OutputValueParser;
import biz.zalratro.storedproc.method.ResultBeanParser;
import biz.zalratro.storedproc.method.ResultValueParser;
import biz.zalratro.storedproc.method.ValueParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Построитель карты обработки выходных данных метода
 */
public class ParserMappingBuilder {
    /**
     * Stays empty until process runs, so getMapping never returns null.
     */
    private Map<String, ValueParser> mapping = Collections.emptyMap();

    public static Map<String, ValueParser> mappingOf(Method method) {
        return new ParserMappingBuilder().process(method);
    }

    public Map<String, ValueParser> process(Method method) {
        // A fresh case-insensitive map on each call, matching the key rules of
        // BinderMappingBuilder.
        mapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        // Parameters must be processed before the result so that duplicate checks cover both
        // sources.
        processParams(method);
        processResult(method);

        return mapping;
    }

    public Map<String, ValueParser> getMapping() {
        return mapping;
    }

    private void processParams(Method method) {

        Parameter[] params = method.getParameters();
        for (int i = 0; i < params.length; i++) {
            Parameter item = params[i];
            Class<?> type = item.getType();
            if (type == Output.class) {
                // Requires a type argument, as in Output<String>; a raw Output fails this cast.
                ParameterizedType paramType = (ParameterizedType) item.getParameterizedType();
                Class<?> actualType = (Class<?>) paramType.getActualTypeArguments()[0];
                if (!ValueTypes.isValueType(actualType)) {
                    throw RepositoryException.of("Output generic type is not a value type").parameter(item);
                }
                String name = MethodUtils.getParamName(item);
                if (mapping.containsKey(name)) {
                    throw DuplicateParamException.of(name).parameter(item);
                }
                // Stores the argument index i so the parser knows which argument slot holds this
                // output.
                mapping.put(name, new OutputValueParser(actualType, i));
            }
        }
    }

    private void processResult(Method method) {

        StoredProcedure mark = method.getAnnotation(StoredProcedure.class);
        Class<?> type = method.getReturnType();
        // Both the primitive void and the boxed Void mean the method returns no data.
        if (type == Void.class || type == void.class) {
            return;
        }
        if (ValueTypes.isValueType(type)) {

            // A single returned value has no name of its own, so it needs a non-empty outputName
            // in the annotation.
            if (mark == null || mark.outputName().isEmpty()) {
                throw RepositoryException.of("Can't determine return parameter name");
            }
            String name = mark.outputName();
            if (mapping.containsKey(name)) {
                throw DuplicateParamException.of(name);
            }
            // No index is recorded, because this value comes from the method's return value and
            // not from an argument.
            mapping.put(name, new ResultValueParser(type));
            return;
        }
        // Without the annotation, or with an empty outputName, field names are used unprefixed;
        // with outputName "res_" and a field named "total", the key becomes "res_total".
        String prefix = mark != null ? mark.outputName() : "";
        for (Field item : type.getFields()) {
            int modifiers = item.getModifiers();
            if (!Modifier.isPublic(modifiers)
                    || Modifier.isFinal(modifiers)
                    || Modifier.isStatic(modifiers)
            ) {
                continue;
            }
            String name = prefix + MethodUtils.getParamName(item);
            if (mapping.containsKey(name)) {
                throw DuplicateParamException.of(name)
                        .beanClass(type)
                        .beanField(item);
            }
            // Each field parser is tied to its Field only, so it reads from the returned object.
            mapping.put(name, new ResultBeanParser(item));
        }
    }
}
