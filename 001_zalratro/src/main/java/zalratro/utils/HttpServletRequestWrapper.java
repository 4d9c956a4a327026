package zalratro.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Обёртка запроса с подменой параметров.
 */
public class HttpServletRequestWrapper extends javax.servlet.http.HttpServletRequestWrapper {
	private final Map<String, String[]> params;

	@SuppressWarnings("unchecked")
	public HttpServletRequestWrapper(HttpServletRequest req) {
		super(req);
		params = new HashMap<String, String[]>(req.getParameterMap());
	}

	public void setParameter(String name, String value) {
		params.put(name, new String[] {value});
	}

	public void setParameters(Map<String, String> p) {
		for (Map.Entry<String, String> e : p.entrySet())
			setParameter(e.getKey(), e.getValue());
	}

	public String getParameter(String name) {
		String[] v = params.get(name);
		return v != null && v.length > 0 ? v[0] : null;
	}

	public String[] getParameterValues(String name) {
		return params.get(name);
	}

	public Map getParameterMap() {
		return Collections.unmodifiableMap(params);
	}

	public Enumeration getParameterNames() {
		return Collections.enumeration(params.keySet());
	}
}
