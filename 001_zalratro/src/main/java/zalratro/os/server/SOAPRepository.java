/*
 * A static registry, shared by every caller, that maps names to records. Each record holds an
 * interface class, an optional implementation class and per-method argument names. By default the
 * name is the interface's simple name. Registering a name that is already present throws. Lookups
 * of unknown names return null.
 */
package zalratro.os.server;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPRepository {
	private final static Logger logger = LoggerFactory.getLogger(SOAPRepository.class);
	
	public static SOAPRepositoryRecord registerInterface(Class intf) throws Exception {
		return registerInterface(intf, null);
	}

	public static SOAPRepositoryRecord registerInterface(Class intf, Class impl) throws Exception {
		return registerInterface( intf.getSimpleName(), intf, impl);
	}
	
	public static SOAPRepositoryRecord registerInterface(String name, Class intf, Class impl) throws Exception {
		if( containsInterface(name) ) {
			throw new Exception("Interface " + name + " already registered.");
		}
		
		SOAPRepositoryRecord info = new SOAPRepositoryRecord(name, intf, impl);
		map.put(name, info);
		logger.info("Interface " + name + " is registered.");
		return info;
	}

	public static boolean containsInterface(String name) {
		return map.containsKey(name);
	}
	
	public static SOAPRepositoryRecord findRepositoryRecord(String intfName) {
		return map.get(intfName);
	}
	
	/**
	 * This is declared after the methods, but it is set when the class loads, before any static
	 * method can run.
	 */
	private static Hashtable<String, SOAPRepositoryRecord> map = new Hashtable<String, SOAPRepositoryRecord>();
	
	public static class SOAPRepositoryRecord {
		private String name;
		private Class intf;
		private Class impl;
		
		// method_name#arg_index = argument_name
		private Hashtable<String, String> argNames = new Hashtable<String, String>();
		
		private SOAPRepositoryRecord(String name, Class intf, Class impl) {
			this.impl = impl;
			this.intf = intf;
			this.name = name;
		}

		public String getName() {
			return name;
		}
		
		public Class getIntf() {
			return intf;
		}
		
		/**
		 * False when the record was registered through the overload that has no implementation
		 * class.
		 */
		public boolean hasImpl() {
			return impl != null;
		}
		
		public Class getImpl() {
			return impl;
		}
		
		/**
		 * The key is the method name, then '#', then the zero-based position. Registering the same
		 * position again overwrites the earlier name.
		 */
		public void registerArgName(String methodname, int position, String name) {
			argNames.put(methodname + "#" + position, name);
		}
		
		/**
		 * For example, registerArgNames("find", "id", "name") stores find#0=id and find#1=name.
		 */
		public void registerArgNames(String methodName, String... args) {
			for(int i=0;i<args.length;++i) {
				argNames.put(methodName + "#" + i, args[i]);
			}
		}
		
		/**
		 * Returns the record's own table, so callers see later registrations.
		 */
		@SuppressWarnings("rawtypes")
		public Hashtable getArgNames() {
			return argNames;
		}
	}
}
