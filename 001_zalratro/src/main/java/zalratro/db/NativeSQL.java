package zalratro.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Это интерфейс содержит сигнатуры методов для нативной реализации общих SQL функций.
 * 
 */
public interface NativeSQL {
    /**
     * Возвращает нативный SQL для обрезки правых пробелов строки
     * 
     * @param arg
     * @return
     */
    public String RTRIM(String arg);

    /**
     * Возвращает нативный SQL для получения текущего времени БД
     * 
     * @return
     */
    public String NOW();

    /**
     * Возвращает нативный SQL для получения текущей даты
     * 
     * @return
     */
    public String TODAY();

    /**
     * Возвращает нативный SQL для усечения времени в дате - значения заданного типа Date или DateTime
     * 
     * @return
     */
    public String DT2D(String arg);

    /**
     * Возвращает имя текущей схемы
     * (на Oracle это синоним текущего пользователя, на Firebird - null)
     */
    public String getCurrentSchema(Connection c) throws SQLException;
}
