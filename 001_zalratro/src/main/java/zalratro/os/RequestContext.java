/*
 * Remote view of one request, which a server uses to read it, send a response or SOAP fault, and
 * commit.
 */
package zalratro.os;

import zalratro.http.HttpRequest;
import zalratro.http.HttpResponse;

import java.rmi.Remote;

public interface RequestContext extends Remote {
	HttpRequest getRequest() throws Exception;
	HttpResponse getResponse() throws Exception;
	String getSessionId() throws Exception;
	void sendResponse(int code, String mime, byte[] data) throws Exception;
	void sendSOAPError(int code, String message, Throwable ex) throws Exception;
	void commit() throws Exception;
}
