package zalratro.os.server.rimpl;

import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import zalratro.db.Query;
import zalratro.os.server.automation.rmi.AutomationService;
import zalratro.os.server.automation.rmi.CallableService;
import zalratro.os.server.automation.rmi.DispatchService;
import zalratro.os.server.automation.rmi.DispatchWrapper;
import zalratro.os.server.automation.rmi.VariantService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Заполнение маски (шаблона Excel) отчёта: строки каждого запроса выводятся
 * в именованный диапазон листа workSheetNumber через сервис автоматизации.
 * Запросы выполняются с параметрами отчёта (а также basePeriodID и periodRange, если они есть в запросе);
 * если у диапазона заданы записи (поле=значение ключевых полей), выводятся только совпавшие строки.
 */
public class MaskReportEngine {

	/** Способ вывода запроса в диапазон */
	public enum TypeQueryRange {
		/** все строки, начиная с первой строки диапазона; строки листа под ней вставляются */
		TABLE,
		/** первая строка запроса в первую строку диапазона */
		RECORD
	}

	/** Тип периода отчёта относительно базового (параметр запросов periodRange = номер) */
	public enum FiniteRangeType {
		MONTH, QUARTER, HALFYEAR, YEAR
	}

	private static class QueryRange {
		String queryName, rangeName;
		TypeQueryRange type;
		DataSetBase ds;
		List<?> records;
	}

	private final AutomationService service;
	private final List<QueryRange> queries = new ArrayList<>();
	private final List<Query.Param> params = new ArrayList<>();
	private DispatchService maskReport;
	private int workSheetNumber = 1;
	private Integer basePeriodID;
	private FiniteRangeType periodRange;
	/** комментарий с именем запроса в первой ячейке диапазона */
	private boolean commentSet;
	/** делитель числовых значений, например 1000 */
	public String divisor;

	public MaskReportEngine(AutomationService service) {
		this.service = service;
	}

	public void putQuery(String queryName, String rangeName, TypeQueryRange type, DataSetBase ds, List<?> records) {
		QueryRange r = new QueryRange();
		r.queryName = queryName;
		r.rangeName = rangeName;
		r.type = type;
		r.ds = ds;
		r.records = records;
		queries.add(r);
	}

	public List<Query.Param> getParams() {
		return params;
	}

	public void setMaskReport(DispatchService maskReport) {
		this.maskReport = maskReport;
	}

	public void setWorkSheetNumber(int workSheetNumber) {
		this.workSheetNumber = workSheetNumber;
	}

	public void setBasePeriodID(Integer basePeriodID) {
		this.basePeriodID = basePeriodID;
	}

	public void setPeriodRange(FiniteRangeType periodRange) {
		this.periodRange = periodRange;
	}

	public void setCommentSet(boolean commentSet) {
		this.commentSet = commentSet;
	}

	public void execute(Connection con) throws Exception {
		for (QueryRange r : queries) {
			output(r, fetch(r, con));
		}
		// запросы и параметры - на одно выполнение
		queries.clear();
		params.clear();
	}

	/** строки запроса (для RECORD - не более одной) */
	private List<Object[]> fetch(QueryRange r, Connection con) throws SQLException {
		ResultSet rs;
		if (r.ds instanceof SQLQueryImpl) {
			Query q = ((SQLQueryImpl) r.ds).getQuery();
			for (Query.Param p : params) {
				setParam(q, p.getName(), p.getValue());
			}
			setParam(q, "basePeriodID", basePeriodID);
			setParam(q, "periodRange", periodRange != null ? periodRange.ordinal() : null);
			rs = q.open(con);
		} else {
			rs = r.ds.getCursor();
		}
		List<Object[]> rows = new ArrayList<>();
		try {
			int m = rs.getMetaData().getColumnCount();
			while ((r.type == TypeQueryRange.TABLE || rows.isEmpty()) && rs.next()) {
				if (!matches(rs, r.records)) {
					continue;
				}
				Object[] row = new Object[m];
				for (int i = 0; i < m; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} finally {
			if (r.ds instanceof SQLQueryImpl) {
				rs.close();
			}
		}
		return rows;
	}

	private static void setParam(Query q, String name, Object value) throws SQLException {
		if (q.getParamIndex(name) >= 0) {
			q.setParam(name, value);
		}
	}

	private static boolean matches(ResultSet rs, List<?> records) throws SQLException {
		if (records == null || records.isEmpty()) {
			return true;
		}
		for (Object rec : records) {
			boolean eq = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) rec).entrySet()) {
				eq &= String.valueOf(rs.getObject((String) e.getKey())).trim().equals(String.valueOf(e.getValue()).trim());
			}
			if (eq) {
				return true;
			}
		}
		return false;
	}

	/** вывод строк в диапазон листа (в потоке COM сервиса) */
	private void output(final QueryRange r, final List<Object[]> rows) throws Exception {
		if (rows.isEmpty()) {
			return;
		}
		final double div = divisor != null ? Double.parseDouble(divisor) : 1;
		service.call(new CallableService() {
			@Override
			public VariantService call() throws Exception {
				Dispatch sheet = Dispatch.call(DispatchWrapper.unwrap(maskReport), "Worksheets", workSheetNumber).toDispatch();
				Dispatch first = Dispatch.call(Dispatch.call(sheet, "Range", r.rangeName).toDispatch(), "Cells", 1, 1).toDispatch();
				int n = rows.size(), m = rows.get(0).length;
				if (n > 1) {
					Dispatch below = Dispatch.call(Dispatch.call(first, "Offset", 1, 0).toDispatch(), "Resize", n - 1).toDispatch();
					Dispatch.call(Dispatch.get(below, "EntireRow").toDispatch(), "Insert");
				}
				SafeArray values = new SafeArray(Variant.VariantVariant, n, m);
				for (int i = 0; i < n; i++) {
					for (int j = 0; j < m; j++) {
						Object v = rows.get(i)[j];
						values.setVariant(i, j, v == null ? new Variant()
								: v instanceof Number ? new Variant(((Number) v).doubleValue() / div)
								: v instanceof java.util.Date ? new Variant(v) : new Variant(v.toString()));
					}
				}
				Variant value = new Variant();
				value.putSafeArray(values);
				Dispatch.put(Dispatch.call(first, "Resize", n, m).toDispatch(), "Value", value);
				if (commentSet) {
					Dispatch.call(first, "ClearComments");
					Dispatch.call(first, "AddComment", r.queryName);
				}
				return null;
			}
		});
	}
}
