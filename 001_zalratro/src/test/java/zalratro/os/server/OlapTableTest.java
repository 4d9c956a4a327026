package zalratro.os.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalratro.os.server.SoapDbTest.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalratro.db.DataPacket;
import zalratro.os.SoapClient;
import zalratro.os.TestServer;

/** OLAP таблица через SOAP: продажи по регионам и товарам, сумма с разворотом по годам */
class OlapTableTest {

	static final String ARR = " xsi:type=\"soapenc:Array\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" soapenc:arrayType=";
	static final String NONE = "<a" + ARR + "\"tns:Hashtable[0]\"/>";
	static final SoapClient c = new SoapClient();
	static String con;

	static String strings(String name, String... v) {
		return "<" + name + ARR + "\"xsd:string[" + v.length + "]\"><i>" + String.join("</i><i>", v) + "</i></" + name.split(" ")[0] + ">";
	}

	/** Таблица над запросом sql: тип отчета type, разрезы REGION, PRODUCT, показатель summary */
	static String olap(String sql, int type, String summary) throws Exception {
		String t = call(c, "Connect", "getOlapTable", con);
		ot("setQuerys", t, strings("a", sql));
		ot("setPropertys", t, "<p xsi:type=\"tns:Hashtable\">" + item("SourceType", "xsd:int", type) + item("Total", "xsd:boolean", true)
				+ strings("item datatype=\"xsd:array\" key=\"DimensionList\"", "REGION", "PRODUCT") + strings("item datatype=\"xsd:array\" key=\"SummaryList\"", summary) + "</p>");
		return t;
	}

	static String ot(String method, String t, String... args) throws Exception {
		return call(c, "OlapTable", method, t, args);
	}

	/** Строки пакета: значения колонок cols через пробел */
	static List<String> rows(String xml, String... cols) throws Exception {
		DataPacket dp = new DataPacket(xml.substring(xml.indexOf("<DATAPACKET"), xml.indexOf("</DATAPACKET>") + 13));
		List<String> names = dp.getMetaData().getColumnInfoList().stream().map(ci -> ci.name.toUpperCase()).toList();
		return dp.getRowData().stream().map(r -> Stream.of(cols).map(n -> String.valueOf(r[names.indexOf(n)])).collect(Collectors.joining(" "))).toList();
	}

	@BeforeAll
	static void setUp() throws Exception {
		TestServer.port();
		try (Connection d = TestServer.db(); Statement st = d.createStatement()) {
			st.execute("CREATE TABLE t_sales (region varchar(10), product varchar(10), yr int, amount numeric(12,2));"
					+ "INSERT INTO t_sales VALUES ('North','A',2023,10),('North','A',2024,1),('North','B',2023,3),('North','B',2024,5),"
					+ "('South','A',2023,4),('South','A',2024,7),('South','B',2023,2),('South','B',2024,6)");
		}
		con = login(c, "capital", "admin", "admin");
	}

	@Test
	void cubeTotalsPerLevel() throws Exception {
		String t = olap("select * from t_sales", 1, "AMOUNT=YR");
		assertEquals(List.of("0 North  13.0 6.0 19.0", "1 North A 10.0 1.0 11.0", "1 North B 3.0 5.0 8.0", "0 South  6.0 13.0 19.0",
				"1 South A 4.0 7.0 11.0", "1 South B 2.0 6.0 8.0", "-1 ИТОГО null 19.0 19.0 38.0"),
				rows(ot("open", t, NONE, b(true)), "LEVEL", "REGION", "PRODUCT", "H0_2023", "H0_2024", "AMOUNT"));
		String json = ot("openJSON", t, NONE);
		assertTrue(json.contains("[\"North\",\"\",13,6,19,") && json.contains("[\"ИТОГО\",null,19,19,38,"), json);
		// на уровне товара остается разница годов, регион получает их суммы
		ot("rollUpFieldsLevel", t, s("H0_2023"), s("H0_2024"), i(1), b(true));
		assertEquals(List.of("North 9.0 2.0", "North 9.0 null", "North null 2.0", "South null 7.0"),
				rows(fetch(c, t), "REGION", "H0_2023", "H0_2024").subList(0, 4));
		// разрезы меняются местами, после каждого товара - пустая строка
		ot("exchangeDimension", t, i(0), i(1));
		ot("setAddInRows", t, i(0), i(1), b(false), i(2));
		assertEquals(List.of("0 A 22.0", "1 A 11.0", "1 A 11.0", "0 A null", "0 B 16.0", "1 B 8.0", "1 B 8.0", "0 B null", "-1 ИТОГО 38.0"),
				rows(ot("build", t, NONE, b(true)), "LEVEL", "PRODUCT", "AMOUNT"));
		assertTrue(ot("buildJSON", t, NONE).contains("[\"A\",\"\",14,8,22,"));
		t = olap("select * from t_sales", 1, "AMOUNT='Сумма'");
		assertEquals(List.of("19.0", "11.0", "8.0", "19.0", "11.0", "8.0", "38.0"), rows(ot("open", t, NONE, b(false)), "H0_СУММА"));
	}

	@Test
	void simpleReportAndEmptyQuery() throws Exception {
		String t = olap("select * from t_sales", 0, "AMOUNT");
		ot("open", t, NONE, b(true));
		// куб в другой таблице не сдвигает служебные колонки этого отчета
		ot("open", olap("select * from t_sales", 1, "AMOUNT=YR"), NONE, b(true));
		String r = ot("reCalcField", t, s("AMOUNT"));
		assertFalse(r.contains("Fault"), r);
		assertEquals("ИТОГО 38.0", rows(fetch(c, t), "REGION", "AMOUNT").get(8));
		t = olap("select * from t_sales where amount > 100", 0, "AMOUNT");
		assertEquals(List.of("-1 ИТОГО null"), rows(ot("open", t, NONE, b(true)), "LEVEL", "REGION", "AMOUNT"));
		// open и build возвращают соединение: число соединений с базой не растет
		int before = TestServer.backends();
		for (int i = 0; i < 5; i++) {
			ot("open", t, NONE);
			ot("build", t, NONE);
		}
		assertTrue(TestServer.backends() - before < 3);
	}
}
