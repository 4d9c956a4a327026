/*
 * Serves the list of tables in the connection's current schema whose names match a mask and whose
 * types match a type code, as a server-side query result. open() runs JDBC getTables and sets up a
 * five-column result layout. importRow turns the current row of that result set into one packet
 * row, so open must run first. DBF and XLS export return null here.
 */
package zalratro.os.server.rimpl.meta;

import zalratro.db.DataPacket;
import zalratro.db.meta.SQLMetaData;
import zalratro.db.meta.TableType;
import zalratro.os.server.rimpl.ConnectImpl;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

public class TablesSQLQuery extends MetaDataSQLQuery {
	
    /**
     * Passed as the table-name pattern to getTables, so JDBC pattern rules apply, with '%' and '_'
     * as wildcards.
     */
    private final String tablemask;
    /**
     * TableType.getTableTypes turns this code into the type-name array for getTables.
     */
    private final int    tabletype;

    /**
     * Конструктор
     * @param connect ConnectImpl
     * @param tablemask маска для поиска таблиц
     * @param tabletype тип найденных таблиц
     */
    public TablesSQLQuery(ConnectImpl connect, String tablemask, int tabletype) {
      super(connect);
      this.tablemask = tablemask;
      this.tabletype = tabletype;
    }

    /**
     * Передать запрос серверу на выполнение
     * @throws SQLException
     */
    @Override
    public void open() throws SQLException
    {
      connection = connect.getConnection();
      String schemaName = connect.getCurrentSchema();
      dbmd = connection.getMetaData();
      // A null catalog means the catalog is not used to narrow the search.
      rs = dbmd.getTables(null, schemaName, tablemask, TableType.getTableTypes(tabletype));
      boolean stringUni = getSessionContext().isStringUni();

      // Keep this column order in step with the array built in importRow.
      metaData = new SQLMetaData();
      metaData.addColumn("RECNO", Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("CATALOG_NAME", Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("SCHEMA_NAME", Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("TABLE_NAME", Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("TABLE_TYPE", Types.INTEGER, 0, 0, 0, stringUni);
    }

    /**
     * Добавить строку к результату запроса на сервере.
     * @param dp DataPacket
     * @throws SQLException
     */
    @Override
    protected void importRow(DataPacket dp) throws SQLException
    {
        // recno is incremented before use, so each row gets the previous value plus one.
        // TableType.getMask turns the driver's type name into the integer the TABLE_TYPE column
        // expects.
        dp.addRow(new Object[] {
          new Integer(++recno),
          rs.getString("TABLE_CAT"),
          rs.getString("TABLE_SCHEM"),
          rs.getString("TABLE_NAME"),
          TableType.getMask(rs.getString("TABLE_TYPE"))
        });
    }

	@Override
	public byte[] fetchAllToDBF(Hashtable values, String col) throws Exception {
		return null;
	}

	@Override
	public byte[] fetchAllToXLS(Hashtable values, String title,
			String col, String fn, String footer, int print) throws Exception {
		return null;
	}

}
