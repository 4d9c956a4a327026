package zalratro.os.server.automation;

import com.jacob.com.Dispatch;

public interface CallHook {
	public boolean hook(Dispatch object, String method, Object[] params);
}
