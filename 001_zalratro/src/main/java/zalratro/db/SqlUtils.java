package zalratro.db;

import java.nio.charset.Charset;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Вспомогательные функции для типов и значений SQL
 */
public class SqlUtils {

	/**
	 * Тип SQL передается как BLOB (двоичные данные и длинный текст)
	 */
	public static boolean sqlTypeIsBlob(int sqlType) {
		switch (sqlType) {
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Тип SQL передается как строка unicode (string.uni)
	 */
	public static boolean sqlTypeIsUniString(int sqlType, boolean stringUni) {
		return stringUni && isString(sqlType);
	}

	private static boolean isString(int sqlType) {
		return sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.NCHAR || sqlType == Types.NVARCHAR;
	}

	/**
	 * Имя типа SQL из <code>java.sql.Types</code> (или его код)
	 */
	public static String sqlTypeToString(int sqlType) {
		for (JDBCType t : JDBCType.values()) {
			if (t.getVendorTypeNumber() == sqlType) {
				return t.getName();
			}
		}
		return String.valueOf(sqlType);
	}

	/**
	 * Имя колонки: метка (псевдоним), иначе имя
	 */
	public static String getColumnName(ResultSetMetaData meta, int column) throws SQLException {
		String label = meta.getColumnLabel(column);
		return label == null || label.isEmpty() ? meta.getColumnName(column) : label;
	}

	/**
	 * Значение Java в значение для JDBC: дата в Timestamp, Blob в байты
	 */
	public static Object java2sql(Object value) {
		if (value instanceof Blob) {
			return ((Blob) value).getBytes(false);
		}
		if (value != null && value.getClass() == java.util.Date.class) {
			return new Timestamp(((java.util.Date) value).getTime());
		}
		return value;
	}

	/**
	 * Приводит значение к типу SQL параметра: дату к DATE/TIME/TIMESTAMP,
	 * байты к строке в кодировке blob
	 */
	public static Object toSqlObject(Object value, int sqlType) {
		if (value instanceof java.util.Date) {
			long time = ((java.util.Date) value).getTime();
			switch (sqlType) {
				case Types.DATE:
					return new java.sql.Date(time);
				case Types.TIME:
					return new Time(time);
				case Types.TIMESTAMP:
					return new Timestamp(time);
			}
		}
		if (value instanceof byte[] && isString(sqlType)) {
			return new String((byte[]) value, Charset.forName(zalratro.utils.SqlUtils.BLOB_CHARSET));
		}
		return value;
	}

	/**
	 * Имя процедуры без номера версии (MSSQL отдает "имя;1")
	 */
	public static String filterProcName(String procName) {
		int i = procName.indexOf(';');
		return i < 0 ? procName : procName.substring(0, i);
	}

	/**
	 * Строка для подстановки внутри '...' в тексте SQL
	 */
	public static String quoteString(String value) {
		return value.replace("'", "''");
	}
}
