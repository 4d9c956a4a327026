package zalratro.os.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalratro.os.SoapClient;
import zalratro.os.TestServer;

/** Интерфейсы SOAP над базой данных: вход, SQL, транзакции, процедуры, метаданные, администрирование, WSDL */
public class SoapDbTest {

	static final String OPTS = "<options xsi:type=\"soapenc:Array\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
			+ " soapenc:arrayType=\"xsd:string[2]\"><item xsi:type=\"xsd:string\">APPLICATION-NAME=ADMIN</item>"
			+ "<item xsi:type=\"xsd:string\">COMPUTER-NAME=test</item></options>";
	static final String NONE = SoapClient.arg("p", "tns:Hashtable", "");

	static String s(Object v) {
		return SoapClient.arg("a", "xsd:string", v);
	}

	static String i(int v) {
		return SoapClient.arg("a", "xsd:int", v);
	}

	static String b(boolean v) {
		return SoapClient.arg("a", "xsd:boolean", v);
	}

	static String item(String key, String type, Object v) {
		return "<item key=\"" + key + "\" datatype=\"" + type + "\">" + v + "</item>";
	}

	/** Результат метода (или текст ошибки SOAP) */
	static String call(SoapClient c, String intf, String method, Object ref, String... args) throws Exception {
		String r = c.call(intf, method, ref, args);
		int p = r.indexOf("<result");
		return p < 0 ? r : r.substring(r.indexOf('>', p) + 1, r.lastIndexOf("</result>"));
	}

	static String login(SoapClient c, String alias, String user, String pwd) throws Exception {
		return call(c, "ConnectionManager", "getConnect", null, s(alias), s(user), s(pwd), OPTS);
	}

	/** Все строки набора данных */
	static String fetch(SoapClient c, String ref) throws Exception {
		return call(c, "DataSet", "nextPacket", ref, i(-1), b(true), b(false));
	}

	static String json(SoapClient c, String con, String sql, String... params) throws Exception {
		return call(c, "Connect", "ExecuteSqlExJSON", con, s(sql), SoapClient.arg("p", "tns:Hashtable", String.join("", params)),
				i(100), b(true), b(false));
	}

	static String exec(SoapClient c, String con, String sql) throws Exception {
		return call(c, "SQLQuery", "execute", call(c, "Connect", "getQuery", con, s(sql)));
	}

	@BeforeAll
	static void setUp() throws Exception {
		TestServer.port();
		try (Connection d = TestServer.db(); Statement st = d.createStatement()) {
			st.execute("INSERT INTO proguser (proguser_name, proguser_status_id, proguser_webpassword)"
					+ " SELECT 'user1', 1301, proguser_webpassword FROM proguser WHERE proguser_name = 'admin'");
			st.execute("INSERT INTO proguser (proguser_name, proguser_status_id) VALUES ('postgres', 1301)");
			st.execute("INSERT INTO application (application_name, application_exe) VALUES ('Тест', 'TEST')");
			st.execute("INSERT INTO proguserapplication SELECT P.proguser_id, A.application_id FROM proguser P, application A"
					+ " WHERE P.proguser_name = 'user1' AND A.application_exe = 'TEST' OR P.proguser_name = 'postgres' AND A.application_exe = 'ADMIN'");
			st.execute("CREATE TABLE t_item (id int PRIMARY KEY, name varchar(20))");
			st.execute("INSERT INTO captable (captable_code) VALUES ('t_item')");
			st.execute("CREATE PROCEDURE test_sum(_a integer, _b integer, INOUT _c integer) LANGUAGE plpgsql AS $$ BEGIN _c := _a + _b; END $$");
		}
		try (Connection d = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?allowMultiQueries=true", "root", "");
				Statement st = d.createStatement()) {
			st.execute(new String(SoapDbTest.class.getResourceAsStream("/sql/capital-mysql.sql").readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void loginAndSql() throws Exception {
		SoapClient c = new SoapClient();
		String aliases = fetch(c, call(c, "ConnectionManager", "getAliases", null));
		assertTrue(aliases.contains("c1=\"capital\"") && aliases.contains("c1=\"mariadb\""), aliases);
		assertTrue(call(c, "ConnectionManager", "ping", null).startsWith("20"));
		assertEquals("65536", call(c, "ConnectionManager", "getVersion", null));
		assertEquals("5", call(c, "ConnectionManager", "getDatabaseType", null, s("capital")));
		assertEquals("4", call(c, "ConnectionManager", "getDatabaseType", null, s("mariadb")));
		assertTrue(login(c, "capital", "admin", "bad").contains("Пользователь или пароль указаны неверно"));
		assertTrue(login(c, "capital", "nobody", "admin").contains("Пользователь или пароль указаны неверно"));
		String db = login(c, "capital_db", "postgres", "");
		assertTrue(json(c, db, "select proguser_name from proguser where proguser_name = 'postgres'").contains("[[\"postgres\"]]"));

		String con = login(c, "capital", "admin", "admin");
		String q = call(c, "Connect", "getQuery", con, s("select proguser_id, proguser_name from proguser where proguser_id = 1"));
		call(c, "SQLQuery", "open", q);
		assertTrue(fetch(c, q).contains("<ROW c1=\"1\" c2=\"admin\"/>"));
		call(c, "SQLQuery", "open", q);
		assertTrue(call(c, "DataSet", "nextPacketJSON", q, i(-1), b(true), b(false)).contains("\"rowdata\":[[1,\"admin\"]]"));
		assertEquals("1", exec(c, con, "update proguser set proguser_fullname = 'A' where proguser_name = 'admin'"));
		String xml = call(c, "Connect", "ExecuteSqlExXML", con, s("select * from application where application_exe = :exe"),
				SoapClient.arg("p", "tns:Hashtable", item("exe", "xsd:string", "ADMIN")), i(10), b(false));
		xml = new String(Base64.getDecoder().decode(xml.replace("<![CDATA[", "").replace("]]>", "")), "windows-1251");
		assertTrue(xml.contains("<DATAPACKET") && xml.contains("c3=\"ADMIN\""), xml);
		assertTrue(json(c, con, "select proguser_fullname from proguser where proguser_id = :id", item("id", "xsd:int", 1)).contains("[[\"A\"]]"));

		String m = login(c, "mariadb", "root", "");
		assertTrue(json(c, m, "select proguser_name from proguser").contains("[[\"root\"]]"));
	}

	@Test
	void transactionsProceduresMetadata() throws Exception {
		SoapClient c = new SoapClient();
		String con = login(c, "capital", "admin", "admin");
		call(c, "Connect", "startTransaction", con);
		exec(c, con, "insert into t_item values (1, 'a')");
		assertTrue(json(c, con, "select name from t_item").contains("[[\"a\"]]"));
		call(c, "Connect", "rollback", con);
		assertTrue(json(c, con, "select name from t_item").contains("\"rowdata\":[]"));
		call(c, "Connect", "startTransaction", con);
		exec(c, con, "insert into t_item values (2, 'b')");
		call(c, "Connect", "commit", con);
		String js = json(c, con, "select * from t_item");
		assertTrue(js.contains("[[2,\"b\"]]"), js);

		String sp = call(c, "Connect", "getStoredProc", con, s("test_sum"));
		String items = item("a", "xsd:int", 2) + item("b", "xsd:int", 3);
		assertTrue(call(c, "StoredProcedure", "execute", sp, SoapClient.arg("p", "tns:Hashtable", items)).contains("key=\"c\">5<"));
		sp = call(c, "Connect", "getStoredProc", con, s("test_repeat"));
		items = item("text", "xsd:string", "ab") + item("count", "xsd:int", 3);
		assertTrue(call(c, "StoredProcedure", "execute", sp, SoapClient.arg("p", "tns:Hashtable", items)).contains("key=\"result\">ababab<"));

		String[][] meta = {{"getTables", "t_item", "1", "c4=\"t_item\""}, {"getColumns", "t_item", "%", "c5=\"name\""},
				{"getProcedures", "test_s%", "1", "c4=\"test_sum\""}, {"getProcedureParams", "test_sum", "%", "c5=\"b\""}};
		for (String[] t : meta) {
			String q = call(c, "Connect", t[0], con, s(t[1]), t[0].startsWith("getCol") || t[0].endsWith("Params") ? s(t[2]) : i(1),
					t[0].equals("getColumns") ? i(0) : "");
			call(c, "SQLQuery", "open", q);
			assertTrue(fetch(c, q).contains(t[3]), t[0]);
		}
		// параметры Java-процедуры: запрос не оставляет за собой соединение
		int before = TestServer.backends();
		for (int n = 0; n < 5; n++) {
			String q = call(c, "Connect", "getProcedureParams", con, s("test_repeat"), s("%"));
			call(c, "SQLQuery", "open", q);
			assertTrue(fetch(c, q).contains("c5=\"count\""));
			call(c, "SQLQuery", "close", q);
		}
		assertTrue(TestServer.backends() - before < 3);
		String ds = call(c, "Connect", "newDataSet", con, s(js.replace("<", "&lt;")));
		assertTrue(fetch(c, ds).contains("c2=\"b\""));
	}

	@Test
	void adminRefusalsAndWsdl() throws Exception {
		SoapClient u = new SoapClient();
		String u1 = call(u, "ConnectionManager", "getConnect", null, s("capital"), s("user1"), s("admin"), OPTS.replace("ADMIN", "TEST"));
		assertTrue(call(u, "Connect", "getQuery", u1, s("select * from t_item")).contains("не имеет прав на выполнение данной операции с таблицей T_ITEM"));
		assertTrue(call(u, "Connect", "getAdminManager", u1).contains("не имеет прав на доступ к административному интерфейсу"));
		assertTrue(call(u, "SQLQuery", "open", "12345").contains("faultstring"));

		SoapClient c = new SoapClient();
		SoapClient c2 = new SoapClient();
		String adm = call(c, "Connect", "getAdminManager", login(c, "capital", "admin", "admin"));
		String con2 = login(c2, "capital", "admin", "admin");
		assertTrue(fetch(c, call(c, "AdminManager", "getSessions", adm)).contains("c12=\"admin\""));
		assertTrue(fetch(c, call(c, "AdminManager", "getAliases", adm)).contains("c2=\"capital_db\""));
		String connects = fetch(c, call(c, "AdminManager", "getConnects", adm, s("capital")));
		int p = connects.indexOf("c3=\"" + con2 + "\"");
		assertTrue(p > 0, connects);
		String sid = connects.substring(connects.lastIndexOf("c1=\"", p) + 4, connects.indexOf('"', connects.lastIndexOf("c1=\"", p) + 4));
		call(c, "AdminManager", "setServiceMessage", adm, s("hello"));
		assertTrue(call(c2, "Connect", "getInfo", con2).contains("key=\"ServiceMessage\">hello<"));
		call(c, "AdminManager", "stopSession", adm, s(sid));
		assertTrue(call(c2, "Connect", "getInfo", con2).contains("faultstring"));

		for (String intf : new String[] {"ConnectionManager", "Connect"}) {
			byte[] wsdl = c.send("/" + intf + "?wsdl", null, null).getBytes(StandardCharsets.UTF_8);
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Definition def = WSDLFactory.newInstance().newWSDLReader()
					.readWSDL(null, f.newDocumentBuilder().parse(new ByteArrayInputStream(wsdl)));
			assertEquals(intf, def.getQName().getLocalPart());
			assertTrue(def.getMessages().size() > 10);
		}
	}
}
