/*
 * Starts an RMI registry inside the current JVM, binds one factory object into it, and then holds
 * the calling thread until stop clears the shared running flag. After that, the binding is
 * removed. Before binding, start sets up logging, fills in the RMI codebase if it is unset, reads
 * the registry port and installs a security manager, in that order. Each remote call on the bound
 * factory builds a fresh ServerImpl or AutomationServiceImpl on the server side, so each call
 * hands the client a new object.
 */
package zalratro.os.server.rmi;

import zalratro.os.Server;
import zalratro.os.server.ServerImpl;
import zalratro.os.server.automation.AutomationServiceImpl;
import zalratro.os.server.automation.JacobLibraryTest;
import zalratro.os.server.automation.rmi.AutomationService;
import zalratro.os.server.rimpl.HostInfo;
import zalratro.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteServerFactoryImpl extends UnicastRemoteObject implements RemoteServerFactory {
    private static final Logger logger = LoggerFactory.getLogger(RemoteServerFactoryImpl.class);
    private static final String REGISTRY_PORT_SYSTEM_PROPERTY = "zalratro.os.registry.port";
    private static final String GELIOS_JAR_FILENAME = "gelios.jar";

    private static final long serialVersionUID = 1L;

    /**
     * The implicit super() call exports this object on an anonymous port, which is why
     * construction can throw.
     */
    public RemoteServerFactoryImpl() throws Exception {
    }

    public Server newRemoteServer() throws RemoteException {
        return new ServerImpl();
    }

    public HostInfo getHostInfo() throws RemoteException {
        return HostInfo.getLocalInstance();
    }

    public static void main(String... args) throws Exception {
        start(args);
    }

    /**
     * Volatile so that a stop call from another thread is seen by the polling loop in start.
     */
    private static volatile boolean running = false;

    public static void start(String... args) {
        setupLogger();
        String curr_dir = System.getProperty("user.dir");
        if (System.getProperty("java.rmi.server.codebase") == null) {
            String codebase="file:///" + curr_dir + File.separator;
            final String classpath = System.getProperty("java.class.path");
            if (classpath.indexOf(GELIOS_JAR_FILENAME)>=0) {
                codebase+=GELIOS_JAR_FILENAME;
            }
            System.setProperty("java.rmi.server.codebase",codebase);
            logger.info("set java.rmi.server.codebase="+codebase);
        }
        int port = 1099;
        // An unset or empty property keeps the default 1099. A non-numeric value throws
        // NumberFormatException out of start before any registry exists.
        if (System.getProperty(REGISTRY_PORT_SYSTEM_PROPERTY) != null && !System.getProperty(REGISTRY_PORT_SYSTEM_PROPERTY).equals("")) {
            port = new Integer(System.getProperty(REGISTRY_PORT_SYSTEM_PROPERTY)).intValue();
        }
// Create and install a security manager
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new RMISecurityManager());
        }
        final String name = "//localhost:" + port + "/" + RMI_REG_NAME;
        try {
            // If a registry already listens on the port, this call fails; the catch below then
            // logs the error and returns without binding.
            LocateRegistry.createRegistry(port);
            Naming.rebind(name, new RemoteServerFactoryImpl());
            logger.info("RemoteServerFactory bound in registry.");
            logger.info("  Port: " + port);
            logger.info("  Registry name: " + RMI_REG_NAME);
        } catch (Exception ex) {
            logger.error("Fatal Error:", ex);
            return;
        }

        running = true;
        // Polls once a second and ignores interrupts, so only stop ends the loop and lets the
        // unbind run.
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }
        try {
            Naming.unbind(name);
        } catch (Exception ex) {
        }
    }

    private static void setupLogger() {
        final String logPath = System.getProperty("zalratro.os.logdir", "log");
        final boolean debug = "true".equalsIgnoreCase(System.getProperty("zalratro.os.debug", "false"));
        zalratro.utils.Logger.setLogging(logPath, debug);
    }

    public static void stop(String... args) {
        running = false;
    }

    public AutomationService newAutomationService() throws RemoteException {
        File tempDir;
        try {
            // createTempFile only supplies a unique name. The file is deleted and a directory of
            // the same name is created, giving each automation service its own working directory.
            tempDir = File.createTempFile("auto", ".tmp", Utils.getTempDir());
            tempDir.delete();
            tempDir.mkdirs();
        } catch (IOException ex) {
            throw new RemoteException("create tempDir error", ex);
        }
        return new AutomationServiceImpl(tempDir);
    }

    public boolean isAutomationSupport() {
        return JacobLibraryTest.isLoaded();
    }
}
