/*
 * Exception for a procedure name that is registered twice. The of factory stores the name so that
 * getMessage reports it.
 */
package biz.zalratro.storedproc.repository;

/**
 * Исключение дублирования имени хранимой процедуры
 */
public class DuplicateProcException extends RepositoryException {

    public DuplicateProcException(String procName) {
        super("Duplicate procedure name");
    }

    /**
     * Returns the base type so that callers can chain context setters such as method or container.
     */
    public static RepositoryException of(String procName) {
        return new DuplicateProcException(procName)
                .procName(procName);
    }
}
