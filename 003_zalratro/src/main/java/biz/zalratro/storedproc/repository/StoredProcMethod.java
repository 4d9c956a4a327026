package biz.zalratro.storedproc.repository;

import biz.zalratro.storedproc.method.InputBinder;
import biz.zalratro.storedproc.method.OutputParser;

import java.lang.reflect.Method;

/**
 * Описание методов, подлежащих сохранению в репозитории
 */
public class StoredProcMethod {
    // класс бина исполнителя хранимой процедуры
    public final Class<?> container;
    // процедурный метод
    public final Method method;
    // преобразователь входных параметров
    public final InputBinder inputBinder;
    // преобразователь выходных параметров
    public final OutputParser outputParser;

    public StoredProcMethod(
            Class<?> container,
            Method method,
            InputBinder inputBinder,
            OutputParser outputParser
    ) {
        this.container = container;
        this.method = method;
        this.inputBinder = inputBinder;
        this.outputParser = outputParser;
    }
}
