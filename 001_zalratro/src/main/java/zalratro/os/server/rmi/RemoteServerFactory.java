/*
 * Remote RMI interface through which a client obtains new Server instances, automation services
 * and host information from the process that binds it in a registry under RMI_REG_NAME.
 */
package zalratro.os.server.rmi;

import zalratro.os.Server;
import zalratro.os.server.automation.rmi.AutomationService;
import zalratro.os.server.rimpl.HostInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteServerFactory extends Remote {
    public static final String RMI_REG_NAME = "GeliOSComputingUnitFactory";

    public Server newRemoteServer() throws RemoteException;

    public HostInfo getHostInfo() throws RemoteException;

    public AutomationService newAutomationService() throws RemoteException;

    public boolean isAutomationSupport() throws RemoteException;
}
