package biz.zalratro.typeconv;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Приведение значения из базы данных к запрошенному типу
 */
public final class TypeConv {

    private static final Map<Class<?>, Function<Number, Object>> numbers = new HashMap<>();

    static {
        numbers.put(Byte.class, Number::byteValue);
        numbers.put(Short.class, Number::shortValue);
        numbers.put(Integer.class, Number::intValue);
        numbers.put(Long.class, Number::longValue);
        numbers.put(Float.class, Number::floatValue);
        numbers.put(Double.class, Number::doubleValue);
        numbers.put(BigDecimal.class, value -> new BigDecimal(value.toString()));
        numbers.put(Boolean.class, value -> value.intValue() != 0);
    }

    private TypeConv() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        Class<?> target = type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
        if (value == null || target.isInstance(value)) {
            return (T) value;
        }
        if (target == String.class) {
            return (T) value.toString();
        }
        Function<Number, Object> number = numbers.get(target);
        if (number != null && (value instanceof Number || value instanceof String)) {
            return (T) number.apply(value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim()));
        }
        throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + type.getName());
    }
}
