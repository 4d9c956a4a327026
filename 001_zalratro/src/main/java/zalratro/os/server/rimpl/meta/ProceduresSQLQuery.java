/*
 * Lists stored procedures matching a mask in the current schema. The driver's getProcedures result
 * is merged with the names held in the global stored-procedure repository. When the repository
 * holds any names, open() drains the driver cursor into an in-memory DataSetImpl, skipping driver
 * procedures the repository also holds. It then appends the repository names that match the mask
 * and uses that data set's cursor instead. importRow emits one seven-field row per procedure, with
 * a fixed procedure type and zero parameter counts.
 */
package zalratro.os.server.rimpl.meta;

import biz.zalratro.storedproc.repository.GlobalStoredProcRepository;

import zalratro.db.DataPacket;
import zalratro.db.meta.MetaDataConst;
import zalratro.os.server.rimpl.ConnectImpl;
import zalratro.os.server.rimpl.DataSetImpl;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Pattern;

public class ProceduresSQLQuery extends MetaDataSQLQuery
{
   final String procedureMask;
   
   public ProceduresSQLQuery(ConnectImpl connect,
                             String procedureMask)
      throws java.sql.SQLException
   {
      super(connect);
      this.procedureMask = procedureMask;
   }

   public void open() throws java.sql.SQLException
   {
      connection = connect.getConnection();

      final boolean stringUni = getSessionContext().isStringUni();
      final String schemaName = connect.getCurrentSchema();
      dbmd = connection.getMetaData();
      // A null catalog means the catalog does not narrow the search; the mask is a JDBC name
      // pattern.
      rs = dbmd.getProcedures(null, schemaName, procedureMask);

      Set<String> setSP = GlobalStoredProcRepository.REPOSITORY.getAllStoredProc();

      // With an empty repository the driver cursor is read directly.
      if (setSP.size()>0)
      {
         rs = getProcedureFromRepos(setSP, rs);
      }

      metaData = new zalratro.db.meta.SQLMetaData();
      metaData.addColumn("RECNO", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("CATALOG_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("SCHEMA_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("PROC_NAME", java.sql.Types.VARCHAR, 35, 0, 0, stringUni);
      metaData.addColumn("PROC_TYPE", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("IN_PARAMS", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
      metaData.addColumn("OUT_PARAMS", java.sql.Types.INTEGER, 0, 0, 0, stringUni);
   }

   /**
    * The driver cursor is fully consumed here. The count running through both loops fills RECNO in
    * the data set, while importRow numbers rows with its own recno.
    */
   private ResultSet getProcedureFromRepos(Set<String> setSP, ResultSet rs) throws java.sql.SQLException
   {
      final boolean stringUni = getSessionContext().isStringUni();
      final String schemaName = connect.getCurrentSchema();
      final String databaseName = connect.getAlias();
      final DataSetImpl ds = new DataSetImpl();
      ds.activate(context);

      ds.getMetaData().addColumn("RECNO", Types.INTEGER, 0, 0, 0, stringUni);
      ds.getMetaData().addColumn("PROCEDURE_CAT", Types.VARCHAR, 35, 0, 0, stringUni);
      ds.getMetaData().addColumn("PROCEDURE_SCHEM", Types.VARCHAR, 35, 0, 0, stringUni);
      ds.getMetaData().addColumn("PROCEDURE_NAME", Types.VARCHAR, 35, 0, 0, stringUni);
      int count = 0;
      while (rs.next())
      {
         // A driver procedure is skipped only when its upper-cased name is exactly in the
         // repository set, so repository names must be upper case to replace driver entries.
         if (!setSP.contains(rs.getString("PROCEDURE_NAME").toUpperCase()))
         {
            DataPacket data = ds.getData();
            Object[] os = new Object[4];
            os[0] = ++count;
            os[1] = databaseName;
            os[2] = schemaName;
            os[3] = rs.getString("PROCEDURE_NAME");
            data.addRow(os);
         }
      }
      // A null or empty mask admits every repository name.
      Pattern mask = procedureMask == null || procedureMask.isEmpty() ? null : maskPattern(procedureMask);
      for (String sp : setSP)
      {
         // find() matches anywhere in the name, not the whole name. For example, mask "GET%"
         // becomes \QG\E\QE\E\QT\E.*, which finds "GET" inside "FORGET_X", so that name is listed.
         if (mask == null || mask.matcher(sp).find()) {
            DataPacket data = ds.getData();
            Object[] os = new Object[4];
            os[0] = ++count;
            os[1] = databaseName;
            os[2] = schemaName;
            os[3] = sp;
            data.addRow(os);
         }
      }

      return ds.getCursor();
   }

   /**
    * Turns a SQL LIKE-style mask into a regex: '%' becomes ".*", '_' becomes '.', and every other
    * character is quoted literally. Matching ignores case, including Unicode case, and DOTALL lets
    * '.' match line terminators as well.
    */
   private static Pattern maskPattern(String mask)
   {
      StringBuilder sb = new StringBuilder();
      for (char c : mask.toCharArray())
      {
         if (c == '%') sb.append(".*");
         else if (c == '_') sb.append('.');
         else sb.append(Pattern.quote(String.valueOf(c)));
      }
      return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
   }

   protected void importRow(DataPacket dp) throws java.sql.SQLException
   {
      // Every row reports type eSQLProcedure with 0 input and 0 output parameters, since parameter
      // counts are not read from either source.
      dp.addRow(new Object[] {
         new Integer(++ recno),
            rs.getString("PROCEDURE_CAT"),
            rs.getString("PROCEDURE_SCHEM"),
            rs.getString("PROCEDURE_NAME"),
            new Integer(MetaDataConst.eSQLProcedure),
            new Integer(0),
            new Integer(0) });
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
