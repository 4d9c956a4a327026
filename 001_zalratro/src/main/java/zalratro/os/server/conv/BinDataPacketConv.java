/*
 * Extends the Blob converter for BinDataPacket values. The base class writes and reads the Base64
 * CDATA payload and the pack flag, and this class adds packet state on the same element as
 * attributes.
 */
package zalratro.os.server.conv;

import zalratro.os.server.BinDataPacket;
import zalratro.xml.xsd.TypeDesc;

import org.w3c.dom.Element;

public class BinDataPacketConv extends BlobConv {
  public BinDataPacketConv(TypeDesc typeDesc) {
    super(typeDesc);
  }

  /**
   * Записываем в заданный XML-элемент (node) XML-представление
   * объекта obj на JAVA
   */
  public Element java2Node(String name, Element root, Object obj) {
    // The base call creates and appends the element even for a null object, so a null packet
    // yields an element without eof, recordcount or sqlquery.
    Element node = super.java2Node(name, root, obj);
    if (obj != null) {
      BinDataPacket bindp = (BinDataPacket) obj;
      node.setAttribute("eof", String.valueOf( bindp.isEof() ));
      node.setAttribute("recordcount", Integer.toString(bindp.getRecordCount()));
      
      if (bindp.getSqlquery() != null) {
          node.setAttribute("sqlquery", Integer.toString( bindp.getSqlquery().getHandle() ));
      }
    }
    return node;
  }

  /**
   * Читаем заданный XML-элемент (node) с возвратом Java-объекта
   */
  public Object node2Java(Element  node) throws Exception {
    Object obj = super.node2Java( node );
    if (obj == null) {
      return null;
    }
    BinDataPacket bindp = (BinDataPacket) obj;
    // A missing eof attribute reads as an empty string, so eof becomes false. A missing
    // recordcount leaves the count as the base object holds it.
    bindp.setEof( "true".equalsIgnoreCase(node.getAttribute("eof")) );
    if (node.hasAttribute("recordcount")) {
      bindp.setRecordCount(Integer.parseInt(node.getAttribute("recordcount")));
    }
    return obj;
  }
}
