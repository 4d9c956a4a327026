package zalratro.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalratro.utils.SqlUtils;

class QueryTest {

	@Test
	void selectToDataPacket() throws Exception {
		AliasInfo alias = new AliasInfo(null, "test", null, "jdbc:postgresql://127.0.0.1:5432/test",
				new DriverInfo(DriverInfo.DBMS_POSTGRESQL, "org.postgresql.Driver", null), "postgres", "", 1, 4, 1);
		try (Connection c = alias.getPoolableConnection()) {
			Query q = new Query("SELECT relname, relpages FROM pg_class WHERE relname LIKE :mask");
			q.setParam("mask", "pg_class%");
			String xml;
			try (ResultSet rs = q.open(c)) {
				xml = new DataPacket(rs).toXMLString();
			}
			assertTrue(xml.contains("<FIELD attrname=\"c1\" fieldname=\"relname\""), xml);
			assertTrue(xml.contains("<ROW c1=\"pg_class\" c2=\""), xml);
			assertFalse(xml.contains("c1=\"pg_attribute\""), xml);
		} finally {
			alias.close();
		}
	}

	@Test
	void indentedPacketQuotedTextAndEntities() throws Exception {
		DataPacket dp = new DataPacket("<DATAPACKET>\n <METADATA>\n  <FIELDS>\n   <FIELD attrname=\"c1\" fieldtype=\"i4\"/>\n  </FIELDS>\n"
				+ " </METADATA>\n <ROWDATA>\n  <ROW c1=\"5\"/>\n </ROWDATA>\n</DATAPACKET>");
		assertEquals(1, dp.getRowData().size());
		List<String> p = new ArrayList<>();
		assertEquals("SELECT 'it''s' WHERE a=? ", SqlUtils.prepareQuery("SELECT 'it''s' WHERE a=:a", p));
		assertEquals(List.of("a"), p);
		assertEquals("a&amp;b&#128512;", StringUniEncoder.encode("a&b\uD83D\uDE00"));
	}
}
