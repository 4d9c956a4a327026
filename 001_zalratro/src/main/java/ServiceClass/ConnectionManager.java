/*
 * Registers connection factories under alias names and builds a text report of the pools held in
 * its own table, with one heading per alias followed by that pool's details.
 */
package ServiceClass;

import Servlets.AliasInfo;

import zalratro.dbcp.ConnectionPool;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionManager extends zalratro.dbcp.ConnectionManager {
	private final Hashtable list = new Hashtable();

	public void setAlias(AliasInfo aliasInfo) throws Exception {
		registerAlias(aliasInfo.name, aliasInfo.createConnectionFactory());
	}
	
	public String displayInfo() {
		String ret = "ConnectionManager (" + getClass().getName() + ")\r\n";
		String alias;
		for(Enumeration e = list.keys() ; e.hasMoreElements() ;) {
			alias = (String) e.nextElement();
			
			ret += "(*" + alias + "*)\r\n";
			
			ret += ((ConnectionPool) list.get(alias)).displayInfo() + "\r\n";
		}
		return ret; 
	}

	public String toString() {
		return displayInfo();
	}
}
