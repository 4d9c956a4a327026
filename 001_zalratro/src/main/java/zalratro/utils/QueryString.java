/*
 * Keeps an ordered list of name/value pairs and renders it as a UTF-8 URL-encoded query string.
 * Incoming text is split into pairs by parse, and those pairs are either appended or used to
 * replace existing names. toString joins the current list with "&", and both append and replace
 * return that text. A null value stands for a bare name with no "=".
 */
package zalratro.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryString
{

  private final String enc = "utf-8";
  /**
   * Pairs stay in insertion order, and a name may appear several times.
   */
  private final List<Param> data = new ArrayList<Param>();

  public QueryString()
  {
  }

  public QueryString(String source)
  {
    this();
    append(source);
  }

  private class Param
  {

    String name;
    String value;

    Param(String name, String value)
    {
      this.name = name;
      this.value = value;
    }

  }

  private List<Param> parse(String str)
  {
    List<Param> ret = new ArrayList<Param>();
    // Limit -1 keeps empty pieces; empty names are then skipped, so "&&" adds nothing.
    for (String x : str.split("&", -1)) {
      String[] y = x.split("=", -1);
      if (y.length > 0 && !y[0].isEmpty()) {
        // Each extra "=" piece becomes its own pair with the same name: "a=1=2" gives a=1 and a=2,
        // "a=" gives an empty value, and a plain "a" gives null.
        if (y.length > 1) {
          for (int i = 1; i < y.length; i++) {
            ret.add(new Param(decode(y[0]), decode(y[i])));
          }
        } else {
          ret.add(new Param(decode(y[0]), null));
        }
      }
    }
    return ret;
  }

  public void append(String name, String value)
  {
    data.add(new Param(name, value));
  }

  public void remove(String name)
  {
    for (Iterator<Param> i = data.iterator(); i.hasNext();) {
      Param x = i.next();
      if (x.name.equals(name)) {
        i.remove();
      }
    }
  }

  public String append(String str)
  {
    if (str == null) {
      return toString();
    }
    List<Param> add = parse(str);
    for (Iterator<Param> i = add.iterator(); i.hasNext();) {
      Param t = i.next();
      // Names starting with "!" are dropped here; only replace gives them a meaning.
      if (t.name.startsWith("!")) {
        i.remove();
      }
    }
    data.addAll(add);
    return toString();
  }

  public String replace(String str)
  {
    if (str == null) {
      return toString();
    }
    List<Param> add = parse(str);
    for (Iterator<Param> i = add.iterator(); i.hasNext();) {
      Param t = i.next();
      // A "!" name only deletes: it leaves the parsed list, loses its "!", and every pair with
      // that name is removed. So "!a" clears all a, while "a=5" clears all a and then adds a=5.
      if (t.name.startsWith("!")) {
        i.remove();
        t.name = t.name.substring(1);
      }
      remove(t.name);
    }
    data.addAll(add);
    return toString();
  }

  public QueryString newQuery()
  {
    QueryString copy = new QueryString();
    // The copy gets its own list but shares the Param objects.
    copy.data.addAll(data);
    return copy;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    for (Param t : data) {
      if (buf.length() > 0) {
        buf.append("&");
      }
      buf.append(encode(t.name));
      if (t.value != null) {
        buf.append("=").append(encode(t.value));
      }
    }
    return buf.toString();
  }

  private String encode(String str)
  {
    try {
      return URLEncoder.encode(str, enc);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private String decode(String str)
  {
    try {
      return URLDecoder.decode(str, enc);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

}
