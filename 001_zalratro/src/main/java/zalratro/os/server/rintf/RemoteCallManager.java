/*
 * Declares remote calls that compile a named goal and later run it, returning bytes.
 */
package zalratro.os.server.rintf;

public interface RemoteCallManager extends RemoteInterface {
	/** Скомпилировать макропереход*/
	boolean remoteGoalCompile(String goalName, String hInf) throws Exception;
	/** Выполнить записанный ранее макропереход*/
	byte[] remoteGoalRun(String goalName, String design, boolean exportData, byte[] hInfRun) throws Exception;

}
