/*
 * Calls two operations of a SOAP web service over HTTP and turns each record in the reply into a
 * plain Java object. The public methods put their parameters in a map and pass an operation name
 * and a record factory to doRequest. doRequest builds and posts the request, then fills one
 * factory object per record through loadElement, which sets public fields by reflection. The
 * message factory, URL and converter are set once and reused by every call.
 */
package zalratro.os.services;

import zalratro.utils.Convert;
import zalratro.utils.Utils;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.message.PrefixedQName;

/**
 * Клиент службы DailyInfoService
 * http://www.cbr.ru/DailyInfoWebServ/DailyInfo.asmx
 */
public class DailyInfoService {
    /** Url службы по умолчанию */
    public static final String DEFAULT_URL = "http://www.cbr.ru/DailyInfoWebServ/DailyInfo.asmx";

    /**
     * Namespace that both operation names are created in.
     */
    private final static String URI = "http://web.cbr.ru/";
    // <EnumValutesXML xmlns="http://web.cbr.ru/">
    private final static Name EnumValutesXML = new PrefixedQName(URI, "EnumValutesXML", null );
    // <GetCursOnDateXML xmlns="http://web.cbr.ru/">
    private final static Name GetCursOnDateXML = new PrefixedQName(URI, "GetCursOnDateXML", null );

    private final MessageFactory mf;
    private final URL url;
    /**
     * Used in both directions: serialize for request parameters, deserialize for reply field
     * values.
     */
    private final Convert conv = new Convert();

    public DailyInfoService(String url) throws Exception {
        this(new URL(url));
    }

    public DailyInfoService(URL url) throws Exception {
        this.mf = MessageFactory.newInstance();
        this.url = url;
    }

    /** Метод EnumValutesXML */
    public List enumValutes(boolean seld) throws Exception {
        Map val = new HashMap();
        val.put("Seld",seld);
        return doRequest(EnumValutesXML,val,valuteDataElementFactory);
    }

    public List getCursOnDate(Date onDate) throws Exception {
        Map val = new HashMap();
        // The date is formatted here, so the request carries a string rather than a Date.
        val.put("On_date",Utils.ShortDate.format(onDate));
        return doRequest(GetCursOnDateXML,val,ValuteCursOnDateElementFactory);
    }

    private List doRequest(Name operationName, Map val, ElementFactory ef) throws Exception {
        SOAPMessage res = doRequest(operationName,val);
        // The reply must be nested three levels deep: the first body element, its first child, and
        // that child's first child, whose children are the records; a missing level makes next()
        // throw.
        SOAPElement el = (SOAPBodyElement)res.getSOAPPart().getEnvelope().getBody().getChildElements().next();
        el = (SOAPElement)el.getChildElements().next();
        el = (SOAPElement)el.getChildElements().next();
        List list = new ArrayList();
        Iterator i = el.getChildElements();
        while(i.hasNext()) {
            // A new object for each record, so list entries never share state.
            Object tmp = ef.newElement();
            loadElement((SOAPElement)i.next(),tmp);
            list.add(tmp);
        }
        // Empty when the record container has no children.
        return Collections.unmodifiableList(list);
    }

    private SOAPMessage doRequest(Name operationName, Map val) throws Exception {
        SOAPMessage req = mf.createMessage();
        SOAPBodyElement el = req.getSOAPPart().getEnvelope().getBody().addBodyElement(operationName);
        Iterator i = val.entrySet().iterator();
        while(i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            Object v = e.getValue();
            // A HashMap gives no fixed element order; a null value leaves the element empty.
            SOAPElement tmp = el.addChildElement(e.getKey().toString());
            if (v!=null) {
                tmp.addTextNode(conv.serialize(e.getValue()));
            }
        }

        URLConnection c = url.openConnection();
        c.setRequestProperty("Content-Type", "text/xml");
        c.setDoOutput(true);
        c.setDoInput(true);
        req.writeTo(c.getOutputStream());

        // Parses the HTTP reply body as a SOAP message without MIME headers.
        return mf.createMessage(null, c.getInputStream());
    }

    private void loadElement(SOAPElement el, Object obj) throws Exception {
        Iterator i = el.getChildElements();
        while(i.hasNext()) {
            SOAPElement tmp = (SOAPElement)i.next();
            String name = tmp.getElementName().getLocalName();
            String val = tmp.getValue();
            // Each child's local name must match a public field exactly, e.g. Vnom fills the
            // Integer field Vnom; any other name throws NoSuchFieldException and aborts the
            // request.
            Field f = obj.getClass().getField(name);
            f.set(obj,conv.deserialize(val,f.getType()));
        }
    }

    // Класс для десериализации обекта ValuteData
    public static class ValuteData {
        public String Vcode;
        public String Vname;
        public String VEngname;
        public Integer Vnom;
        public String VcommonCode;
        public String VnumCode;
        public String VcharCode;
    }
    // Класс для десериализации обекта ValuteCursOnDate
    public static class ValuteCursOnDate {
        public String Vname;
        public Integer Vnom;
        public Double Vcurs;
        public String Vcode;
        public String VchCode;
    }

    private interface ElementFactory {
        Object newElement();
    }

    private static final ElementFactory valuteDataElementFactory = new ElementFactory() {
        public Object newElement() {
            return new ValuteData();
        }

        public String toString() {
            return "valuteDataElementFactory";
        }
    };

    private static final ElementFactory ValuteCursOnDateElementFactory = new ElementFactory() {
        public Object newElement() {
            return new ValuteCursOnDate();
        }

        public String toString() {
            return "ValuteCursOnDateElementFactory";
        }
    };
}
