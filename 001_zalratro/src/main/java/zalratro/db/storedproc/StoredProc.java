package zalratro.db.storedproc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Parameter indices are zero-based positions in the procedure's parameter list.
 */
public interface StoredProc {
  @Deprecated
  public Connection getConnection();
  public int getParamCount();
  @Deprecated
  public Enumeration getParamNames();
  public int getParamIndex(String name);
  public String getParamName(int idx);
  public int getParamType(int idx);
  public int getParamDataType(int idx);
  public void setParam(int idx, Object value);
  /**
   * In the implementations here, name-based methods throw SQLException when no parameter matches.
   */
  public void setParam(String name, Object value) throws SQLException;
  public Object getParam(int idx);
  public Object getParam(String name) throws SQLException;
  void clearParam(int index);
  void clearParam(String name) throws SQLException;

  /**
   * Очистить все значения параметров
   */
  public void clear();

  /**
   * Очистить все значения параметров
   * @deprecated заменен методом clear()
   */
  @Deprecated
  default void clearAllParams() { clear(); }
  /**
   * Runs on the connection the object was created with.
   */
  public void execute() throws SQLException;

  /**
   * Выполнить процедуру в заданном подключении
   * @param connection подключение
   * @throws SQLException
   */
  public void execute(Connection connection) throws SQLException;
}
