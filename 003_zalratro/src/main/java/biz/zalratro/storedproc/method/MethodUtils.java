/*
 * Static helpers that resolve names from annotations. The procedure name comes from
 * StoredProcedure.name() and falls back to the method name when empty; parameter and field names
 * come from NamedValue and fall back to the reflected name.
 */
package biz.zalratro.storedproc.method;

import biz.zalratro.storedproc.api.NamedValue;
import biz.zalratro.storedproc.api.StoredProcedure;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 * Служебные методы разбора описаний процедур с аннотациями.
 */
public final class MethodUtils
{
    public static String getProcName(Method method, StoredProcedure mark)
    {
        // Example: on a method findUser, a StoredProcedure with no name gives "findUser", and one
        // with name "sp_find" gives "sp_find".
        return (mark.name().isEmpty()) ? method.getName() : mark.name();
    }

    public static String getParamName(Parameter field)
    {
        NamedValue namedValue = field.getAnnotation(NamedValue.class);
        if (namedValue != null)
        {
            return namedValue.value();
        }

        return field.getName();
    }

    /**
     * Differs from getParamName(Parameter) only in its fallback: without NamedValue it returns an
     * empty string instead of the parameter's name.
     */
    public static String getPrefix(Parameter field)
    {
        NamedValue namedValue = field.getAnnotation(NamedValue.class);
        if (namedValue != null)
        {
            return namedValue.value();
        }

        return "";
    }

    public static String getParamName(Field field)
    {
        NamedValue namedValue = field.getAnnotation(NamedValue.class);
        if (namedValue != null)
        {
            return namedValue.value();
        }

        return field.getName();
    }
}
