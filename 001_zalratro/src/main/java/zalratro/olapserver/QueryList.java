/*
 * Keeps queries in insertion order; open runs each on the given connection and returns its result
 * set at the same index, so an empty list yields an empty array.
 */
package zalratro.olapserver;

import zalratro.db.Query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class QueryList extends Vector<Query>{

	private static final long serialVersionUID = 1L;

	public void addQuery(Query q) {
		add(q);
	}
	public ResultSet[] open(Connection conn) throws SQLException{
		ResultSet[] results = new ResultSet[size()];
		for(int i=0;i<results.length;i++){
			results[i] = get(i).open(conn);
		}
		return results;
	}

}
