/*
 * Declares server calls that list distributions, read a product's version and update data, and
 * fetch its INI configuration.
 */
package zalratro.os.server.rintf;

import zalratro.os.RequestContext;
import zalratro.os.server.RemoteRef;

import java.util.Hashtable;

public interface DistribManager {
    
    RemoteRef getDistribList() throws Exception;
    Hashtable<String, Object> getVersion(String productID) throws Exception;
    /**
     * The client passes its current version ID and build number.
     */
    Hashtable<String, Object> getUpdate(String productID, String currentVersionID, int currentBuildNumber) throws Exception;
    String getINIFile(RequestContext rc, String productID) throws Exception;
    Hashtable<String,Hashtable<String,String>> getINIFileHashtable(String productID, String configurationID) throws Exception;

}
