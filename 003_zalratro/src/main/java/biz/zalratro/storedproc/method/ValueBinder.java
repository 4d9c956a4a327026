package biz.zalratro.storedproc.method;

/**
 * Позволяет биндить данные из параметра в общий массив аргументов
 */
public interface ValueBinder
{
    Class<?> getType();

    /**
     * Индекс аргумента в аргументах, которые передаются в proxy.
     * @return начиная с 0
     */
    int getIndex();

    /**
     * target is the current argument at getIndex, possibly null, and the returned object replaces
     * it.
     */
    Object bind(Object target, Object value);
}
