/*
 * For each call, builds a new AutomationImpl, activates it with this session's context, and
 * returns it wrapped in a RemoteRef.
 */
package zalratro.os.server.automation;

import zalratro.os.server.RemoteRef;
import zalratro.os.server.rimpl.RemoteInterfaceImpl;

public class AutomationManagerImpl extends RemoteInterfaceImpl
	implements AutomationManager {

	public RemoteRef create() {
		Automation automation = new AutomationImpl();
		automation.activate(getSessionContext());
		return new RemoteRef(automation);
	}

}
