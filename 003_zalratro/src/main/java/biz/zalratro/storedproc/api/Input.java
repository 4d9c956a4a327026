package biz.zalratro.storedproc.api;

/**
 * Функциональная обертка для определения входных параметров.
 */
@FunctionalInterface
public interface Input<T>
{
    /**
     * Called when the input value is needed. InputValue returns a fixed value.
     */
    T get();
}
