/*
 * Exported RMI object backing ServerContext. Stopping sessions and looking up units are delegated
 * to the HandleService given at construction.
 */
package zalratro.os;

import zalratro.os.server.automation.rmi.AutomationService;
import zalratro.utils.Utils;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerContextImpl extends UnicastRemoteObject implements
		ServerContext {
	private static final long serialVersionUID = 1L;
	
	public ServerContextImpl(HandleService handler) throws RemoteException {
		this.handler = handler;
	}

	public void setAttribute(String name, String value) throws RemoteException {
		// A null value removes the name, so getAttribute returns null both for removed and for
		// never-set names.
		if (value != null)
			attrMap.put(name, value);
		else
			attrMap.remove(name);
	}

	public String getAttribute(String name) throws RemoteException {
		return attrMap.get(name);
	}

	public void stopSession(String sessionId) throws RemoteException {
		try {
			// An unknown session id, like any failure from invalidateSession, reaches the remote
			// caller as a RemoteException carrying the message.
			if(!handler.invalidateSession(sessionId)) 
				throw new Exception("Сессия не найдена");			
		} catch (Exception ex) {
			throw new RemoteException(ex.getMessage(), ex);
		}
	}

	public AutomationService newRemoteAutomationService() throws Exception {
		// filter cannot throw checked exceptions, so failures are rethrown unchecked. Returns null
		// when no unit supports automation.
		UnitDesc unit = handler.getComputingUnits().findRelevantUnit(new ComputingUnits.UnitFilter() {			
			public boolean filter(UnitDesc desc) {
				try {
					return desc.isAutomationSupport();
				} catch (Throwable th) {
					throw Utils.toRuntimeException(th);
				}
			}
		});
		
		if (unit == null)
			return null;
		
		return unit.getServerFactory().newAutomationService();
	}

	public UnitDesc[] getUnits() throws Exception {
		Collection<UnitDesc> data = handler.getComputingUnits().getUnits();
		return data.toArray(new UnitDesc[data.size()]);
	}

	/**
	 * Synchronized because remote calls can arrive on several threads at once.
	 */
	private final Map<String, String> attrMap = Collections
			.synchronizedMap(new HashMap<String, String>());
	private final HandleService handler;
}
