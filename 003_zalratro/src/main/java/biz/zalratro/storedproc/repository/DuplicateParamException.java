/*
 * Exception for a parameter name that appears twice in one procedure's mapping. The of factory
 * stores the name so that getMessage reports it.
 */
package biz.zalratro.storedproc.repository;

/**
 * Исключение дублирования имени переданного параметра процедуре
 */
public class DuplicateParamException extends RepositoryException {

    public DuplicateParamException(String paramName) {
        super("Duplicate parameter name");
    }

    /**
     * Returns the base type so that callers can chain beanClass, beanField or parameter.
     */
    public static RepositoryException of(String paramName) {
        return new DuplicateParamException(paramName)
                .paramName(paramName);
    }
}
