/*
 * Runs one registered procedure method on a given bean instance. execute binds the named input map
 * into a positional argument array, lets the output parser prepare arguments, invokes the method
 * by reflection, and gathers outputs into a case-insensitive map. Type queries are delegated to
 * the binder and the parser.
 */
package biz.zalratro.storedproc.repository;

import biz.zalratro.storedproc.method.InputBinder;
import biz.zalratro.storedproc.method.OutputParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Исполнитель хранимых процедур
 */
public class StoredProcMethodExecutor implements StoredProcExecutor {

    // собственное значение бина исполнителя хранимой процедуры (this)
    private final Object thisValue;

    // процедурный метод
    private final Method method;

    // преобразователь входных параметров
    private final InputBinder inputBinder;

    // преобразователь выходных параметров
    private final OutputParser outputParser;

    public StoredProcMethodExecutor(
            Object thisValue,
            Method method,
            InputBinder inputBinder,
            OutputParser outputParser
    ) {
        this.thisValue = thisValue;
        this.method = method;
        this.inputBinder = inputBinder;
        this.outputParser = outputParser;
    }

    @Override
    public Map<String, Class<?>> getInputTypes() {
        return inputBinder.getInputTypes();
    }

    @Override
    public Map<String, Class<?>> getOutputTypes() {
        return outputParser.getOutputTypes();
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        try {
            // The array is sized to the method's parameter count, and any slot that no binder
            // fills stays null.
            Object[] args = new Object[method.getParameterCount()];
            inputBinder.bindInput(args, params);
            // Lets the parser place values into args before the call, so that they exist when
            // bindOutput reads args afterwards.
            if (outputParser.hasOutput()) {
                outputParser.prepareInput(args);
            }
            // A static method ignores thisValue, while an instance method needs thisValue to be an
            // instance of its declaring class.
            Object result = method.invoke(thisValue, args);
            Map<String, Object> output;
            if (outputParser.hasOutput()) {
                // Keys are case-insensitive, matching the keys used by the mapping builders.
                output = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                outputParser.bindOutput(output, result, args);
            } else {
                // The shared empty map is immutable, so callers cannot add to it.
                output = Collections.emptyMap();
            }
            return output;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown by the method, so its own runtime exceptions reach the
            // caller unchanged, while checked exceptions and Errors are wrapped in
            // RuntimeException.
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException) {
                throw (RuntimeException) target;
            }
            throw new RuntimeException(target != null ? target : e);
        }
    }
}
