package biz.zalratro.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for resource lookups.
 *
 * Позволяет определить имя, по которому можно найти ресурс для параметра конструктора бина.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Resource
{
    /**
     * Имя ресурса: при относительном указании ищется по имени пакета класса объекта, для которого
     * ищется ресурс, при абсолютном (начинается с "/") используется как есть.
     */
    String value();
}
