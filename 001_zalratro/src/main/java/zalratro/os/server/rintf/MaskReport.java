/*
 * Declares one remote call that runs a mask report with parameters and ranges.
 */
package zalratro.os.server.rintf;

import java.util.Hashtable;

/**
 * Интерфейс мастер-репорта
 */
public interface MaskReport extends RemoteInterface {
  String execute(String dispatchId, Hashtable parameters, MaskReportRange[] ranges) throws Exception;
}
