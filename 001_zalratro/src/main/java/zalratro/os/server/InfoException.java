/*
 * A checked exception; the wrapping constructor takes its message from the cause.
 */
package zalratro.os.server;

public class InfoException extends Exception {
	private static final long serialVersionUID = 1L;

	public InfoException(String message) {
		super(message);
	}

	public InfoException(Throwable th) {
		super(th.getMessage(), th);
	}
}
