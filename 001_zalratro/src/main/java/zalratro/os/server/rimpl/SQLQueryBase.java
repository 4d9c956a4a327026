/*
 * Base for SQL queries used remotely. Each entry point first copies params into the query with
 * setParamValues, then opens or executes it through DataSetBase. The open variants return the
 * first packet of ps rows as JSON or binary.
 */
package zalratro.os.server.rimpl;

import zalratro.db.DataPacket;
import zalratro.db.meta.SQLMetaData;
import zalratro.os.server.BinDataPacket;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.rintf.SQLQuery;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Hashtable;

public abstract class SQLQueryBase extends DataSetBase implements SQLQuery, Closeable {

	public SQLQueryBase() {
	}
	
	@Override
	public void open(Hashtable params) throws SQLException {
		setParamValues(params);
		open();
	}

	/**
	 * datetofunc selects how dates are written into the JSON; the interface overload below always
	 * passes true.
	 */
	public String openJSON(Hashtable params, int ps, boolean closedafterallfetsch, boolean fetchblob, boolean datetofunc) throws Exception {
		open(params);
		DataPacket p = nextPacket(ps,true, fetchblob);
		// If closedafterallfetsch is set and the first packet already reached the end of the rows,
		// the query is closed and released before the packet is returned.
		if(closedafterallfetsch && p.isEof()) {
			close();
			release();
		}
		// The packet still gets a RemoteRef to this query even when it was just released above.
		p.setSqlquery(new RemoteRef(this));
		return p.toJSON(context,null,datetofunc);
	}
	
	@Override
	public String openJSON(Hashtable params, int ps, boolean closedafterallfetsch, boolean fetchblob) throws Exception {
		return openJSON(params,ps,closedafterallfetsch, fetchblob, true);
	}
	
	@Override
	public int execute(Hashtable params) throws SQLException {
		setParamValues(params);
		return execute();
	}

	@Override
	public int executeStatement(Hashtable params) throws SQLException {
		setParamValues(params);
		return executeStatement();
	}

	@Override
	public BinDataPacket executeStatement(Hashtable params, int ps, boolean closedafterallfetsch, boolean fetchblob) throws SQLException {
		setParamValues(params);
		return executeStatement(ps,closedafterallfetsch, fetchblob);
	}

	@Override
	public BinDataPacket open(Hashtable params, int ps, boolean closedafterallfetsch, boolean fetchblob) throws SQLException{
		setParamValues(params);
		return open(ps,closedafterallfetsch, fetchblob);
	}
	
	@Override
	public BinDataPacket open(int ps, boolean closedafterallfetsch, boolean fetchblob) throws SQLException{
		open();
		BinDataPacket p = nextPacketBinary(ps,true, fetchblob);
		if(closedafterallfetsch && p.isEof()) {
			close();
			release();
		}
		return p;
	}	

	@Override
	public SQLMetaData getMetaData() {
		return null;
	}
	
}
