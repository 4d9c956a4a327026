package zalratro.os.server.automation.rmi;

import java.rmi.Remote;

public interface DispatchService extends Remote {

}
