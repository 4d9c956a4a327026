/*
 * Abstract resource that keeps a parsed XML document together with the raw characters it was read
 * from, so the content can be used as a DOM tree or re-read as a stream source. It refuses to be
 * written to a response.
 */
package ServiceClass;

import zalratro.utils.ProxyReader;
import zalratro.utils.XmlUtils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public
abstract class XmlResource extends GResource {
  private Document doc = null;
  private char[] buf = null;

  public Document getDocument() {
    return doc;
  }

  public StreamSource getStreamSource() {                  
    // Each call wraps a fresh reader over buf, so the text can be read more than once; before
    // loadDocument runs, buf is null and building the reader fails.
    return new StreamSource(new CharArrayReader(buf));
  }

  public void loadDocument(Reader r) throws Exception {
    CharArrayWriter tmp = new CharArrayWriter();
    // buf is taken from tmp only after parsing has finished reading the source.
    doc = XmlUtils.loadDocument(new ProxyReader(r, tmp));
    buf = tmp.toCharArray();
  }

  public Document getXML() {
    return doc;
  }

  public void writeToResponse(HttpServletRequest request,
                             HttpServletResponse response) throws Exception {
    throw new Exception("Ресурс не может быть выполнен.");
  }
}
