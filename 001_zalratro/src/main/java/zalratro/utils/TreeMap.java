/*
 * Stores values in a tree keyed by path segments. A key is split on the literal keySeparator and
 * each segment leads to a child node, so "a/b" and "a/c" share the node for "a". get walks the
 * exact path, and bestMatchKey returns the longest prefix of a key that ends on a node holding a
 * value.
 */
package zalratro.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TreeMap<T>
{

  private final String keySeparator;
  /**
   * When true, empty segments are ignored, so "/a//b" and "a/b" reach the same node.
   */
  private final boolean skipEmptyItems;
  private final TreeNode root = new TreeNode();

  public TreeMap(String keySeparator, boolean skipEmptyItems)
  {
    this.keySeparator = keySeparator;
    this.skipEmptyItems = skipEmptyItems;
  }

  public TreeMap()
  {
    this("/", true);
  }

  public void put(String key, T value)
  {
    TreeNode node = root;
    for (String t : split(key)) {
      if (skipEmptyItems && t.isEmpty()) {
        continue;
      }
      TreeNode next = node.children.get(t);
      if (next == null) {
        next = new TreeNode();
        node.children.put(t, next);
      }
      node = next;
    }
    // A null value makes the key look absent to get and bestMatchKey.
    node.value = value;
  }

  public T get(String key)
  {
    TreeNode node = root;
    for (String t : split(key)) {
      if (skipEmptyItems && t.isEmpty()) {
        continue;
      }
      node = node.children.get(t);
      if (node == null) {
        return null;
      }
    }
    return node.value;
  }

  public String bestMatchKey(String key)
  {
    // Example: with a value at "a/b", the key "a/b/c/d" gives "a/b". Segments after the last
    // valued node are dropped, the result has no leading separator, and it is empty when nothing
    // matches.
    List<String> data = new ArrayList<String>();
    List<String> tmp = new ArrayList<String>();
    TreeNode node = root;
    for (String t : split(key)) {
      if (skipEmptyItems && t.isEmpty()) {
        continue;
      }
      node = node.children.get(t);
      if (node == null) {
        break;
      }
      tmp.add(t);
      if (node.value != null) {
        data.addAll(tmp);
        tmp.clear();
      }
    }
    return join(data);
  }

  public void clear()
  {
    clear(root);
  }

  private void clear(TreeNode node)
  {
    // Only values are cleared; the nodes stay, and later puts reuse them.
    node.value = null;
    for (TreeNode t : node.children.values()) {
      clear(t);
    }
  }

  private String[] split(String path)
  {
    // Pattern.quote makes the separator literal; String.split also drops trailing empty segments.
    return path.split(Pattern.quote(keySeparator));
  }

  private String join(Collection<String> data)
  {
    StringBuilder buf = new StringBuilder();
    for (String t : data) {
      if (buf.length() > 0) {
        buf.append(keySeparator);
      }
      buf.append(t);
    }
    return buf.toString();
  }

  private class TreeNode
  {

    private T value;
    private final Map<String, TreeNode> children = new HashMap<String, TreeNode>();

    public TreeNode()
    {
    }

  }
}
