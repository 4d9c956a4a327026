package biz.zalratro.storedproc.repository;

/**
 * Неожиданное исключение обработки репозитория процедур
 */
public class UnexpectedRepositoryException extends RepositoryException {
    /**
     * Wraps any non-repository runtime failure so the context setters can be chained onto it. The
     * original failure is kept as the cause.
     */
    public UnexpectedRepositoryException(Throwable reason) {
        super("Unexpected error", reason);
    }

    /**
     * @param reason причина исключения
     * @return создать исключение
     */
    public static RepositoryException of(Throwable reason) {
        return new UnexpectedRepositoryException(reason);
    }

}
