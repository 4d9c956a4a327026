package zalratro.http.servlet;

import zalratro.http.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Parameters is a map of String keys and String array values.
 * It is used to contain the query parameters submitted by an http request.
 */
public class Parameters {

	private final Hashtable<String, ParameterValues> map = new Hashtable<String, ParameterValues>();

	/**
	 * Разобрать параметры запроса.
	 * Если use_x_form_charset и задан параметр HttpUtils.XFORM_FIELD_CHARCODE, то следующие за ним
	 * параметры декодируются в указанной им кодировке. Этот параметр не попадает в набор запрошенных параметров.
	 * @param s Строка с параметрами запроса
	 * @param charset Кодировка для преобразования в регистр java
	 * @param use_x_form_charset Параметры перекодируются в дополнительную кодировку, переданную в форме
	 * @exception UnsupportedEncodingException Если кодировка не поддерживается
	 */
	public void parse(String s, String charset, boolean use_x_form_charset) throws UnsupportedEncodingException {
		// StringTokenizer skips empty tokens, so "a=1&&b" yields two. The value is decoded before
		// the name. Example: "a=1&a=2&b" gives a=["1","2"], b=[""]; a token without '=' keeps its
		// name undecoded.
		StringTokenizer st = new StringTokenizer(s, "&");
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			String value = "";
			int p = name.indexOf('=');
			if (p != -1) {
				value = URLDecoder.decode(name.substring(p + 1).trim(), charset);
				name = URLDecoder.decode(name.substring(0, p).trim(), charset);
			}
			// The form charset field changes the charset only for the tokens after it, and is not
			// stored as a parameter.
			if (use_x_form_charset && name.equalsIgnoreCase(HttpUtils.XFORM_FIELD_CHARCODE)) {
				charset = value;
			} else {
				addParameter(name, value);
			}
		}
	}

	/**
	 * Разобрать параметры запроса.
	 * @param s Строка с параметрами запроса
	 * @param charset Кодировка для преобразования в регистр java
	 * @exception UnsupportedEncodingException Если кодировка не поддерживается
	 */
	public void parse(String s, String charset) throws UnsupportedEncodingException {
		parse(s, charset, false);
	}

	/**
	 * Добавляет параметр запроса. Если параметр существует с тем же именем,
	 * то к существующим значениям добавляется новое.
	 */
	public void addParameter(String name, String value) {
		values(name).add(value);
	}

	/**
	 * Устанавливает значение параметра запроса. Если параметр существует с тем же именем,
	 * то существующие значения заменяются новым. Если параметр не существует,
	 * то он создается с заданным значением.
	 */
	public void setParameter(String name, String value) {
		values(name).set(value);
	}

	/**
	 * Возвращает TRUE, если существует параметр запроса с заданным именем, или FALSE в противном случае.
	 */
	public boolean containsParameter(String name) {
		return map.containsKey(name);
	}

	/**
	 * Возвращает параметры запроса в виде перечисления имен строк.
	 * Если запрос не имеет никаких параметров, возвращается
	 * пустое перечисление.
	 */
	public Enumeration<String> getParameterNames() {
		return map.keys();
	}

	/**
	 * Возвращает значение параметра запроса. Если параметр имеет более
	 * чем одно значение, возвращаемое значение является первым. Если параметр
	 * не существует, возвращает null.
	 */
	public String getParameter(String name) {
		// containsParameter is checked first because values() would otherwise create an empty
		// entry on lookup.
		return containsParameter(name) ? values(name).getValue() : null;
	}

	/**
	 * Возвращает все значения параметра запроса в виде массива строк,
	 * или null, если параметр не существует.
	 */
	public String[] getParameterValues(String name) {
		return containsParameter(name) ? values(name).getValues() : null;
	}

	/**
	 * Возвращает отображение параметра запроса. Ключи в отображении проименованы
	 * строками параметров. Значения в отображении являются String массивами,
	 * хранящими значения параметров.
	 */
	public Map<String, String[]> getParameterMap() {
		// A copy taken now: parameters added later are not reflected, and the returned map cannot
		// be modified.
		HashMap<String, String[]> t = new HashMap<String, String[]>();
		Enumeration<String> e = getParameterNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			t.put(name, getParameterValues(name));
		}
		return Collections.unmodifiableMap(t);
	}

	// ----------------------------------------------------------------
	// Utils (Private):
	// ----------------------------------------------------------------
	/**
	 * Возвращает параметр по имени или создает новый параметр, если не
	 * существует.
	 */
	private ParameterValues values(String name) {
		ParameterValues t = map.get(name);
		if (t == null) {
			t = new ParameterValues();
			map.put(name, t);
		}
		return t;
	}

	class ParameterValues {

		private final Vector<String> list = new Vector<String>();

		void add(String value) {
			list.add(value);
		}

		void set(String value) {
			list.clear();
			list.add(value);
		}

		String getValue() {
			return list.size() > 0 ? list.get(0) : null;
		}

		String[] getValues() {
			// Returns a new array, so callers cannot alter the stored values.
			String[] t = new String[list.size()];
			list.copyInto(t);
			return t;
		}
	}
}
