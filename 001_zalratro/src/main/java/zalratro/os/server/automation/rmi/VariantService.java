package zalratro.os.server.automation.rmi;

import java.rmi.Remote;

public interface VariantService extends Remote {

	public abstract DispatchService getDispatch() throws Exception;

	public abstract String getString() throws Exception;

	public abstract DispatchService toDispatch()  throws Exception;
	
	public abstract int getInt()  throws Exception;
	
	public abstract short getvt() throws Exception;

	public abstract boolean isNull() throws Exception;

	public abstract byte getByte() throws Exception;

	public abstract double getDouble() throws Exception;

}
