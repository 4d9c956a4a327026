package biz.zalratro.typeconv;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.persistence.Column;

/**
 * Заполнение объекта класса с полями, помеченными @Column, из строки результата запроса
 */
public final class ClassConverter {

    private ClassConverter() {
    }

    public static boolean containsColumn(Class<?> type) {
        return Arrays.stream(type.getFields()).anyMatch(item -> item.isAnnotationPresent(Column.class));
    }

    public static <T> T convert(ResultSet rs, Class<T> type) throws SQLException {
        try {
            T result = type.getConstructor().newInstance();
            for (Field item : type.getFields()) {
                Column column = item.getAnnotation(Column.class);
                if (column != null) {
                    String name = column.name().isEmpty() ? item.getName() : column.name();
                    Object value = TypeConv.convert(rs.getObject(name), item.getType());
                    if (value != null || !item.getType().isPrimitive()) {
                        item.set(result, value);
                    }
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
