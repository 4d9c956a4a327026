package ServiceClass;

/**
 * An access filter decided only by the client IP string.
 */
public interface IPAccess
{
	/**
	 * Метод для проверки IP адреса
	 * @param ip IP адрес клиента.
	 * @return true, если клиенту разрешен доступ.
	 */
	boolean isValidIP(String ip);
}
