/*
 * Lists the parameters of one stored procedure, or of several when the procedure mask holds a '%'
 * wildcard, as rows of a fixed 13-column metadata result. open() chooses the source: if the global
 * stored-proc repository holds the procedure name, it builds an in-memory cursor from the
 * repository's output and input type maps; otherwise it asks JDBC
 * DatabaseMetaData.getProcedureColumns. In both cases importRow reads the current row of rs by
 * JDBC column name and maps it to the output row, so open must run first to set connection, dbmd,
 * rs and metaData.
 */
package zalratro.os.server.rimpl.meta;

import biz.zalratro.storedproc.repository.GlobalStoredProcRepository;

import zalratro.db.DataPacket;
import zalratro.db.SqlUtils;
import zalratro.db.meta.MetaDataConst;
import zalratro.db.meta.MetaDataUtils;
import zalratro.db.storedproc.StoredProcVirtual;
import zalratro.os.server.rimpl.ConnectImpl;
import zalratro.os.server.rimpl.DataSetImpl;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;

public class ProcedureParamsSQLQuery extends MetaDataSQLQuery
{
   private final String procedureMask;
   private final boolean masked;
   private final String paramMask;

   /**
    * On PostgreSQL both masks are lowercased before use. procedureMask must not be null, because
    * the wildcard check below calls contains on it.
    */
   public ProcedureParamsSQLQuery(ConnectImpl connect,
                                  String procedureMask, String paramMask) throws java.sql.SQLException
   {
      super(connect);
      if (connect.isPostgreSQL()) {
         if (procedureMask != null) {
            procedureMask = procedureMask.toLowerCase();
         }
         if (paramMask != null) {
            paramMask = paramMask.toLowerCase();
         }
      }
      this.procedureMask = procedureMask;
      // When there is no '%', importRow keeps only rows whose name equals the mask ignoring case.
      // For example, the mask "calc_total" passed as a JDBC pattern also matches "calcXtotal"
      // through the '_' wildcard, and that check drops it.
      this.masked = procedureMask.contains("%");
      this.paramMask = paramMask;
   }

   public void open() throws java.sql.SQLException
   {
      connection = connect.getConnection();
      String schemaName = connect.getCurrentSchema();
      dbmd = connection.getMetaData();

      // The repository is looked up with the mask as an exact key, so a wildcard mask normally
      // falls through to the JDBC call.
      if (GlobalStoredProcRepository.REPOSITORY.hasStoredProc(procedureMask))
      {
         rs = getProcedureParamsFromRepos(
             GlobalStoredProcRepository.REPOSITORY.getOutputTypes(procedureMask),
             GlobalStoredProcRepository.REPOSITORY.getInputTypes(procedureMask), procedureMask);
      } else {
         rs = dbmd.getProcedureColumns(null, schemaName, procedureMask, paramMask);
      }

      // These 13 columns must stay in the same order as the array built in importRow, which fills
      // them by position.
      final boolean stringUni = getSessionContext().isStringUni();

      metaData = new zalratro.db.meta.SQLMetaData();
      metaData.addColumn("PARAM_POSITION", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("CATALOG_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("SCHEMA_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("PROC_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("PARAM_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("PARAM_TYPE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("PARAM_DATATYPE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("PARAM_SUBTYPE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("PARAM_TYPENAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("PARAM_PRECISION", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("PARAM_SCALE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("PARAM_LENGTH", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("PARAM_NULLABLE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
   }

   /**
    * Builds a cursor with the JDBC getProcedureColumns column names that importRow reads, so
    * repository procedures go through the same conversion. Each row sets PRECISION, SCALE and
    * NULLABLE to 0 and LENGTH to null, so getLength later gives 0 except for Oracle character
    * types.
    */
   private ResultSet getProcedureParamsFromRepos(Map<String, Class<?>> outParams, Map<String, Class<?>> inParams, String procedureMask) throws java.sql.SQLException
   {
      final boolean stringUni = getSessionContext().isStringUni();
      final String schemaName = connect.getCurrentSchema();
      final String databaseName = connect.getAlias();

      final StoredProcVirtual spv = new StoredProcVirtual(GlobalStoredProcRepository.REPOSITORY, biz.zalratro.storedproc.repository.GlobalEntityRepository.REPOSITORY, connection, procedureMask);
      final DataSetImpl ds = new DataSetImpl();
      ds.activate(context);

      ds.getMetaData().addColumn("RECNO", Types.INTEGER, 0, 0, 0, stringUni);
      ds.getMetaData().addColumn("PROCEDURE_CAT", Types.VARCHAR, 35, 0, 0, stringUni);
      ds.getMetaData().addColumn("PROCEDURE_SCHEM", Types.VARCHAR, 35, 0, 0, stringUni);
      ds.getMetaData().addColumn("PROCEDURE_NAME", Types.VARCHAR, 35, 0, 0, stringUni);
      ds.getMetaData().addColumn("COLUMN_NAME", Types.VARCHAR, 35, 0, 0, stringUni);
      ds.getMetaData().addColumn("COLUMN_TYPE", Types.INTEGER, 0, 0, 0, stringUni);
      ds.getMetaData().addColumn("TYPE_NAME", Types.VARCHAR, 35, 0, 0, stringUni);
      ds.getMetaData().addColumn("DATA_TYPE", Types.INTEGER, 0, 0, 0, stringUni);
      ds.getMetaData().addColumn("PRECISION", Types.INTEGER, 0, 0, 0, stringUni);
      ds.getMetaData().addColumn("SCALE", Types.INTEGER, 0, 0, 0, stringUni);
      ds.getMetaData().addColumn("NULLABLE", Types.INTEGER, 0, 0, 0, stringUni);
      ds.getMetaData().addColumn("LENGTH", Types.INTEGER, 0, 0, 0, stringUni);
      // Outputs are numbered first and inputs continue the count. With 2 outputs and 3 inputs,
      // RECNO runs 1 to 5.
      int paramNo = 0;

         for (Map.Entry<String, Class<?>> entry : outParams.entrySet()) {
                 // Under PostgreSQL an output keyed "returnValue" is reported as "int4". Every
                 // other output uses the simple name of its Java class, such as "Integer".
                 // COLUMN_TYPE 2 marks outputs and is converted later by
                 // MetaDataUtils.convertParamType.
                 String TYPE_NAME = connect.isPostgreSQL()&&entry.getKey().equalsIgnoreCase("returnValue")?"int4":entry.getValue().getSimpleName();
                 ds.getData().addRow(new Object[]{
                         ++paramNo,
                         databaseName,
                         schemaName,
                         procedureMask,
                         entry.getKey(),
                         2,
                         TYPE_NAME,
                         spv.getParamDataType(spv.getParamIndex(entry.getKey())),
                         0,
                         0,
                         0,
                         null
                 });
             }

             // Inputs carry COLUMN_TYPE 1 and otherwise get the same placeholder values as
             // outputs.
             for (Map.Entry<String, Class<?>> entry : inParams.entrySet()) {
                 String TYPE_NAME = connect.isPostgreSQL()&&entry.getValue().getName().equalsIgnoreCase("returnValue")?"int4":entry.getValue().getSimpleName();

                 ds.getData().addRow(new Object[]{
                         ++paramNo,
                         databaseName,
                         schemaName,
                         procedureMask,
                         entry.getKey(),
                         1,
                         TYPE_NAME,
                         spv.getParamDataType(spv.getParamIndex(entry.getKey())),
                         0,
                         0,
                         0,
                         null
                 });
             }
             
      return ds.getCursor();
   }

   /**
    * Converts one source row into the output shape, taking the next recno as PARAM_POSITION.
    */
   protected void importRow(DataPacket dp) throws java.sql.SQLException
   {
      final String procName = SqlUtils.filterProcName(rs.getString("PROCEDURE_NAME"));
      if (!masked && !procName.equalsIgnoreCase(procedureMask))
         return;
      String colName = rs.getString("COLUMN_NAME");
      // Parameter names lose their driver prefix: "@id" from SQL Server and "_id" from PostgreSQL
      // both become "id".
      if (connect.isMSSQL() && colName.startsWith("@")) {
         colName = colName.substring(1);
      } else if (connect.isPostgreSQL() && colName.startsWith("_")) {
         colName = colName.substring(1);
      }
      // A PostgreSQL "returnValue" parameter is forced to type name "int4", data type fldINT32 and
      // length 4, whatever the driver reported.
      String TYPE_NAME = connect.isPostgreSQL()&&colName.equalsIgnoreCase("returnValue")?"int4":rs.getString("TYPE_NAME");
      // Values are positional and must match the column order declared in open.
      dp.addRow(new Object[] {
              ++recno,
                      rs.getString("PROCEDURE_CAT"),
                      rs.getString("PROCEDURE_SCHEM"),
                      procName,
                      colName,
                      MetaDataUtils.convertParamType(rs.getShort("COLUMN_TYPE")),
                      connect.isPostgreSQL()&&colName.equalsIgnoreCase("returnValue")?MetaDataConst.fldINT32:MetaDataUtils.getBDEDataTypeFromJDBC(rs.getInt("DATA_TYPE"),
                              TYPE_NAME,
                              rs.getInt("PRECISION"),
                              rs.getInt("SCALE")),
                      MetaDataUtils.getBDESubTypeFromJDBC(rs.getInt("DATA_TYPE")),
                      TYPE_NAME,
                      rs.getInt("PRECISION"),
                      rs.getInt("SCALE"),
                      connect.isPostgreSQL()&&colName.equalsIgnoreCase("returnValue")?4:(getLength(rs)!=null? getLength(rs) : 0) ,
                      MetaDataUtils.convertParamNullable(rs.getShort("NULLABLE")) });
   }

   /**
    * Returns the LENGTH value, or null when the driver gave SQL NULL. In that case the caller
    * writes 0.
    */
   private Integer getLength(ResultSet rs) throws java.sql.SQLException
   {
      final int len = rs.getInt("LENGTH");
      // wasNull must be checked right after getInt, because getInt returns 0 for SQL NULL and a
      // real 0 would look the same.
      Integer ret = rs.wasNull() ? null : len;
      if (ret == null) {
         // On Oracle a null length on a character type becomes 4001 instead of falling back to 0.
         if (connect.isOracle()) {
            if (MetaDataUtils.isCharType(rs.getInt("DATA_TYPE"))) {
               ret = 4001;
            }
         }
      }
      return ret;
   }

   /**
    * Returns null, so this query gives no DBF export.
    */
   public byte[] fetchAllToDBF(Hashtable values, String col) throws Exception
   {
      return null;
   }

   /**
    * Returns null, so this query gives no XLS export.
    */
   public byte[] fetchAllToXLS(Hashtable values, String title,
                               String col, String fn, String footer, int print)
      throws Exception
   {
      return null;
   }
}
