/*
 * Helpers for JDBC. prepareQuery turns named parameters into "?" and records their names in order.
 * expandInParameters takes that "?" form and name list and widens each "IN (?)" holding several
 * items into one "?" per item, keeping the name list and value map in step. The other methods read
 * lower-cased column labels and whole BLOB or CLOB contents.
 */
package zalratro.utils;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlUtils
{
  public static final String BLOB_CHARSET = "Cp1251";

  /**
   * Замена параметров вида "param" IN (?) на n параметров.
   */
  public static String expandInParameters(String sql, List<String> params, Map<String, Object> values)
  {
    // Group 1 is a quoted literal with '' escapes, copied as is so a "?" inside it is not counted.
    // Group 2 is whitespace, IN and "(?)" in any case. Group 3 is a lone "?".
    Matcher m = Pattern.compile("(?i)('(?:[^']|'')*')|(\\sin\\s*\\(\\s*\\?\\s*\\))|(\\?)").matcher(sql);
    // index is the params position of the last "?" passed, so params.get(index) names the current
    // one.
    int index = -1;
    StringBuffer buf = new StringBuffer();
    while (m.find()) {
      if (m.group(1) != null) {
        m.appendReplacement(buf, Matcher.quoteReplacement(m.group(1)));
      } else if (m.group(2) != null) {
        index++;
        String name = params.get(index); // параметр по ссылке PreparedStatement
        Collection<Object> val = Utils.toCollection(values.get(name));
        // A null or empty value keeps the single "?" and binds that name to null.
        if (val == null || val.isEmpty()) {
          m.appendReplacement(buf, m.group(2));
          values.put(name, null); // Задействуем null
          continue;
        }
        // Example: with params [a, b], b holding three items and "... a = ? and b in (?)", b is
        // removed at position 1. Then b[0], b[1] and b[2] are inserted at positions 1 to 3, giving
        // " IN (?,?,?)".
        params.remove(index); // Убираем из PreparedStatement
        index--;
        StringBuilder in = new StringBuilder();
        int i = 0;
        for (Object item : val) { // Кидаем параметры в PreparedStatement
          index++;
          String name1 = String.format("%s[%s]", name, i);
          // Underscores are added until the name is not already a key in values, so an existing
          // b[0] turns the new one into b[0]_.
          while (values.containsKey(name1)) {
            name1 = name1 + "_";
          }
          params.add(index, name1);
          values.put(name1, item);
          if (i > 0) {
            in.append(",");
          }
          in.append("?");
          i++;
        }
        // Group 2 began with the whitespace it matched, so the replacement starts with a space.
        m.appendReplacement(buf, String.format(" IN (%s)", in)); // IN из List в SQL
      } else if (m.group(3) != null) {
        index++;
        m.appendReplacement(buf, m.group(3));
      }
    }
    m.appendTail(buf);
    return buf.toString();
  }

  /**
   * Заменяет запрос в формате именованных параметров на запрос в формате
   * параметров JDBC, запомнив имена параметров. Поддерживает [] в имени
   * параметров. Кавычки '' не экранируются.
   *
   * @param sql запрос по данным
   * @param params наименования параметров в вызове JDBC
   * @return запрос, преобразованный к виду для вызова JDBC
   */
  public static String prepareQuery(String sql, List<String> params)
  {
    // params is cleared first, so it ends with exactly one name per emitted "?", in order.
    params.clear();
    StringBuffer buf = new StringBuffer();
    // The extra space lets a name at the very end stop on a non-name character; the space stays in
    // the result.
    char[] r = (sql + " ").toCharArray();
    boolean inQuotes = false; // Видим кавычки
    char quoteChar = 0;
    for (int i = 0; i < r.length; i++) {
      char ch = r[i];
      switch (ch) {
        case '\'':
        case '"':
          if (!inQuotes) {
            // открывающая кавычка
            quoteChar = ch;
            inQuotes = true;
          } else if (ch == quoteChar) {
            // закрывающая кавычка
            if (!(i + 1 < r.length && r[i + 1] == ch)) {
              inQuotes = false;
            } else { // два '' пропускаем дальше
              buf.append(ch);
              i++;
            }
          }
          break;
        case ':':
          if (!inQuotes) {
            int s = i + 1;
            i++;
            String name;
            // ":[name]" takes everything up to "]" as the name, so ":[a.b]" records "a.b"; with no
            // "]", IllegalArgumentException is thrown.
            if (r[i] == '[') { // Скобки
              s = i + 1;
              for (;;) {
                while (r[i] != ']') {
                  i++;
                  if (i >= r.length) {
                    throw new IllegalArgumentException("Неожиданный конец запроса");
                  }
                }
                break;
              }
              name = new String(r, s, i - s);
            } else { // Простое имя
              // A simple name runs over letters, digits and "_". i steps back so the loop's
              // increment lands on the character after the name.
              while (Character.isLetterOrDigit(r[i]) || r[i] == '_') {
                i++;
              }
              name = new String(r, s, i - s);
              i--;
            }
            buf.append("?");
            params.add(name);
            continue;
          }
      }
      buf.append(ch);
    }
    return buf.toString();
  }

  public static List<String> getResultSetColumns(ResultSet rs) throws SQLException
  {
    ResultSetMetaData md = rs.getMetaData();
    List<String> cols = new ArrayList<String>();
    for (int i = 0; i < md.getColumnCount(); i++) {
      // JDBC numbers columns from 1.
      cols.add(md.getColumnLabel(i + 1).toLowerCase());
    }
    return cols;
  }

  public static byte[] readBlob(Blob blob) throws Exception
  {
    InputStream in = blob.getBinaryStream();
    byte[] buf = new byte[(int) blob.length()];
    // Reads until length bytes are in; a stream that ends or returns 0 earlier throws.
    for (int rcv = 0; rcv < buf.length;) {
      int r = in.read(buf, rcv, buf.length - rcv);
      if (r <= 0) {
        throw new Exception("Ошибка чтения данных.");
      }
      rcv += r;
    }
    return buf;
  }

  public static char[] readClob(Clob clob) throws Exception
  {
    Reader in = clob.getCharacterStream();
    char[] buf = new char[(int) clob.length()];
    for (int rcv = 0; rcv < buf.length;) {
      int r = in.read(buf, rcv, buf.length - rcv);
      if (r <= 0) {
        throw new Exception("Ошибка чтения данных.");
      }
      rcv += r;
    }
    return buf;
  }

}
