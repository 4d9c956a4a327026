/*
 * Builds a DOM document from the callbacks that DfmParser.bypass makes while walking a parsed
 * object tree. A "form" root holds nested "object" elements, each with class, optional name and
 * ordModifier attributes. Their "property" elements carry a name and a numeric type attribute,
 * plus either a text value or "item" children. The field parent tracks the element that receives
 * new objects and properties. The field curr tracks the open set, list or collection property that
 * receives items, so callbacks must arrive in properly nested start/end order.
 */
package zalratro.dfm;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Dfm2Xml implements Iteration {

  /**
   * The document is either supplied by the caller or created empty, and getXml returns it after
   * the traversal.
   */
  private Document xml;
  private Element root;
  /**
   * parent moves down on startObject and back up on endObject; curr is non-null only between
   * startProperty of a set, list or collection and the matching endProperty.
   */
  private Element parent, curr;

  public Dfm2Xml(Document xml) {
    this.xml = xml;
  }

  public Dfm2Xml() throws ParserConfigurationException {
    this.xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#start()
  */
  public void start() throws DfmParserException {
    // Under DOM rules a document holds one document element, so start expects a document that does
    // not have one yet.
    this.xml.appendChild(this.xml.createElement("form"));
    this.root = this.xml.getDocumentElement();
    this.parent = this.root;
  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#end()
  */
  public void end() throws DfmParserException {
    // Each startObject must be matched by an endObject; otherwise parent is left below the root
    // and the traversal is rejected.
    if(this.parent!=this.root)
      throw new DfmParserException("Dfm2Xml: Dfm structure corrupt");
  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#startObject(zalratro.dfm.ObjectImage)
  */
  public void startObject(final ObjectImage image) throws DfmParserException {
    // The new object element becomes parent, so its properties and child objects nest inside it
    // until endObject climbs back through getParentNode.
    this.parent = (Element)this.parent.appendChild(this.xml.createElement("object"));
    this.parent.setAttribute("class", image.getClsName());
    if (image.getObjName() != null)
      this.parent.setAttribute("name", image.getObjName());
    this.parent.setAttribute("ordModifier", String.valueOf(image.getOrderModifier()));
  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#endObject(zalratro.dfm.ObjectImage)
  */
  public void endObject(final ObjectImage image) throws DfmParserException {
    this.parent = (Element)this.parent.getParentNode();
  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#startProperty(zalratro.dfm.ObjectImage, zalratro.dfm.PropertyImage)
  */
  public void startProperty(final ObjectImage image, final PropertyImage pimage) throws DfmParserException {
    final Element elem = (Element)this.parent.appendChild(this.xml.createElement("property"));
    String s;
    elem.setAttribute("name", pimage.getName());
    elem.setAttribute("type", String.valueOf(pimage.getType()));
    switch (pimage.getType()) {
      case DfmParser.DFM_PROPTYPE_NUMBER:
        // Whole numbers are written without a fraction: 12.0 becomes "12" through Math.round,
        // while 1.5 stays "1.5".
        if (Math.floor(pimage.getNumber()) == pimage.getNumber())
          s = String.valueOf(Math.round(pimage.getNumber()));
        else
          s = String.valueOf(pimage.getNumber());
        elem.appendChild(this.xml.createTextNode(s));
        break;
      case DfmParser.DFM_PROPTYPE_IDENT:
      case DfmParser.DFM_PROPTYPE_STRING:
      case DfmParser.DFM_PROPTYPE_BINARY:
        elem.appendChild(this.xml.createTextNode(pimage.getString()));
        break;
      case DfmParser.DFM_PROPTYPE_SET:
      case DfmParser.DFM_PROPTYPE_LIST:
      case DfmParser.DFM_PROPTYPE_COLLECTION:
        // Container properties get no text here; their values arrive later as item children
        // through startPropertyItem, which appends to curr.
        this.curr = elem;
    }
  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#endProperty(zalratro.dfm.ObjectImage, zalratro.dfm.PropertyImage)
  */
  public void endProperty(final ObjectImage image, final PropertyImage pimage) throws DfmParserException {
    // Clearing curr keeps a later startPropertyItem from appending to a property that has already
    // ended.
    if (this.curr != null)
      this.curr = null;
  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#startPropertyItem(zalratro.dfm.ObjectImage, zalratro.dfm.PropertyImage, zalratro.dfm.PropertyImage)
  */
  public void startPropertyItem(final ObjectImage image, final PropertyImage pimage, final PropertyImage item) throws DfmParserException {
    // Requires curr to be set, so this is valid only inside a set or list property; numbers are
    // formatted as for properties and every other type as its string.
    final Element elem = (Element)this.curr.appendChild(this.xml.createElement("item"));
    String s;
    switch (item.getType()) {
      case DfmParser.DFM_PROPTYPE_NUMBER:
        if (Math.floor(item.getNumber()) == item.getNumber())
          s = String.valueOf(Math.round(item.getNumber()));
        else
          s = String.valueOf(item.getNumber());
        elem.appendChild(this.xml.createTextNode(s));
        break;
      case DfmParser.DFM_PROPTYPE_IDENT:
      case DfmParser.DFM_PROPTYPE_STRING:
        elem.appendChild(this.xml.createTextNode(item.getString()));
        break;
      default:
        elem.appendChild(this.xml.createTextNode(item.getString()));
    }
  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#endPropertyItem(zalratro.dfm.ObjectImage, zalratro.dfm.PropertyImage, zalratro.dfm.PropertyImage)
  */
  public void endPropertyItem(final ObjectImage image, final PropertyImage pimage, final PropertyImage item) throws DfmParserException {

  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#startPropertyItem(zalratro.dfm.ObjectImage, zalratro.dfm.PropertyImage, zalratro.dfm.ObjectImage)
  */
  public void startPropertyItem(final ObjectImage image, final PropertyImage pimage, final ObjectImage item) throws DfmParserException {
    // A collection item becomes an item element, and the item's own properties are written beneath
    // it by temporarily making it the parent. The finally block restores parent and curr even if a
    // nested property throws, because a nested container property overwrites curr.
    final Element elem = (Element)this.curr.appendChild(this.xml.createElement("item"));
    final Element sparent = this.parent;
    final Element scurr = this.curr;
    try {
      this.parent = elem;
      for(int i=0; i<item.getPropertys().size(); i++) {
        this.startProperty(item, (PropertyImage)item.getPropertys().get(i));
      }
    }
    finally {
      this.parent = sparent;
      this.curr = scurr;
    }
  }

  /* (non-Javadoc)
  * @see zalratro.dfm.Iteration#endPropertyItem(zalratro.dfm.ObjectImage, zalratro.dfm.PropertyImage, zalratro.dfm.ObjectImage)
  */
  public void endPropertyItem(final ObjectImage image, final PropertyImage pimage, final ObjectImage item) throws DfmParserException {

  }

  public Document getXml() {
    return this.xml;
  }
}
