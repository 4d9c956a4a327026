/*
 * Describes a host by processor architecture, OS name, OS version and processor count. It does
 * this through two shared instances built when the class loads: one filled from the running JVM's
 * system properties and Runtime, the other with "-" placeholders and zero processors. isAvailable
 * tells the two apart.
 */
package zalratro.os.server.rimpl;

import java.io.Serializable;

public class HostInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final boolean available;

	public final String os_arch;
	public final String os_name;
	public final String os_version;
	public final int available_processors;

	private final static HostInfo localInstance =new HostInfo(true);
	private final static HostInfo notAvailable = new HostInfo(false);
	public static HostInfo getLocalInstance(){
		return localInstance;
	}

	public static HostInfo getNotAvailable(){
		return notAvailable;
	}
	private HostInfo(boolean available){
		this.available=available;
		if (available){
			os_arch=System.getProperty("os.arch");
			os_name=System.getProperty("os.name");
			os_version=System.getProperty("os.version");
			available_processors=Runtime.getRuntime().availableProcessors();
		} else {
			os_arch="-";
			os_name="-";
			os_version="-";
			available_processors=0;
		}
	}

	public boolean isAvailable() {
		return available;
	}
}
