package biz.zalratro.storedproc.api;

/**
 * Класс параметра, служит для определения описания выходных параметров.
 * <br/>Вариант для простых значений, не требующих распаковки
 */
public class OutputValue<T> implements Output<T>
{
    /**
     * Holds the last value set, and stays null until set is called.
     */
    private T value;

    @Override
    public void set(T value)
    {
        this.value = value;
    }

    public T getOutputValue()
    {
        return value;
    }
}
