package zalratro.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * Заголовки HTTP: список пар имя-значение, имена без учета регистра.
 */
public class Headers implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String[]> list = new ArrayList<String[]>();

	/** Добавить значение заголовка */
	public void addHeader(String name, String value) {
		list.add(new String[] {name, value});
	}

	/** Заменить все значения заголовка одним */
	public void setHeader(String name, String value) {
		removeHeader(name);
		addHeader(name, value);
	}

	/** Удалить заголовок */
	public void removeHeader(String name) {
		list.removeIf(h -> h[0].equalsIgnoreCase(name));
	}

	/** Удалить все заголовки */
	public void removeAll() {
		list.clear();
	}

	public boolean containsHeader(String name) {
		return getHeader(name) != null;
	}

	/** Первое значение заголовка или null */
	public String getHeader(String name) {
		for (String[] h : list)
			if (h[0].equalsIgnoreCase(name))
				return h[1];
		return null;
	}

	/** Все значения заголовка */
	public String[] getHeaders(String name) {
		return list.stream().filter(h -> h[0].equalsIgnoreCase(name)).map(h -> h[1]).toArray(String[]::new);
	}

	/** Имена заголовков */
	public String[] getHeaderNames() {
		LinkedHashSet<String> t = new LinkedHashSet<String>();
		list.forEach(h -> t.add(h[0]));
		return t.toArray(new String[t.size()]);
	}

	/** Добавить заголовок Set-Cookie */
	public void addCookie(Cookie cookie) {
		StringBuilder t = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue() != null ? cookie.getValue() : "");
		if (cookie.getDomain() != null)
			t.append("; Domain=").append(cookie.getDomain());
		if (cookie.getPath() != null)
			t.append("; Path=").append(cookie.getPath());
		if (cookie.getMaxAge() >= 0)
			t.append("; Max-Age=").append(cookie.getMaxAge());
		if (cookie.getSecure())
			t.append("; Secure");
		addHeader("Set-Cookie", t.toString());
	}

	/** Строки заголовков "имя: значение\r\n" */
	@Override
	public String toString() {
		StringBuilder t = new StringBuilder();
		for (String[] h : list)
			t.append(h[0]).append(": ").append(h[1]).append("\r\n");
		return t.toString();
	}
}
