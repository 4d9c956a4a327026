package zalratro.xml.soap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;

class SOAPValueTest {

  static final String ENV = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\""
      + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";

  static List<Object> read(SOAPMessage msg) throws Exception {
    SOAPElement rpc = ((SOAPBodyImpl) msg.getSOAPPart().getEnvelope().getBody()).getBodyElement();
    List<Object> ret = new ArrayList<>();
    for (Iterator<?> i = rpc.getChildElements(); i.hasNext();) {
      SOAPElement e = (SOAPElement) i.next();
      SOAPValue v = new SOAPValue(e);
      v.setValue(e);
      ret.add(v.getValue());
    }
    return ret;
  }

  @Test
  void readAndWriteRpcEncoded() throws Exception {
    String xml = ENV + "<e:Header><r:reference xmlns:r=\"http://www.zalratro.biz/cbos/ns\">7</r:reference></e:Header>"
        + "<e:Body e:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><m:getConnect xmlns:m=\"urn:m\">"
        + "<alias xsi:type=\"xsd:string\">Привет</alias>"
        + "<n xmlns:s=\"http://www.w3.org/2001/XMLSchema\" xsi:type=\"s:int\">42</n>"
        + "<b xsi:type=\"xsd:boolean\">true</b></m:getConnect></e:Body></e:Envelope>";
    MessageFactory mf = MessageFactory.newInstance();
    SOAPMessage req = mf.createMessage(null, new ByteArrayInputStream(xml.getBytes("utf-8")));
    SOAPEnvelope env = req.getSOAPPart().getEnvelope();
    assertEquals("7", env.getHeader().examineHeaderElements("http://www.zalratro.biz/cbos/ns").next().getValue());
    List<Object> args = read(req);
    assertEquals(List.of("Привет", 42, true), args);

    SOAPMessage res = mf.createMessage();
    SOAPElement r = res.getSOAPPart().getEnvelope().addBody().addChildElement("getConnectResponse");
    for (Object a : args) {
      SOAPValue v = new SOAPValue(a.getClass());
      v.setValue(a);
      r.addChildElement(v.createSOAPElement(res, "result"));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    res.writeTo(out);
    assertEquals(args, read(mf.createMessage(null, new ByteArrayInputStream(out.toByteArray()))));
  }

  @Test
  void indentedArrayAndZonedDate() throws Exception {
    String xml = ENV + "<e:Body><m:f xmlns:m=\"urn:m\"><a xsi:type=\"xsd:Array_of_string\">\n  <item>x</item>\n  <item>y</item>\n</a>"
        + "<d xsi:type=\"xsd:dateTime\">2024-01-01T00:00:00-09:30</d></m:f></e:Body></e:Envelope>";
    List<Object> args = read(MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(xml.getBytes("utf-8"))));
    assertArrayEquals(new String[] {"x", "y"}, (String[]) args.get(0));
    assertEquals(Date.from(Instant.parse("2024-01-01T09:30:00Z")), args.get(1));
  }
}
