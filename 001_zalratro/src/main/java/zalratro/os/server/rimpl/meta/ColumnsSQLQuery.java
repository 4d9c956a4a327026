/*
 * Lists the columns of tables whose names match a mask in the connection's current schema, turning
 * each JDBC column-metadata row into a fixed fourteen-field record. open() must run first: it
 * takes the connection, opens DatabaseMetaData.getColumns with the table and column masks as the
 * shared cursor, and builds the matching result layout. The inherited nextPacket then calls
 * importRow once per cursor row. Type, subtype and nullability are translated through
 * MetaDataUtils, and record numbers come from the shared recno counter. Both export methods return
 * null.
 */
package zalratro.os.server.rimpl.meta;

import zalratro.db.DataPacket;
import zalratro.db.meta.MetaDataConst;
import zalratro.db.meta.MetaDataUtils;
import zalratro.os.server.rimpl.ConnectImpl;

import java.sql.SQLException;
import java.util.Hashtable;

public class ColumnsSQLQuery extends MetaDataSQLQuery
{
   /**
    * Passed as the JDBC tableNamePattern, so '%' and '_' act as wildcards.
    */
   private final String tablemask;
   private final String columnmask;

   public ColumnsSQLQuery(ConnectImpl connect, String tablemask,
      String columnmask, int columntype)
   {
      super(connect);
      this.tablemask = tablemask;
      this.columnmask = columnmask;
   }

   public void open() throws java.sql.SQLException
   {
      connection = connect.getConnection();
      String schemaName = connect.getCurrentSchema();
      dbmd = connection.getMetaData();

      // A null catalog tells JDBC not to narrow the search by catalog; only the current schema and
      // the two masks filter the rows.
      rs = dbmd.getColumns(null, schemaName, tablemask, columnmask);

      final boolean stringUni = getSessionContext().isStringUni();

      // Column order here must match the value order of the array built in importRow, since rows
      // are positional.
      metaData = new zalratro.db.meta.SQLMetaData();
      metaData.addColumn("RECNO", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("CATALOG_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("SCHEMA_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("TABLE_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("COLUMN_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("COLUMN_POSITION", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("COLUMN_TYPE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("COLUMN_DATATYPE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("COLUMN_TYPENAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("COLUMN_SUBTYPE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("COLUMN_PRECISION", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("COLUMN_SCALE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("COLUMN_LENGTH", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("COLUMN_NULLABLE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
   }

   protected void importRow(DataPacket dp) throws java.sql.SQLException
   {
      // IS_AUTOINCREMENT may be "YES", "NO" or empty; calling equalsIgnoreCase on the constant
      // also gives false for a null value.
      boolean autoincrement = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));

      String typeName = rs.getString("TYPE_NAME");
      int dataType = rs.getInt("DATA_TYPE");
      int precision = rs.getInt("COLUMN_SIZE");
      int scale = rs.getInt("DECIMAL_DIGITS");

      // The prefix increment numbers the first row 1 and keeps counting across packets.
      dp.addRow(new Object[] {
         new Integer(++ recno),
            rs.getString("TABLE_CAT"),
            rs.getString("TABLE_SCHEM"),
            rs.getString("TABLE_NAME"),
            rs.getString("COLUMN_NAME"),
            new Integer(rs.getInt("ORDINAL_POSITION")),
            new Integer(autoincrement ? MetaDataConst.eSQLAutoIncr : MetaDataConst.eSQLDefault),
            MetaDataUtils.getBDEDataTypeFromJDBC(dataType, typeName,
                                                 precision, scale),
            typeName,
            MetaDataUtils.getBDESubTypeFromJDBC(dataType),
            new Integer(precision),
            new Integer(scale),
            getLength(rs, "COLUMN_SIZE"),
            MetaDataUtils.convertParamNullable(rs.getShort("NULLABLE")) });
   }

   /**
    * getInt yields 0 for SQL NULL, so wasNull is what tells an absent size from a real 0; an
    * absent size stays null instead of 0. When isOracle() is true and DATA_TYPE is a character
    * type, null is replaced by 4001. Otherwise null is returned as is.
    */
   private Integer getLength(java.sql.ResultSet rs, final String colName) throws SQLException
   {
      Integer ret = rs.getInt(colName);
      if (rs.wasNull()) {
         ret = null;
      }
      if (ret == null) {
         if (connect.isOracle()) {
            if (MetaDataUtils.isCharType(rs.getInt("DATA_TYPE"))) {
               ret = 4001;
            }
         }
      }
      return ret;
   }

   /**
    * Returns null; this query offers no file export.
    */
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
