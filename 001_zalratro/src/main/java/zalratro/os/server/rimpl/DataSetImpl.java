/*
 * Serves a fixed, fully held DataPacket as a remote data set, filled by the caller's rows or
 * loaded from a map, a DOM element or a file. Every nextPacket call hands back that same packet
 * marked as end of data, so one call delivers all rows. getCursor builds a CachedRowSet copy of
 * the packet only once and returns the cached copy after that.
 */
package zalratro.os.server.rimpl;

import zalratro.db.DataPacket;
import zalratro.db.meta.SQLMetaData;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.w3c.dom.Element;

public class DataSetImpl
extends DataSetBase {

	private static final RowSetFactory rowSetFactory;
	static {
		try {
			// The factory is created once per class load; failure to create it makes the class
			// unusable.
			rowSetFactory=RowSetProvider.newFactory();
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	private final DataPacket data;
	private CachedRowSet cursor;

	/**
	 * Конструктор с пустыми метаданными.
	 */
	public DataSetImpl() throws SQLException {
		data = new DataPacket(new SQLMetaData());
	}

	public DataSetImpl(DataPacket dt) {
		data = dt;
	}

	public DataSetImpl(SQLMetaData meta) throws SQLException {
		data = new DataPacket(meta);
	}

	@Override
	public DataPacket nextPacket(int len, boolean metadata,boolean fetchblob) throws SQLException {
		return nextPacket(len, metadata, fetchblob, false);
	}

	public DataPacket nextPacket(int len, boolean metadata,boolean fetchblob, boolean stringUni) throws SQLException {
		// The same DataPacket object is returned each time with eof set, so DataSetBase's read
		// loop stops after the first packet and len is not applied.
		data.setEof(true);
		data.setMetaDataOut(metadata);
		data.setFetchblob(true);
		data.setStringUni(stringUni);
		return data;
	}

	@Override
	public SQLMetaData getMetaData() {
		return data.getMetaData();
	}

	public DataPacket getData() {
		return data;
	}

	public void setData(Map json) throws Exception {
		data.load(json);
	}

	public void setData(Element elem) throws Exception {
		data.load(elem);
	}

	public void setData(File f) throws Exception {
		data.load(f);
	}
	
	@Override
	public ResultSet getCursor() throws SQLException {
		// Rows added to the packet after the first call do not show up in the cached cursor.
		if (cursor!=null) {
			return cursor;
		}
		SQLMetaData dataMetaData=getMetaData();
		RowSetMetaDataImpl metaData=new RowSetMetaDataImpl();
		metaData.setColumnCount(dataMetaData.getColumnCount());
		// Metadata columns are 1-based, as in JDBC, and each column is marked nullable.
		for (int i=1; i<=dataMetaData.getColumnCount(); ++i) {
			metaData.setColumnName(i, dataMetaData.getColumnName(i));
			metaData.setColumnType(i, dataMetaData.getColumnType(i));
			metaData.setNullable(i, ResultSetMetaData.columnNullable);
		}
		CachedRowSet cachedRowSet=rowSetFactory.createCachedRowSet();
		cachedRowSet.setMetaData(metaData);
		data.toResultSet(cachedRowSet);
		this.cursor=cachedRowSet;
		return cachedRowSet;
	}

}
