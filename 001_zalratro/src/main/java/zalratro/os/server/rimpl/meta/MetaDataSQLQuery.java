/*
 * Common base for the metadata queries. A subclass's open() sets connection, dbmd, rs and
 * metaData, and nextPacket then pages through rs, handing each row to the subclass's importRow.
 * execute and the no-argument executeStatement run open(), and close releases the cursor before
 * the connection. The recno and eof fields carry state between nextPacket calls, so an instance is
 * read once, front to back.
 */
package zalratro.os.server.rimpl.meta;

import zalratro.db.DataPacket;
import zalratro.os.server.BinDataPacket;
import zalratro.os.server.rimpl.ConnectImpl;
import zalratro.os.server.rimpl.SQLQueryBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

// Объекты полученные из этого запроса предназначены для однократного
// использования для выполнения OS. Повторно открываться не могут!

public abstract class MetaDataSQLQuery extends SQLQueryBase {
  protected final ConnectImpl connect;
  protected java.sql.Connection connection;
  protected java.sql.DatabaseMetaData dbmd;
  protected java.sql.ResultSet rs;
  protected zalratro.db.meta.SQLMetaData metaData;
  /**
   * Incremented by subclasses before each row, so numbering runs on across packets.
   */
  protected int recno = 0;
  /**
   * Once set, any further nextPacket call throws instead of reading.
   */
  protected boolean eof = false;

  public MetaDataSQLQuery(ConnectImpl connect) {
    this.connect = connect;
  }

  public int execute() throws java.sql.SQLException {
    open();
    return 0;
  }

  @Override
  public int executeStatement() throws SQLException {
    return execute();
  }

  @Override
  public BinDataPacket executeStatement(int len, boolean closedafterallfetsch, boolean fetchblob) throws SQLException {
    return open(len, closedafterallfetsch, fetchblob);
  }

  public void setParamValues(Hashtable values) throws java.sql.SQLException {
    // nop
  }


  // здесь заносятся данные в пакет
  protected abstract void importRow(DataPacket dp)
    throws java.sql.SQLException;

  /**
   * Checks that a cursor exists, then builds the packet, then checks eof. A negative len drains
   * the cursor; otherwise up to len rows are read. With ten rows and len 4, the calls yield 4
   * rows, 4 rows, and 2 rows marked eof; a fourth call throws. With eight rows, the third call
   * returns an empty packet marked eof. A len of 0 returns an empty packet without reading rs or
   * setting eof.
   */
  public DataPacket nextPacket(int len, boolean metaDataOut,boolean fetchBlob)
    throws java.sql.SQLException
  {
    if (rs == null)
      throw new java.sql.SQLException("SQL-запрос не выполнен.");

    DataPacket r = new DataPacket(metaData);
    r.setMetaDataOut(metaDataOut);
    r.setFetchblob(fetchBlob);

    if (eof)
      throw new java.sql.SQLException("Данных больше нет.");

    if (len < 0) { // вытащить весь результат
      while (rs.next())
        importRow(r);
      eof = true;
      r.setEof(true);
    } else {
      for (int i = 0; i < len; i ++) {
        if (!rs.next()) {
          eof = true;
          r.setEof(true);
          break;
        }
        importRow(r);
      }
    }

    return r;
  }

  /**
   * The cursor is released before its connection; close failures are swallowed.
   */
  public void close() {
    releaseResultSet();
    releaseConnection();
  }

  private void releaseResultSet()
  {
    if (rs != null) {
      try {
        // If close throws, the assignment below is skipped and the field keeps its old value.
        rs.close();
        rs = null;
      } catch (Exception e) {
      }
    }
  }

  private void releaseConnection()
  {
    if (connection != null) {
      try {
        connection.close();
        connection = null;
      } catch (Exception e) {
      }
    }
  }

  public ResultSet getCursor() throws java.sql.SQLException {
    return rs;
  }

  @Override
  public byte[] fetchBlobImage(Hashtable values, String text)
      throws Exception {
    return null;
  }

  @Override
  public String getBlobImage(Hashtable values, String text)
      throws Exception {
    return null;
  }

}
