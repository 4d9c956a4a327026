package zalratro.os.server.automation.rmi;

import java.rmi.Remote;

public interface CallableService extends Remote {
	public abstract VariantService call() throws Exception;
}
