package zalratro.os.server.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalratro.os.SoapClient.arg;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import zalratro.os.SoapClient;
import zalratro.os.TestServer;

/** Automation и MaskReport через SOAP на заглушке хоста COM (stubs/jacob) */
public class AutomationTest {

	/** Результат метода или текст ошибки SOAP */
	public static String call(SoapClient c, String intf, String method, Object ref, String... args) throws Exception {
		String r = c.call(intf, method, ref, args);
		int p = r.indexOf("<result");
		return p < 0 ? r : r.substring(r.indexOf('>', p) + 1, r.lastIndexOf("</result>"));
	}

	public static String strings(String name, String... items) {
		return arg(name, "xsd:Array_of_string", "<item>" + String.join("</item><item>", items) + "</item>");
	}

	/** Соединение пользователя admin с псевдонимом capital */
	public static String login(SoapClient c) throws Exception {
		return call(c, "ConnectionManager", "getConnect", null, arg("a", "xsd:string", "capital"), arg("u", "xsd:string", "admin"),
				arg("p", "xsd:string", "admin"), strings("o", "APPLICATION-NAME=ADMIN", "COMPUTER-NAME=test"));
	}

	@Test
	void excelSession() throws Exception {
		SoapClient c = new SoapClient();
		String a = call(c, "AutomationManager", "create", null);
		assertTrue(JacobLibraryTest.isLoaded());
		assertEquals("R1", call(c, "Automation", "createObject", a, arg("n", "xsd:string", "Excel.Application")));
		String cell = call(c, "Automation", "call", a, strings("p", "R1@Workbooks:V", "R2@Add:V", "R3@Worksheets:I1", "R4@Range:SA1"));
		assertEquals("SИтог", call(c, "Automation", "call", a, strings("p", cell + "#Value:SИтог", cell + ":Value:V")));
		String file = call(c, "Automation", "print", a, arg("id", "xsd:string", "R4"), arg("f", "xsd:string", "t.xlsx"));
		assertTrue(c.send("/" + file, null, null).contains("Range(A1): Range\n      Value = Итог"));
		assertTrue(call(c, "Automation", "createObject", a, arg("n", "xsd:string", "No.Such")).contains("Can't get object clsid from progid No.Such"));
	}

	@Test
	void maskReport() throws Exception {
		SoapClient c = new SoapClient();
		String con = login(c);
		try (Connection d = TestServer.db(); Statement st = d.createStatement()) {
			st.execute("INSERT INTO capresource (resourcetype_id, capresource_code) VALUES (12, 'MR1'), (13, 'MR2')");
		}
		String a = call(c, "AutomationManager", "create", null);
		call(c, "Automation", "createObject", a, arg("n", "xsd:string", "Excel.Application"));
		String book = call(c, "Automation", "call", a, strings("p", "R1@Workbooks:V", "R2@Add:V"));
		String q = call(c, "Connect", "getQuery", con, arg("s", "xsd:string", "select capresource_code, resourcetype_id from capresource where capresource_code like 'MR%' order by 1"));
		String mr = call(c, "Connect", "getMaskReport", con, arg("e", "tns:refObj", a));
		String file = call(c, "MaskReport", "execute", mr, arg("d", "xsd:string", book), arg("p", "tns:Hashtable", ""),
				"<r xsi:type=\"soapenc:Array\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" soapenc:arrayType=\"zalratro.os.server.rintf.MaskReportRange[1]\">"
				+ "<item><field name=\"rangeName\">Data</field><field name=\"typeRange\">0</field>"
				+ "<field name=\"query\" class=\"zalratro.os.server.RemoteRef\">" + q + "</field></item></r>");
		String text = c.send("/" + file.substring(0, file.indexOf('/')) + "/r", null, null);
		assertTrue(text.contains("Range(Data): Range") && text.contains("Value = [MR1, 12.0; MR2, 13.0]"), text);
	}
}
