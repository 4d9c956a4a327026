/*
 * Holds a single shared no-op Output. dummy() casts that one lambda to any element type, which
 * works because the lambda ignores its argument.
 */
package biz.zalratro.storedproc.api;

/**
 * Вспомогательные значения.
 */
public final class OutputValues
{
    private static final Output<?> DUMMY = i -> {};
    private OutputValues() { }

    /**
     * Выходной параметр, значение которого отбрасывается.
     */
    @SuppressWarnings("unchecked")
    public static <T> Output<T> dummy()
    {
        return (Output<T>) DUMMY;
    }
}
