package zalratro.os.server.rintf;

import zalratro.os.server.RemoteRef;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * execute takes input values and returns output values as a separate table. getParams returns a
 * server handle rather than the list itself.
 */
public interface StoredProcedure extends RemoteInterface {



    /**
     * Выполняет сохраненную процедуру
     *
     * @param params значения передаваемых параметров
     * @return значения выходных параметров
     * @throws SQLException
     */
    Hashtable<?, ?> execute(Hashtable<?, ?> params) throws SQLException;

    /** Получить входные параметры хранимой процедуры
     * @return ссылка на список параметров
     * @throws SQLException
     */
    RemoteRef getParams() throws SQLException;

}
