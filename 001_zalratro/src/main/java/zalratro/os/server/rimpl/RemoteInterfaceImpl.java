/*
 * Base for remote objects: activate stores the SessionContext, and release asks that context to
 * drop this object's reference, so activate must come first.
 */
package zalratro.os.server.rimpl;

import zalratro.os.server.SessionContext;
import zalratro.os.server.rintf.RemoteInterface;

public class RemoteInterfaceImpl implements RemoteInterface {
	protected SessionContext context;
	
	@Override
	public void activate(SessionContext context) {
		this.context = context;
		
	}
	@Override
	public SessionContext getSessionContext() {
		return context;
	}
	@Override
	public void release() {
		context.removeRef(this);
	}
	
}
