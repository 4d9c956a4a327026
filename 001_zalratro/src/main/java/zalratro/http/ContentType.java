package zalratro.http;

/**
 * Значение заголовка Content-Type: тип содержимого и кодировка.
 */
public class ContentType {

	/** Тип содержимого без параметров или null */
	private String type = null;
	/** Кодировка или null */
	private String charset;

	/**
	 * @param charset кодировка по умолчанию (может быть null)
	 */
	public ContentType(String charset) {
		this.charset = charset;
	}

	/**
	 * Разобрать заголовок вида "text/html; charset=utf-8".
	 * Если кодировка в заголовке не указана, сохраняется прежняя.
	 */
	public void parseHeader(String header) {
		type = null;
		if (header == null)
			return;
		String[] t = header.split(";");
		type = t[0].trim();
		for (int i = 1; i < t.length; i++) {
			String p = t[i].trim();
			if (p.regionMatches(true, 0, "charset=", 0, 8))
				charset = p.substring(8).trim().replace("\"", "");
		}
	}

	/** Заголовок из типа и кодировки */
	public String formatHeader() {
		return charset != null ? type + "; charset=" + charset : type;
	}

	/** Тип не задан */
	public boolean isNull() {
		return type == null;
	}

	public String getContentType() {
		return type;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
}
