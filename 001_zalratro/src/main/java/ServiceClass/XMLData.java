/*
 * Parses one data-source element into public fields. These are the required name and a source path
 * with its kind: local file, remote URL or database resource, picked in that priority order when
 * several attributes are present. URLs may also carry a cache lifetime, and the element's child
 * nodes are kept.
 */
package ServiceClass;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLData {

  public final static int URL_LOCAL = 1;
  public final static int URL_REMOTE = 2;
  public final static int URL_DATABASE = 3;
  public String name = null;
  public String fileName = null;
  public int typeURL = URL_LOCAL;
  public long cacheTime = 0L;
  public NodeList nodes = null;

  public void load(Element node) throws Exception {
    if (!node.hasAttribute("name")) {
      throw new Exception("отсутствует атрибут: name");
    }
    name = node.getAttribute("name");

    if (node.hasAttribute("filename")) {
      fileName = node.getAttribute("filename");
      typeURL = URL_LOCAL;
    }
    else if (node.hasAttribute("url")) {
      fileName = node.getAttribute("url");
      typeURL = URL_REMOTE;

      if (node.hasAttribute("cache-time")) {
        // cache-time is a whole number with an optional unit suffix s, m, h or d, and no suffix
        // means minutes. For example, 90s gives 90 × 1000 = 90000 ms and 2h gives 7200000 ms. A
        // negative number becomes 0, and non-numeric text makes parseInt throw
        // NumberFormatException.
        String t = node.getAttribute("cache-time");
        long ml = 60000L;
        if (t.endsWith("s")) {
          t = t.substring(0, t.length() - 1);
          ml = 1000L;
        }
        else if (t.endsWith("m")) {
          t = t.substring(0, t.length() - 1);
          ml = 60000L;
        }
        else if (t.endsWith("h")) {
          t = t.substring(0, t.length() - 1);
          ml = 3600000L;
        }
        else if (t.endsWith("d")) {
          t = t.substring(0, t.length() - 1);
          ml = 86400000L;
        }
        int p = Integer.parseInt(t);
        if (p < 0) {
          p = 0;
        }
        cacheTime = ml * p;
      }
    }
    else if (node.hasAttribute("resource")) {
      fileName = node.getAttribute("resource");
      typeURL = URL_DATABASE;
    }
    else {
      throw new Exception("Не указан тип источника данных '" + name + "'.");
    }
    // A DOM NodeList is live, so it reflects later changes to this element's children.
    nodes = node.getChildNodes();
  }
}
