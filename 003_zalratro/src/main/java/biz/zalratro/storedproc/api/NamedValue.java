/*
 * Runtime annotation giving an explicit name to a method, parameter or field; MethodUtils returns
 * it in place of the reflected name.
 */
package biz.zalratro.storedproc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for input and output parameters.
 */
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NamedValue
{
    String value();
}
