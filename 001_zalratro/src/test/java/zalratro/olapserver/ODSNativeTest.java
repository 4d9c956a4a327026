package zalratro.olapserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalratro.db.DataPacket;
import zalratro.db.meta.SQLMetaData;

class ODSNativeTest {

	// Куб продаж: разрезы REGION, PRODUCT, показатель AMOUNT; строки "уровень REGION PRODUCT сумма"
	private static List<String> cube(ODSNative ods) throws Exception {
		SQLMetaData m = new SQLMetaData();
		m.addColumn("REGION", Types.VARCHAR, 10, 0, 0);
		m.addColumn("PRODUCT", Types.VARCHAR, 10, 0, 0);
		m.addColumn("AMOUNT", Types.DOUBLE, 0, 0, 0);
		DataPacket dp = new DataPacket(m);
		dp.addRow(new Object[] {"N", "A", 10.0});
		dp.addRow(new Object[] {"S", "B", 2.0});
		dp.addRow(new Object[] {"N", "B", 5.0});
		dp.addRow(new Object[] {"S", "A", 7.0});
		dp.addRow(new Object[] {"N", "A", 1.0});
		ods.addDataSetToList(dp);
		ods.setSourceType(OlapDataSet.ST_METACUBE_REPORT);
		ods.setDimensionList(new String[] {"REGION", "PRODUCT"});
		ods.setSummaryList(new String[] {"AMOUNT='Сумма'"});
		ods.setTotal(true);
		ods.refreshBufferDataSet();
		ods.createMetaCube();
		List<String> rows = new ArrayList<>();
		for (Object[] r : ods.getDataPacket().getRowData())
			rows.add(r[ods.data.indexColumnByName("level")] + " " + r[0] + " " + r[1] + " " + r[ods.data.indexColumnByName("AMOUNT")]);
		return rows;
	}

	@Test
	void cubeTotalsPerLevel() throws Exception {
		assertEquals(List.of("0 N  16.0", "1 N A 11.0", "1 N B 5.0", "0 S  9.0", "1 S A 7.0", "1 S B 2.0", "-1 ИТОГО null 25.0"),
				cube(new ODSNative(null)));
	}

	@Test
	void groupedBufferAndFilter() throws Exception {
		ODSNative ods = new ODSNative(null);
		ods.setGroupByBuffer(true);
		ods.setDimensionList(new String[] {"REGION", "PRODUCT"});
		ods.setDimensionFilter("REGION", "N");
		assertEquals(List.of("0 N  16.0", "1 N A 11.0", "1 N B 5.0", "-1 ИТОГО null 16.0"), cube(ods));
		assertEquals(4, ods.getBufferDataSet().size());
		assertEquals(List.of("N", "A", 11.0), ods.getBufferDataSet().get(0));
	}
}
