/*
 * Remote services shared by all sessions: a string attribute store, stopping a session by id, an
 * automation service, and the list of computing units.
 */
package zalratro.os;

import zalratro.os.server.automation.rmi.AutomationService;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ServerContext extends Remote {
	public static final String SERVICE_MESSAGE_GUID = "9c95e8fb-9c07-4c8b-a4ec-aa608667b746"; 
	void setAttribute(String name, String value) throws RemoteException;
	String getAttribute(String name) throws RemoteException;
	void stopSession(String sessionId) throws RemoteException;
	AutomationService newRemoteAutomationService() throws Exception;
	UnitDesc[] getUnits() throws Exception;
}
