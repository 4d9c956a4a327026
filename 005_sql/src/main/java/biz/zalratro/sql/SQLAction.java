/*
 * Defines integer codes for SQL statement kinds and converts them to bit flags and display names.
 * Only SELECT, INSERT, UPDATE, DELETE and EXECUTE have a flag, so a mask built from several codes
 * can be tested with a bitwise AND.
 */
package biz.zalratro.sql;

public class SQLAction {
  public final static int UNKNOWN = 0;
  public final static int SELECT = 1;
  public final static int INSERT = 2;
  public final static int UPDATE = 3;
  public final static int DELETE = 4;
  
  public final static int EXECUTE = 9; // запуск хранимой процедуры
  public final static int TEMPTABLE = -1;
  public final static int TSQL = -2; // блок Transact SQL (BEGIN END)
  
  public final static int SELECT_MASK_BIT = 1;
  public final static int INSERT_MASK_BIT = (1 << 1);
  public final static int UPDATE_MASK_BIT = (1 << 2);
  public final static int DELETE_MASK_BIT = (1 << 3);
  public final static int EXECUTE_MASK_BIT = (1 << 4);
  
  /**
   * Codes without a flag, such as UNKNOWN, TEMPTABLE or TSQL, give 0, which sets no bit when ORed
   * into a mask.
   */
  public static  int toMask(int sqlaction_id) {
    switch (sqlaction_id) {
    case SELECT:
      return SELECT_MASK_BIT;
    case INSERT:
      return INSERT_MASK_BIT;
    case UPDATE:
      return UPDATE_MASK_BIT;
    case DELETE:
      return DELETE_MASK_BIT;
    case EXECUTE:
      return EXECUTE_MASK_BIT;
     default:
       return 0;
    }
  }
  
  /**
   * ORs together the flag of each code, and an empty array gives 0; for example {SELECT, DELETE}
   * gives 1 | 8 = 9.
   */
  public static  int toMask(int [] sqlactions) {
    int ret = 0;
    for (int i=0; i < sqlactions.length; i++) {
      ret |= toMask(sqlactions[i]);
    }
    return ret;
  }
  
  /**
   * EXECUTE has no case here, so it and any other unlisted code print as UNKNOWN.
   */
  public static String toString(int sqlaction_id) {
    switch (sqlaction_id) {
    case SELECT:
      return "SELECT";
    case INSERT:
      return "INSERT";
    case UPDATE:
      return "UPDATE";
    case DELETE:
      return "DELETE";
    case TSQL:
      return "TSQL";
    case TEMPTABLE:
      return "TEMPTABLE";
    default:
      return "UNKNOWN";
    }
  }
  
}
