package zalratro.dfm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

class Dfm2XmlTest {

  static String xml(String dfm) throws Exception {
    DfmParser p = new DfmParser(new ByteArrayInputStream(dfm.getBytes("cp1251")));
    p.parse();
    Dfm2Xml x = new Dfm2Xml();
    p.bypass(x);
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    t.transform(new DOMSource(x.getXml()), new StreamResult(out));
    return out.toString();
  }

  @Test
  void dfmToXml() throws Exception {
    String dfm = "object Form1: TForm1\r\n  Left = 10\r\n  Caption = 'Привет'\r\n  Font.Style = [fsBold]\r\n"
        + "  object Button1: TButton\r\n    Width = 75\r\n  end\r\nend\r\n";
    assertEquals("<form><object class=\"TForm1\" name=\"Form1\" ordModifier=\"-1\">"
        + "<property name=\"Left\" type=\"1\">10</property>"
        + "<property name=\"Caption\" type=\"3\">Привет</property>"
        + "<property name=\"Font.Style\" type=\"4\"><item>fsBold</item></property>"
        + "<object class=\"TButton\" name=\"Button1\" ordModifier=\"-1\">"
        + "<property name=\"Width\" type=\"1\">75</property></object></object></form>", xml(dfm));
  }

  @Test
  void listsAndDoubledQuotes() throws Exception {
    String s = xml("object F: TForm\r\n  W = (\r\n    10\r\n    20)\r\n  A = 'It''s'\r\n  B = '''q'''\r\nend\r\n");
    assertTrue(s.contains("<item>10</item><item>20</item>") && s.contains(">It's<") && s.contains(">'q'<"), s);
  }
}
