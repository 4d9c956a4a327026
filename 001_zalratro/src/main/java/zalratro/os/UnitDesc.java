package zalratro.os;

import zalratro.os.server.ServerImpl;
import zalratro.os.server.automation.JacobLibraryTest;
import zalratro.os.server.rimpl.HostInfo;
import zalratro.os.server.rmi.RemoteServerFactory;
import zalratro.os.server.rmi.RemoteServerFactoryImpl;
import zalratro.utils.Utils;

import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.Naming;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Describes one computing unit, either local or reached through the RMI registry at host:port. It
 * also holds the unit's session limit, its client host restrictions and its load statistics.
 */
public class UnitDesc implements Serializable {
	private final static Logger logger = LoggerFactory.getLogger(UnitDesc.class);
	
	
	private final static long serialVersionUID = 1L;

	private final boolean remoteFlag;

	private final String host;
	private final int port;
	/**
	 * Default limit for remote calls in getHostInfo, in msec.
	 */
	private long waitTimeout = 100;
	
	private final Vector<InetAddress> hosts = new Vector<InetAddress>();

	private boolean initialized = false;
	
	/**
	 * No session limit unless a maxSessionIsAlive restriction sets one.
	 */
	private int maxSessionCount = Integer.MAX_VALUE;
	private int sessionCount = 0;
	
	private long commonTime = 0;
	/**
	 * Until the setters are called, max and min report Long.MIN_VALUE and Long.MAX_VALUE.
	 */
	private long maxTime = Long.MIN_VALUE;
	private long minTime = Long.MAX_VALUE;
	/**
	 * Starts at 1 so that getAvgLoadingUnit never divides by zero before any sample is taken.
	 */
	private int sampleCount = 1;
	
	private RemoteServerFactory localFactory;
	
	public UnitDesc(Element options, ComputingUnits owner) throws Exception {
		// Only the literal "true", in any case, makes the unit remote. A missing attribute means a
		// local unit.
		remoteFlag = "true".equalsIgnoreCase( options.getAttribute("remote") );
		
		if ( remoteFlag ) {
			if ( !options.hasAttribute("host") )
				throw new Exception("Отсутствует атрибут 'host'.");
	
			// Leading and trailing slashes are stripped, e.g. "//srv01/" becomes "srv01", because
			// getName adds "//" itself.
			host = normalizeHostName( options.getAttribute("host") );
			if( options.hasAttribute("port") ) {
				port = Integer.parseInt( options.getAttribute("port") );
			}
			else {
				// 1099 is the default RMI registry port.
				port = 1099;
			}
		} else {
			host = "localhost";
			port = 1099;
		}
		
		if( options.hasAttribute("waitTimeout") ) {
			try {
				setWaitTimeout( Long.parseLong( options.getAttribute("waitTimeout") ) );
			}
			catch(Exception ex){
				logger.error("", ex);
			}
		}
		
		NodeList list = options.getElementsByTagName("restriction");
		for (int i = 0; i < list.getLength(); ++i) {
			Element t = (Element)list.item(i);
			// Each restriction element must carry maxSessionIsAlive or onlyHost, checked in that
			// order. Any other element aborts construction. A later maxSessionIsAlive overwrites
			// an earlier one.
			if( t.hasAttribute("maxSessionIsAlive") ) {
				maxSessionCount = Integer.parseInt( t.getAttribute("maxSessionIsAlive") );
			}
			else if( t.hasAttribute("onlyHost") ) {
				// A host name may resolve to several addresses, and each one is registered with
				// the owner and recorded here.
				InetAddress[] addr = InetAddress.getAllByName(t.getAttribute("onlyHost"));
				for (int j=0;j<addr.length;++j){
					owner.setRestrictionHost(addr[j], this);
					hosts.add(addr[j]);
				}
			}
			else {
				throw new Exception("Неизвестный тип ограничения.");
			}
		}
	}
	
	public void setWaitTimeout(long waitTimeout) {
		if( waitTimeout < 1 ) 
			throw new IllegalArgumentException("waitTimeout < 1");
		this.waitTimeout = waitTimeout;
	}
	
	public long getWaitTimeout() {
		return waitTimeout;
	}
	
	private static String normalizeHostName(String s) {
		s = s.replaceAll("^\\/+|\\/+$", "");
		return s;
	}

	/**
	 * Возвращает описание из полей host и port
	 */
	@Override
	public String toString() {
		return String.format("[ host=%s, port=%s ]", host, port);
	}

	/**
	 * Возвращает коммуникационное имя для фабрики вычислительных экземпляров
	 */
	public String getName() {
		// E.g. host "srv01" and port 1099 give "//srv01:1099/" followed by RMI_REG_NAME.
		return String.format("//%s:%s/%s", host, port, RemoteServerFactory.RMI_REG_NAME);
	}
	
	/**
	 * Возвращает фабрику вычислительных экземпляров
	 * {@link RemoteServerFactory}
	 */
	public RemoteServerFactory getServerFactory() throws Exception {
		if (remoteFlag) {
			// A remote factory is looked up again on every call. The local factory is created once
			// and reused.
			return (RemoteServerFactory)Naming.lookup( getName() );
		}
		else {
			if(localFactory == null) {
				localFactory = new RemoteServerFactoryImpl();
			}
			return localFactory;
		}
	}

	/**
	 * создает экземпляр
	 * @param handler - owner
	 * @param options - параметры для инициализации объекта
	 * @return возвращает экземпляр вычислительного модуля (класс с реализацией интерфейса Server)
	 * @throws Exception
	 */
	public Server createComputingUnit(HandleService handler, Element options) throws Exception {
		Server server = getServerFactory().newRemoteServer();
		// Only a local ServerImpl receives the handler's service list.
		if (!remoteFlag && server instanceof ServerImpl) {
			((ServerImpl)server).setServicesList( handler.getServices() );
		}
		// Only the first server created through this descriptor gets init(options). Servers
		// created later are returned without it.
		if( !initialized ) {
			server.init(options);
			initialized = true;
		}
		return server;
	}

	/**
	 * Извещает об статусе сервера
	 * @return true - если сервер доступен, иначе false
	 * @throws Exception
	 * @see HostInfo#isAvailable()
	 */
	public boolean isAvailable() throws Exception {
		return getHostInfo().isAvailable();
	}
	
	/**
	 * Возвращает полную информацию по серверу.
	 * если удаленный вызов не отвечает в течении 'waitTimeout' msec, то
	 * принудительно обрубается удаленный вызов.
	 * @return {@link HostInfo}
	 * @throws Exception
	 * @see HostInfo#getNotAvailable()
	 * @see UnitDesc#setWaitTimeout(long)
	 * @see UnitDesc#getWaitTimeout()
	 */
	public HostInfo getHostInfo() throws Exception {
		if (remoteFlag) {
			// The remote query is bounded by waitTimeout. If no answer comes in time,
			// HostInfo.getNotAvailable() is used as the result.
			return Utils.call(new Callable<HostInfo>(){
				@Override
				public HostInfo call() throws Exception {
					return getServerFactory().getHostInfo();
				}
			}, waitTimeout, HostInfo.getNotAvailable());
		}
		else {
			return HostInfo.getLocalInstance();
		}
	}

	/**
	 * Возвращает признак, указывающий на то, что может ли данная 
	 * платформа поддерживать интерфейс com.jacob.activeX.ActiveXComponent
	 * @return признак поддержки интерфейса com.jacob.activeX.ActiveXComponent
	 * @see zalratro.os.server.automation.JacobLibraryTest
	 */
	public boolean isAutomationSupport() throws Exception {
		if (remoteFlag) {
			return getServerFactory().isAutomationSupport();
		}
		return JacobLibraryTest.isLoaded();
	}
	
	/**
	 * Определяется количество доступных ресурсом вычислительного узла.
	 * @return Определяется количество доступных ресурсом вычислительного узла.
	 */
	public int getFreeResourceCount() {
		// Becomes negative if incResource is called past the limit. Without a restriction it
		// counts down from Integer.MAX_VALUE.
		return (maxSessionCount - sessionCount);
	}
	
	/**
	 * определяется ограничение на количество сессий
	 */
	public int getRestrictionSession() {
		return maxSessionCount;
	}

	/**
	 * увеличить счетчик сессий
	 */
	public void incResource() {
		sessionCount++;
	}
	
	/**
	 * уменьшить счетчик сессий
	 */
	public void decResource() {
		sessionCount--;
	}
	
	public long getAvgLoadingUnit() {
		// Integer division, e.g. commonTime 250 over 3 samples gives 83. setSampleCount(0) makes
		// this throw ArithmeticException.
		return commonTime / sampleCount;
	}
	
	public long getMaxLoadingUnit() {
		return maxTime;
	}
	
	public long getMinLoadingUnit() {
		return minTime;
	}
	
	public long getLoadingSampleCountUnit() {
		return sampleCount;
	}

	public int getSessionCountUnit() {
		return sessionCount;
	}
	
	public String getHost() {
		return host;
	}
	
	public boolean isRemote(){
		return remoteFlag;
	}
	
	public int getPort() {
		return port;
	}
	
	public InetAddress[] getRestrictionHosts() {
		InetAddress[] ret = new InetAddress[ hosts.size() ]; 
		return hosts.toArray(ret);
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public void incSampleCount() {
		sampleCount++;
	}
	
	public void incCommonTime(long avgTime) {
		commonTime += avgTime;
	}
	
	public long getCommonTime(){
		return commonTime;
	}
}
