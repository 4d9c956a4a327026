/*
 * Serves one fixed URL resource as a downloadable attachment for every request, whatever its path
 * or parameters. The request and response are wrapped in servlet adapters, and the response
 * wrapper is always closed. There is no application context, so getContext returns null.
 */
package zalratro.http.servlet.gwas;

import zalratro.http.HttpRequest;
import zalratro.http.HttpResponse;
import zalratro.http.servlet.HttpServletRequestImpl;
import zalratro.http.servlet.HttpServletResponseImpl;
import zalratro.http.servlet.ResponseBuilder;

import java.net.URL;
import java.util.Hashtable;

public class ResourceMapping implements WebApp {
	private final URL resource;
	private String name;

	public ResourceMapping(URL resource) {
		this.resource = resource;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void entryPoint(HttpRequest req, HttpResponse res, Hashtable<?, ?> params) throws Exception {
		HttpServletRequestImpl req1 = new HttpServletRequestImpl(req);
		HttpServletResponseImpl res1 = new HttpServletResponseImpl(res, null);
		try {
			ResponseBuilder.ok().data(resource).attachment().writeToResponse(req1, res1);
		} finally {
			res1.close();
		}
	}

	@Override
	public AppContext getContext() {
		return null;
	}

}
