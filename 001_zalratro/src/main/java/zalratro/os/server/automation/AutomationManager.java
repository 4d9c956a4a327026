/*
 * Remote interface whose one operation creates a new automation object.
 */
package zalratro.os.server.automation;

import zalratro.os.server.RemoteRef;
import zalratro.os.server.rintf.RemoteInterface;

public interface AutomationManager extends RemoteInterface {

	public RemoteRef create();

}
