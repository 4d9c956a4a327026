/*
 * Lists the index columns of tables matching a mask, tagging each as primary key, unique or
 * non-unique, and keeps only the kinds whose bits are set in indextype. When primary keys are
 * requested, open() first drains getPrimaryKeys into a map from column name to key name and closes
 * that cursor. It then opens getIndexInfo as the shared cursor that the inherited nextPacket
 * reads. For each index row, importRow uses the map to settle the row's type and drops rows whose
 * type is not requested.
 */
package zalratro.os.server.rimpl.meta;

import zalratro.db.DataPacket;
import zalratro.db.meta.MetaDataConst;
import zalratro.os.server.rimpl.ConnectImpl;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class IndicesSQLQuery extends MetaDataSQLQuery
{
  private final String tablemask;
  private final int indextype;
  /**
   * Keyed by column name alone, so if two tables under the mask have a same-named key column, the
   * later put wins.
   */
  private final Map<String,String> primaryKeys = new HashMap<String,String>();

  public IndicesSQLQuery(ConnectImpl connect, String tablemask, int indextype)
  {
    super(connect);
    this.tablemask = tablemask;
    this.indextype = indextype;
  }

  /**
   * True only when every bit of type is also set in indextype; a type of 0 always passes.
   */
  private boolean isType(int type)
  {
    return (indextype & type) == type;
  }

  public void open() throws java.sql.SQLException
  {
    connection = connect.getConnection();
    String schemaName = connect.getCurrentSchema();
    dbmd = connection.getMetaData();

    if (isType(MetaDataConst.eSQLPrimaryKey))
    {
      rs = dbmd.getPrimaryKeys(null,schemaName, tablemask);
      // The finally closes the key cursor before rs is reassigned below, so the first cursor is
      // released even if reading fails.
      try {
        while (rs.next()) {
          primaryKeys.put(rs.getString("COLUMN_NAME"),rs.getString("PK_NAME"));
        }
      } finally {
        rs.close();
      }
    }

    // If non-unique indexes are not requested, unique=true asks the driver for unique indexes
    // only. approximate=false asks for exact statistics.
    rs = dbmd.getIndexInfo(null, schemaName, tablemask, !isType(MetaDataConst.eSQLNonUnique), false);

    final boolean stringUni = getSessionContext().isStringUni();

    metaData = new zalratro.db.meta.SQLMetaData();
    metaData.addColumn("RECNO", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
    metaData.addColumn("CATALOG_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
    metaData.addColumn("SCHEMA_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
    metaData.addColumn("TABLE_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
    metaData.addColumn("INDEX_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
    metaData.addColumn("PKEY_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
    metaData.addColumn("COLUMN_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
    metaData.addColumn("COLUMN_POSITION", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
    metaData.addColumn("INDEX_TYPE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
    metaData.addColumn("SORT_ORDER", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
    metaData.addColumn("FILTER", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
  }

  protected void importRow(DataPacket dp) throws java.sql.SQLException
  {
     String colName = rs.getString("COLUMN_NAME");
     String pkey = primaryKeys.get(colName);
     String indexName = rs.getString("INDEX_NAME");
     // A column in the key map is tagged as primary key only on the key's own index, or on an
     // index whose name starts with that prefix. On any other index containing the column, and on
     // rows with a null index name, pkey is cleared.
     if (pkey != null && !pkey.equals(indexName) && (indexName == null || !indexName.startsWith("RDB$PRIMARY"))) pkey = null;
     // Primary key outranks uniqueness; otherwise the driver's NON_UNIQUE flag picks non-unique or
     // unique.
     int type = pkey != null ? MetaDataConst.eSQLPrimaryKey :
         (rs.getBoolean("NON_UNIQUE") ? MetaDataConst.eSQLNonUnique : MetaDataConst.eSQLUnique);

     // Rows of unrequested kinds are skipped without consuming a record number.
     if (isType(type))
     {
       dp.addRow(new Object[] {
                   new Integer(++recno),
                   rs.getString("TABLE_CAT"),
                   rs.getString("TABLE_SCHEM"),
                   rs.getString("TABLE_NAME"),
                   rs.getString("INDEX_NAME"),
                   pkey,
                   colName,
                   new Integer(rs.getInt("ORDINAL_POSITION")),
                   new Integer(type),
                   rs.getString("ASC_OR_DESC"),
                   rs.getString("FILTER_CONDITION") });
     }
  }

  public byte[] fetchAllToDBF(Hashtable values, String col) throws Exception
  {
    return null;
  }

  public byte[] fetchAllToXLS(Hashtable values, String title,
                              String col, String fn, String footer, int print)
      throws Exception
  {
    return null;
  }
}
