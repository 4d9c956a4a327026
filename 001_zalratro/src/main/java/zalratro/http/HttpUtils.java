package zalratro.http;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Вспомогательные функции HTTP.
 */
public class HttpUtils {

	/** Имя поля формы с кодировкой следующих за ним полей */
	public static final String XFORM_FIELD_CHARCODE = "_charset_";

	/** Формат даты HTTP (RFC 1123) */
	private static final DateTimeFormatter DATE_FORMAT =
		DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	/** Дата (мс) в формате HTTP */
	public static String fromDate(long date) {
		return DATE_FORMAT.format(Instant.ofEpochMilli(date));
	}

	/** Дата HTTP в мс или -1, если строка не является датой */
	public static long toDate(String s) {
		try {
			return ZonedDateTime.parse(s.trim(), DATE_FORMAT).toInstant().toEpochMilli();
		} catch (DateTimeParseException ex) {
			return -1;
		}
	}
}
