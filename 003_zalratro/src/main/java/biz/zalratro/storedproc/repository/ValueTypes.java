package biz.zalratro.storedproc.repository;

import java.util.Date;
import java.util.Set;

/**
 * Простые типы значений параметров хранимых процедур (как в StoredProcVirtual)
 */
public final class ValueTypes {
    private static final Set<Class<?>> TYPES = Set.of(
            Boolean.class, boolean.class, Character.class, char.class,
            Byte.class, byte.class, Short.class, short.class, Integer.class, int.class,
            Long.class, long.class, Float.class, float.class, Double.class, double.class,
            String.class
    );

    private ValueTypes() {
    }

    public static boolean isValueType(Class<?> type) {
        return TYPES.contains(type) || Date.class.isAssignableFrom(type);
    }
}
