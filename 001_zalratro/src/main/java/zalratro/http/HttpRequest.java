package zalratro.http;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.servlet.http.Cookie;

/**
 * Запрос HTTP, принятый сервером (доступен и удаленным вычислительным модулям по RMI).
 */
public interface HttpRequest extends Remote {

	/** Метод запроса (GET, POST, ...) */
	String getMethod() throws RemoteException;

	/** Путь запроса без строки параметров */
	String getRequestURI() throws RemoteException;

	/** Строка параметров после '?' или null */
	String getQueryString() throws RemoteException;

	/** Версия протокола, например HTTP/1.1 */
	String getHttpVersion() throws RemoteException;

	/** Кодировка параметров URI */
	String getURIEncoding() throws RemoteException;

	/** Cookie запроса или null, если их нет */
	Cookie[] getCookies() throws RemoteException;

	/** Первое значение заголовка или null */
	String getHeader(String name) throws RemoteException;

	/** Все значения заголовка */
	String[] getHeaders(String name) throws RemoteException;

	/** Имена заголовков */
	String[] getHeaderNames() throws RemoteException;

	/** Длина тела запроса или -1 */
	int getContentLength() throws RemoteException;

	/** Тело запроса */
	byte[] getContent() throws RemoteException;

	/** Тело запроса как строка ASCII (ISO-8859-1) */
	String getAsciiContent() throws RemoteException;

	String getRemoteAddr() throws RemoteException;

	String getRemoteHost() throws RemoteException;

	int getRemotePort() throws RemoteException;

	String getLocalName() throws RemoteException;

	String getLocalAddr() throws RemoteException;

	int getLocalPort() throws RemoteException;

	/** Запрос пришел по защищенному сокету */
	boolean isSecure() throws RemoteException;
}
