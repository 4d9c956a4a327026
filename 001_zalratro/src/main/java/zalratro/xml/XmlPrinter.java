/*
 * Writes a held DOM document as UTF-8 text through DOM2Writer, without indentation unless asked,
 * and to standard output when no stream is given.
 */
package zalratro.xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.w3c.dom.Document;

/** Вывод DOM дерева в поток
 */
public class XmlPrinter{
	private Document root=null;
	public XmlPrinter(Document doc){
		root = doc;
	}
	public void printXml(OutputStream out) throws Exception{
		printXml(out, false);
	}
	public void printXml(OutputStream out, boolean pretty) throws Exception{
		OutputStreamWriter os = new OutputStreamWriter(out, "UTF-8");
		DOM2Writer.serializeAsXML(root, os, false, pretty);
		// Flushed rather than closed, so the caller's stream stays open.
		os.flush();
	}
	public void printXml() throws Exception{
		printXml(System.out,false);
	}
}
