package biz.zalratro.storedproc.api;

/**
 * Класс параметра, служит для определения описания входных параметров.
 * <br/>Вариант для простых значений, не требующих упаковки
 */
public final class InputValue<T> implements Input<T>
{
    private final T value;

    public InputValue(T value)
    {
        this.value = value;
    }

    @Override
    public final T get()
    {
        return value;
    }

    /**
     * Wraps a plain value. get returns exactly the value given here, including null.
     */
    public static <T> InputValue<T> of(T value)
    {
        return new InputValue<>(value);
    }
}
