package biz.zalratro.dbmstype.postgresql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Вспомогательные методы для работы с Postgres
 */
public final class PostgreSQLDriverUtils {

    /**
     * Проверка что драйвер соединения используется с Postgres
     * @param c соединение
     * @return true если используется Postgres
     */
    public static boolean isPostgreSQL(Connection c) {
        try {
            return c.getMetaData()
                    .getDriverName()
                    .toLowerCase()
                    .contains("postgresql");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

}
