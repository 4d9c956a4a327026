/*
 * Runs the proxy server: reads an XML configuration into static settings, optionally empties the
 * temporary directory, starts the inner service loop and a system monitor thread, then binds a
 * plain or TLS server socket and accepts connections until that socket is closed. Each accepted
 * socket is tuned and passed to a QueryHandler together with one shared cached thread pool.
 * Because the settings live in static fields, load must run before the inner loop and the socket
 * are created. stop closes the socket, which ends the accept loop, and shuts down the inner loop.
 */
package zalratro.os;

import zalratro.db.storedproc.StoredProcLegacy;
import zalratro.utils.InputQueue;
import zalratro.utils.MimeMap;
import zalratro.utils.Utils;
import zalratro.xml.XmlHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GeliOSFace
{
	/**
     * служба для записи выдачи содержимого журнала
	 */
	private static final Logger logger = LoggerFactory.getLogger(GeliOSFace.class);
	
	/**
	 * имя конфигурационного файла по умолчанию 
	 */
	private static final String DEFAULT_CONFIG_FILENAME = "gelios_config.xml";
	
	/**
	 * системное свойство, содержащее имя используемого конфигурационного файла 
	 */
	private static final String CONFIG_FILENAME_SYSTEM_PROPERTY="zalratro.os.config";

	/**
	 * номер порта для прослушивания входящих http-запросов (по умолчанию 80) 
	 */
	static int SERVER_PORT=80; 
	
	/**
	 * Размер глубины очереди запросов
	 * (по умолчанию 100)
	 */
  static int MAXDEPTH_QUEUE=100;

  /**
   * версия ExecGoalRes для удаленного вызова 
   * (по умолчанию 1) 
   */
  public static int REMOTEGOALVMVER=1;
  
  /**
   * Местоположение ExecGoalRes.exe 
   */
  public static String ExecGoalRes = "lib\\ExecGoalRes.exe";

  /**
   * времЯ жизни сеанса в секундах 
   * (по умолчанию 120 сек) 
   */
  public static int DEFAULT_INACTIVE_INTERVAL= 60*2;
  
  /**
   * очередь входящих запросов 
   */
  static InputQueue<QueueRequest> rawInputQueue=new InputQueue<QueueRequest>();
    
  /**
   * таблица сессий (ключ - <code>session.id</code>, значение - 
   * <code>HttpSession</code>) 
   */
  static Hashtable<String,HttpSession> sessionList=new Hashtable<String,HttpSession>();
  
  /**
   * таблица кодов ошибок 
   */
  static ErrorMap errmap;

  /**
   * серверный сокет 
   */
  private static ServerSocket fServer;
  
  /**
   * секция настроечных параметров 
   */
	private static Node Service_Options_Node=null;

  /**
   * признак повторного использования адреса серверного сокета 
   */
  private static boolean SO_REUSEADDR_ON=false;
  
  /**
   * размер приемного буфера (по умолчанию 8192) 
   */
  public static int SO_RCVBUF=8192;

  /**
   * размер отсылающего буфера (по умолчанию 8192) 
   */
  public static int SO_SENDBUF=8192;

  /**
   * признак отключения задержки отправки пакетов (TCP_NODELAY) 
   */
  private static boolean SO_TCPNODELAY_ON=true;
  
  /**
   * признак использования защищенного сокета 
   */
  public static boolean SO_SECURE_ON=false;
  
  /**
   * признак использования архивирования 
   */
  public static boolean SO_ARCHIVE_ON=false;
  
  /**
   * время ожидания - таймаут соединения 
   */
  private static int SO_TIMEOUT=3000;
 
  /**
   * поток внутреннего цикла 
   */
	private static GeliOSInner innerCycle;

	/**
	 * признак очистки временного каталога 
	 */
	private static boolean BEG_CLEAR_TEMP=true;

	/**
	 * Any exception during startup or from the accept loop's setup is logged here and the method
	 * simply returns; it is not rethrown to the caller.
	 */
	public static void start(String... args)
	{
		logger.info("Start");
		
		setSystemPropertys();
   try
   {
    // BEG_CLEAR_TEMP is only known after the configuration is read, so clearing the temporary
    // directory must follow this call.
    load();
    if(BEG_CLEAR_TEMP)
    Utils.clearDirectory(Utils.getTempDir());

    innerCycle=startInnerCycle();
    // The monitor needs the inner loop's handle service, so it can only start after
    // startInnerCycle has returned.
    new Thread(new SystemMonitor(sessionList,innerCycle.getHandleService()),"SystemMonitor").start();
    
    // The socket is created unbound so that reuse-address and receive-buffer options are set
    // before bind; the backlog of pending connections is MAXDEPTH_QUEUE.
    fServer=createServerSocket();
    setServerSocketProperty();
    fServer.bind(new InetSocketAddress(SERVER_PORT), MAXDEPTH_QUEUE);    
    logger.info(	"\tbinding port: "+SERVER_PORT+"\n"+
					"\tsecurity socket: "+SO_SECURE_ON+"\n"+
					"\treceive buffer size: "+fServer.getReceiveBufferSize()+" b"+"\n"+
					"\toutput compression: "+SO_ARCHIVE_ON+"\n"+
					"\tread buffer timeout: "+fServer.getSoTimeout()+" msec"
				);
    
    // Created once and handed to every QueryHandler, so all connections share one pool that grows
    // and reuses threads on demand.
    Executor executor = Executors.newCachedThreadPool();  
    logger.info("gelios proxy server started");
    
    // With an accept timeout of zero, this loop leaves only when stop closes the socket; the
    // resulting accept exception is then not logged because isClosed is already true.
    while (!fServer.isClosed())
    {
     try
     {
      Socket client=fServer.accept();
      setSocketProperty(client);
      logger.info("Request: client = " + client + ", tcpNoDelay = " + client.getTcpNoDelay() + ", soTimeout = " + client.getSoTimeout()
					+ ", rcvBuf = " + client.getReceiveBufferSize() + ", sendBuf = " + client.getSendBufferSize());
      QueryHandler handler = new QueryHandler(client, executor);
      handler.execute();
     }
     catch (Exception ex)
     {
      if(!fServer.isClosed()) logger.error("Accept failed",ex);
     }
    } //while
    logger.info("gelios proxy server stopped");
   }//try
   catch(Exception e)
   {
    logger.info("Fatal Error (gelios face): "+e.toString());
    logger.info("Active threads = "+Thread.activeCount());
    logger.error("", e);
   }
  }
   
	public static void stop(String... args)
	{
		try
		{
    // Closing the socket first stops new connections from being accepted before the inner loop is
    // shut down.
    if (fServer!=null) fServer.close();
    if (innerCycle!=null) innerCycle.shutdown();
		}
		catch (IOException ex)
		{
			logger.error("", ex);
		}
  }
    
	public static void main(String ... args)
	{
		start(args);
  }
  
  public static Hashtable<String,HttpSession> getSessionlist()
  {
    return sessionList;
  }

	/*
	 * загрузка конфигурации
	 */
  private static void load() throws Exception
  {
   // A non-empty system property names the file; otherwise gelios_config.xml is read from the
   // working directory.
   String cfileName = System.getProperty(CONFIG_FILENAME_SYSTEM_PROPERTY);
   if (cfileName==null || cfileName.length()==0)
    cfileName = DEFAULT_CONFIG_FILENAME;
   loadConfig(cfileName);
  }
  
	private static void loadConfig(String configFileName)
	{
		XmlHandler xmlloader = new XmlHandler();
		try
		{
			xmlloader.readXml(new File(configFileName));
			logger.debug("read "+configFileName);

			// Every setting is optional and keeps its default when its tag is absent. A value that
			// fails to parse throws, which is caught below, so settings read before it stay
			// applied and all later ones keep their defaults.
			if (xmlloader.openTag("/COMMON/DEFAULT-INACTIVE-INTERVAL/[text]"))
			 DEFAULT_INACTIVE_INTERVAL = Integer.parseInt(xmlloader.getCurrent().getNodeValue());
			if (xmlloader.openTag("/COMMON/SERVER-PORT/[text]"))
			 SERVER_PORT = Integer.parseInt(xmlloader.getCurrent().getNodeValue());
			if (xmlloader.openTag("/COMMON/MAXDEPTH-QUEUE/[text]"))
			 MAXDEPTH_QUEUE = Integer.parseInt(xmlloader.getCurrent().getNodeValue());
			if (xmlloader.openTag("/COMMON/REMOTEGOALVMVER/[text]"))
			 REMOTEGOALVMVER = Integer.parseInt(xmlloader.getCurrent().getNodeValue());
			if (xmlloader.openTag("/COMMON/EXECGOALRES/[text]"))
			 ExecGoalRes = xmlloader.getCurrent().getNodeValue();
			if (xmlloader.openTag("/COMMON/SP-DISABLE-METADATA-CACHE/[text]"))
				StoredProcLegacy.disableMetadataCache = "true".equalsIgnoreCase(xmlloader.getCurrent().getNodeValue());
   
			// Debug logging stays on unless a DEBUG tag sets it otherwise; Boolean.valueOf yields
			// true only for "true" in any letter case.
			boolean debug = true;
			if (xmlloader.openTag("/COMMON/DEBUG/[text]"))
    		debug = Boolean.valueOf(xmlloader.getCurrent().getNodeValue());
   
			String logfolder = null;
		    if (xmlloader.openTag("/COMMON/LOG/[text]"))
				logfolder = xmlloader.getCurrent().getNodeValue();
			// Called even without a LOG tag, in which case the folder passed is null.
			zalratro.utils.Logger.setLogging(logfolder, debug);			
		    
		    if (xmlloader.openTag("/SOCKET-OPTIONS/SO-REUSEADDR/[text]"))
				SO_REUSEADDR_ON = new Boolean(xmlloader.getCurrent().getNodeValue()).booleanValue();
		    if (xmlloader.openTag("/SOCKET-OPTIONS/SO-RCVBUF/[text]"))
				SO_RCVBUF = new Integer(xmlloader.getCurrent().getNodeValue()).intValue();
		    if (xmlloader.openTag("/SOCKET-OPTIONS/SO-SENDBUF/[text]"))
				SO_SENDBUF = new Integer(xmlloader.getCurrent().getNodeValue()).intValue();
		    if (xmlloader.openTag("/SOCKET-OPTIONS/SO-TIMEOUT/[text]"))
				SO_TIMEOUT = new Integer(xmlloader.getCurrent().getNodeValue()).intValue();
		    if (xmlloader.openTag("/SOCKET-OPTIONS/SO-TCPNODELAY/[text]"))
				SO_TCPNODELAY_ON = new Boolean(xmlloader.getCurrent().getNodeValue()).booleanValue();
		    if (xmlloader.openTag("/SOCKET-OPTIONS/SO-SECURE/[text]"))
				SO_SECURE_ON = new Boolean(xmlloader.getCurrent().getNodeValue()).booleanValue();
    if (xmlloader.openTag("/SOCKET-OPTIONS/SO-ARCHIVE/[text]"))
				SO_ARCHIVE_ON = new Boolean(xmlloader.getCurrent().getNodeValue()).booleanValue();

    // If no SERVICE section exists the node stays null and is still passed to GeliOSInner.
    if (xmlloader.openTag("/SERVICE"))
				Service_Options_Node = xmlloader.getCurrent();
    
    // Without an ERROR-MAP section errmap stays null.
    if (xmlloader.openTag("/ERROR-MAP"))
     errmap = new ErrorMap(xmlloader.getCurrent());

    if(xmlloader.openTag("/MIME-MAP"))
			MimeMap.addContentType((Element)xmlloader.getCurrent());

    // Read last, so a parse failure in any earlier setting leaves temporary-directory clearing at
    // its default of true.
    if (xmlloader.openTag("/COMMON/BEG-CLEAR-TEMP/[text]"))
				BEG_CLEAR_TEMP = Boolean.valueOf(xmlloader.getCurrent().getNodeValue()).booleanValue();
			
			logger.info(configFileName + " loading [Ok]");
   }
   catch (Exception e)
   {
    logger.info(configFileName + " loading [Error]: "+e.toString());
    e.printStackTrace();
   }
  }
  
  /**
   * Starts the service loop on its own thread named ServiceThread and returns the handler so stop
   * can shut it down later. A constructor failure is logged and rethrown, which ends start.
   */
  private static GeliOSInner startInnerCycle() throws Exception
  {
   try
   {
    GeliOSInner handler = new GeliOSInner(Service_Options_Node);
    Thread handlethread = new Thread(handler,"ServiceThread");
    handlethread.start();
    logger.info("inner handle loop loading [Ok]");
    return handler;
   }
   catch (Exception ex)
   {
    logger.info("inner handle loop loading [Error]: "+ex.toString());
    throw ex;
   }
  }
  
  private static void setServerSocketProperty() throws SocketException
  {
   fServer.setReuseAddress(SO_REUSEADDR_ON);
   fServer.setReceiveBufferSize(SO_RCVBUF);
   // Zero disables the accept timeout, so accept blocks until a client connects or the socket is
   // closed.
   fServer.setSoTimeout(0);
  }
  
  private static void setSocketProperty(Socket client) throws SocketException
  {
   // Applied per client: reads on the connection time out after SO_TIMEOUT milliseconds, and
   // buffer sizes come from the configuration.
   client.setTcpNoDelay(SO_TCPNODELAY_ON);
      client.setSoTimeout(SO_TIMEOUT);
      client.setReceiveBufferSize(SO_RCVBUF); 
      client.setSendBufferSize(SO_SENDBUF);
  }
  
  private static void setSystemPropertys()
  {
   String PROTOCOL_HANDLER="com.sun.net.ssl.internal.www.protocol";
    String PROTOCOL_PACKAGES="java.protocol.handler.pkgs";
    String packages = System.getProperty(PROTOCOL_PACKAGES);
    if (packages == null)
    packages = PROTOCOL_HANDLER;
    else if (packages.indexOf(PROTOCOL_HANDLER)<0)
       packages = packages + "|" + PROTOCOL_HANDLER;
      System.setProperty( PROTOCOL_PACKAGES, packages);
  }
  
  
    private static ServerSocket createServerSocket() throws Exception
    {
     // With SO-SECURE off a plain unbound socket is returned; otherwise a TLS socket backed by the
     // local key store is built.
     if (!SO_SECURE_ON) return new ServerSocket();  //default socket
     String protocol = "TLS";
     String alg = "SunX509";
     SSLContext context = SSLContext.getInstance(protocol);
     // Null trust managers and a null random source make the context use the platform defaults for
     // both.
     context.init(createKeyStore(alg).getKeyManagers(), null, null);
     SSLServerSocketFactory factory = context.getServerSocketFactory();
     SSLServerSocket socket= (SSLServerSocket)factory.createServerSocket();
     // Enables exactly the factory's default cipher suites on the new socket.
     String[] cipherSuites = context.getServerSocketFactory().getDefaultCipherSuites();
     socket.setEnabledCipherSuites( cipherSuites );
     logger.info("init SSL socket [Ok]");
     return socket;
    }
    
    /*
     * Загрузка хранилища ключей (при отсутствии создается пустое,
     * ключ в него необходимо добавить с помощью keytool)
     */   
    private static KeyManagerFactory createKeyStore(String alg) throws Exception
    {
     // The key store file is resolved against the working directory.
     String keystoreFile = ".keystore";
     String keystoreType = "JKS";
     String keystorePass = "<keystore-password>";
     KeyStore store = KeyStore.getInstance( keystoreType );
     // When the file is missing, an empty JKS store is written first, so the following load always
     // reads from disk; such a store holds no key entry until one is added with keytool.
     if ( !(new File(keystoreFile)).exists())
      {       
         store.load( null, keystorePass.toCharArray());       
         store.store( new FileOutputStream( keystoreFile ),keystorePass.toCharArray());
         logger.info("create empty key storage [Ok]");
         logger.info("Warning! It is necessary generate key entry with the help of keytool.exe");
      }
     store.load( new FileInputStream( keystoreFile ),keystorePass.toCharArray());
     KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(alg);
     // The same password unlocks both the store and its keys.
     keyFactory.init( store, keystorePass.toCharArray() );
     logger.info("load key storage [Ok]");
     return keyFactory;
    }
}
