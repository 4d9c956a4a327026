package zalratro.os.server.rintf;

import zalratro.os.server.RemoteRef;

import java.util.List;

/**  
 * Обертка диапазона мастер-репорта.
 * Содержит SQL запрос и список записей,
 * представленных в виде наборов ключ-значение ("наименование ключевого поля"="значение ключевого поля").
 * Число записей -- 0 или более.
 */
public class  MaskReportRange {
  
  /** Наименование диапазона */
  public String rangeName;
  
  /** Наименование SQL запроса*/
  public String queryName;
  
  /** SQL запрос */
  public RemoteRef query;

  /**
   * Fields are set directly by callers with no checks. typeRange is not restricted to any value
   * set here.
   */
  public int typeRange;

  /** Текущие значения полей */
  public List record;
}
