/*
 * Common entry point and context accessor for every application the manager dispatches requests
 * to.
 */
package zalratro.http.servlet.gwas;

import zalratro.http.HttpRequest;
import zalratro.http.HttpResponse;

import java.util.Hashtable;

public interface WebApp {
	void entryPoint(HttpRequest req, HttpResponse res, Hashtable<?, ?> params) throws Exception;
	AppContext getContext();
}
