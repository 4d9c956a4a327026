package zalratro.http;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Ответ HTTP, записываемый в сокет клиента (доступен и удаленным вычислительным модулям по RMI).
 * Порядок: writeStatusLine, writeHeaders, commit, затем write тела.
 */
public interface HttpResponse extends Remote {

	/** Записать строку статуса */
	void writeStatusLine(int status) throws RemoteException;

	/** Записать заголовки */
	void writeHeaders(Headers headers) throws RemoteException;

	/** Завершить заголовки ответа */
	void commit() throws RemoteException;

	/** Записать данные тела ответа */
	void write(byte[] data) throws RemoteException;
}
