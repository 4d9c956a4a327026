package zalratro.utils.json;

/**
 * Схема сериализации используется сериализатором JSONSerializer для детализации и переопределения процесса
 * сериализации объектов и массивов
 */
public interface SerializeSchema {
    /**
     * getValue is what gets written. The other methods take effect only when that value is an
     * array or List.
     */
    Object getValue();
    int[] getArrayMask();
    SerializeSchema getItemSchema();
    int getItemLength();
    void beginItem(Object[] items);
    void endItem(Object[] items);
}
