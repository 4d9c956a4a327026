package zalratro.os.server.automation.rmi;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AutomationService extends Remote
{
	public void activate() throws RemoteException;
	public void release() throws RemoteException;
	public String createObject(String bstrApplication) throws RemoteException;
	public String call(String[] args) throws RemoteException;
	public void releaseObject(String id) throws RemoteException;
	public String print(String job, String printer) throws RemoteException;
	public byte[] getFileContent(String id) throws IOException;
	public String restore(byte[] content) throws RemoteException;

	public VariantService call(DispatchService id, String attributeName, Object... arg) throws RemoteException;
	public void call(CallableService id) throws RemoteException;
	public DispatchService unwrapDispatch(String id) throws RemoteException;
	public VariantService newVariant(Object param) throws RemoteException;
}
