/*
 * Runtime annotation on a type marking it as a set of stored procedures, with role names that
 * default to empty.
 */
package biz.zalratro.storedproc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Описание класса хранимых процедур.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Procedures
{
    String[] roles() default {};
}
