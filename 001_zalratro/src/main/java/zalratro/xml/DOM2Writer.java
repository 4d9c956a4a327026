package zalratro.xml;

/** Вывод DOM в поток: org.apache.axis.utils.DOM2Writer
 * (serializeAsXML(node, writer, omitXMLDecl, pretty)).
 */
public class DOM2Writer extends org.apache.axis.utils.DOM2Writer {
}
