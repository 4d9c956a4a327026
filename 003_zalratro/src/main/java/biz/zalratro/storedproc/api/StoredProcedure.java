package biz.zalratro.storedproc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Описание процедуры
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StoredProcedure
{
    /**
     * Имя хранимки. Если имя не задано, то будет использовано имя метода.
     */
    String name() default "";

    /**
     * Empty by default, the same unset marker that getProcName checks for name.
     */
    String outputName() default "";
}
