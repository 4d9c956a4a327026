/*
 * Exposes an OLAP data set as a remote table object, delegating computation to an OlapDataSet and
 * borrowing JDBC connections from the owning ConnectImpl. Callers first install source queries
 * with setQuerys and optionally configure it through setPropertys. They then call open or build,
 * which bind per-query parameters and fill the data set. Results are returned as a DataPacket, as
 * JSON, or later through nextPacket and getBufferData. The query list held by the data set is
 * shared state: its order decides which parameter table each query receives.
 */
package zalratro.os.server.rimpl;

import zalratro.db.DataPacket;
import zalratro.db.Query;
import zalratro.db.meta.SQLMetaData;
import zalratro.olapserver.AddInRow;
import zalratro.olapserver.OlapDataSet;
import zalratro.olapserver.QueryList;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.rintf.OlapTable;
import zalratro.xml.xsd.Types;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class OlapTableImpl extends DataSetBase implements OlapTable {

	/**
	 * Holds the source queries, settings and computed result that every other method reads or
	 * changes.
	 */
	private OlapDataSet dataset;
	/**
	 * Supplies a fresh connection for each open or build call, and the connection for queries
	 * created from SQL text.
	 */
	private ConnectImpl connect;

	public OlapTableImpl(ConnectImpl c) throws Exception {
		dataset = new OlapDataSet(context);
		connect = c;
	}

	/**
	 * Replaces the whole query list. Each reference must wrap an SQLQueryImpl or the cast fails.
	 * The array order becomes the index used by setQueryParams.
	 */
	public void setQuerys(RemoteRef[] querys) {

		dataset.getSourceQuerys().clear();
		for (int i = 0; i < querys.length; i++) {
			SQLQueryImpl qimpl = (SQLQueryImpl) querys[i].getImpl();
			dataset.getSourceQuerys().addQuery(qimpl.getQuery());
		}
	}

	/**
	 * Builds each query from its SQL text against the shared connection, replacing any previous
	 * list.
	 */
	public void setQuerys(String[] querys) throws Exception {

		dataset.getSourceQuerys().clear();
		for (int i = 0; i < querys.length; i++) {
			SQLQueryImpl qimpl = new SQLQueryImpl(querys[i], connect);
			dataset.getSourceQuerys().addQuery(qimpl.getQuery());
		}
	}

	public void open(Hashtable[] values) throws Exception {

		setQueryParams(values);
		// The connection lives only for this refresh and is closed in the finally block even when
		// refreshData throws.
		Connection c = connect.getConnection();
		try {
			dataset.refreshData(c);
		} finally {
			c.close();
		}
	}

	/**
	 * Same refresh as the void open, but it then returns the whole result in one packet with
	 * metadata included and end of data marked.
	 */
	public DataPacket open(Hashtable[] values, boolean fetchblob) throws Exception {

		setQueryParams(values);
		Connection c = connect.getConnection();
		try {
			dataset.refreshData(c);
		} finally {
			c.close();
		}
		DataPacket dp = dataset.getData();
		dp.setMetaDataOut(true);
		dp.setFetchblob(true);
		dp.setEof(true);
		return dp;
	}

	public String openJSON(Hashtable[] values) throws Exception {

		DataPacket dp = open(values, true);
		return dp.toJSON(context);
	}

	/**
	 * Uses rebuildData instead of refreshData; connection handling and parameter binding match
	 * open.
	 */
	public void build(Hashtable[] values) throws Exception {

		setQueryParams(values);
		Connection c = connect.getConnection();
		try {
			dataset.rebuildData(c);
		} finally {
			c.close();
		}
	}

	public DataPacket build(Hashtable[] values, boolean fetchblob) throws Exception {

		setQueryParams(values);
		Connection c = connect.getConnection();
		try {
			dataset.rebuildData(c);
		} finally {
			c.close();
		}
		DataPacket dp = dataset.getData();
		dp.setMetaDataOut(true);
		dp.setFetchblob(true);
		dp.setEof(true);
		return dp;
	}

	public String buildJSON(Hashtable[] values) throws Exception {

		DataPacket dp = build(values, true);
		return dp.toJSON(context);
	}

	/**
	 * Returns the whole current result as a single packet marked end of data. Any failure is
	 * rethrown as an SQLException carrying only the message.
	 */
	public DataPacket nextPacket(int len, boolean metadata, boolean fetchblob) throws SQLException {

		try {
			DataPacket dp = dataset.getData();
			dp.setMetaDataOut(metadata);
			dp.setFetchblob(fetchblob);
			dp.setEof(true);
			return dp;
		}
		catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Wraps the data set's buffer data in a new DataSetImpl activated with this context, so the
	 * caller gets a separate remote object.
	 */
	public RemoteRef getBufferData() throws Exception {

		DataPacket dp = dataset.getBufferData();
		dp.setMetaDataOut(true);
		dp.setFetchblob(true);
		dp.setEof(true);
		DataSetImpl ds = new DataSetImpl(dp);
		ds.activate(context);
		return new RemoteRef(ds);
	}

	/**
	 * Wraps primitive settings in Integer or Boolean so that every value fits in a Hashtable.
	 */
	public Hashtable getPropertys() throws Exception {

		Hashtable t = new Hashtable();

		t.put("SourceType", new Integer(dataset.getSourceType()));
		t.put("GroupByBuffer", new Boolean(dataset.getGroupByBuffer()));
		t.put("SummaryDropMode", new Boolean(dataset.getSummaryDropMode()));
		t.put("Total", new Boolean(dataset.getTotal()));
		t.put("Options", new Integer(dataset.getOptions()));

		t.put("FormatSummary", dataset.getFormatSummary());
		t.put("DimensionList", dataset.getDimensionList());
		t.put("SummaryList", dataset.getSummaryList());
		t.put("FieldList", dataset.getInfoFieldList());
		t.put("LevelBKColor", dataset.getLevelBKColor());
		t.put("FieldsBKColor", dataset.getFieldsBKColor());
		t.put("ColorTotal", new Integer(dataset.getColorTotal()));
		t.put("GroupByList", dataset.getGroupByList());

		return t;
	}

	@SuppressWarnings("unchecked")
	public void setPropertys(Hashtable props) throws Exception {

		Enumeration<String> e = props.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			try {
				Object value = props.get(key);
				if (value != null) {
					Method m = dataset.getClass().getMethod("set" + key, 
							Types.unwrapPrimitiveClass(value.getClass()));
					m.invoke(dataset, value);
				}
			}
			catch (NoSuchMethodException exc) {
				throw new Exception("Свойство " + key + " не найдено");
			}
		}
	}

	public void exchangeDimension(int idx1, int idx2) throws Exception {
		dataset.exchangeDimension(idx1, idx2);
	}

	public void reCalcField(String fld) throws Exception {
		dataset.reCalcField(fld);
	}

	public void reCalcFieldLevel(String fld, int level) throws Exception {
		dataset.reCalcFieldLevel(fld, level);
	}

	public void rollUpFieldsLevel(String fld1, String fld2, int level, boolean top, String aControlFieldName, String aTypeRollupFieldName) throws Exception {
		dataset.rollUpFieldsLevel(fld1, fld2, level, top, aControlFieldName, aTypeRollupFieldName);
	}

	public void rollUpFieldsLevel(String fld1, String fld2, int level, boolean top, String aControlFieldName) throws Exception {
		dataset.rollUpFieldsLevel(fld1, fld2, level, top, aControlFieldName);
	}

	public void rollUpFieldsLevel(String fld1, String fld2, int level, boolean top) throws Exception {
		dataset.rollUpFieldsLevel(fld1, fld2, level, top);
	}

	public void setAddInRows(int aLevel, int aCountRow, boolean aToTotal, int aSeq) throws Exception {
		dataset.setAddInRows(aLevel, aCountRow, aToTotal, aSeq);
	}

	public void setAddInRows(AddInRow[] addinrows) throws Exception {
		// The temporary add-in rows are cleared first, so the array replaces any earlier rows
		// instead of adding to them.
		dataset.clearAddInRowsTemp();
		for (int i = 0; i < addinrows.length; i++) {
			dataset.setAddInRowsTemp(addinrows[i]);
		}
	}

	/**
	 * Query i takes its parameters from values[i]. With three queries and two tables, the third
	 * query has its parameters cleared.
	 */
	private void setQueryParams(Hashtable[] values) throws SQLException {

		QueryList querys = dataset.getSourceQuerys();
		for (int i = 0; i < querys.size(); i++) {
			Query q = querys.get(i);
			if (i < values.length) {
				Enumeration<String> pnames = values[i].keys();
				while (pnames.hasMoreElements()) {
					String key = pnames.nextElement();
					q.setParam(key, values[i].get(key));
				}
			}
			else {
				q.clearParams();
			}
		}
	}

	public ResultSet getCursor() throws SQLException {

		return null;
	}

	public SQLMetaData getMetaData() {

		return null;
	}
}
