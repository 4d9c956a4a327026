package biz.zalratro.storedproc.api;

/**
 * Функциональная обертка для определения выходных параметров.
 */
@FunctionalInterface
public interface Output<T>
{
    /**
     * Receives a value produced by the call. OutputValues.dummy discards it.
     */
    void set(T value);
}
