package zalratro.os.server.rintf;

import zalratro.db.DataPacket;
import zalratro.os.server.BinDataPacket;

import java.sql.SQLException;

/**
 * In all three packet methods a recordCount of 0 means no limit. nextPacket returns a DataPacket
 * and can skip deleted records. The binary and JSON forms instead take asTPResults to choose the
 * TPResult format.
 */
public interface DataSet extends RemoteInterface {
    
    /**
     * Извлекает следующий пакет записей. 
     * @param recordCount максимально допустимое число записей (0-без ограничений)
     * @param forward сдвиг курсора вперед
     * @param skipDeletedRecords пропускать удаленные записи
     * @return DataPacket
     * @throws SQLException
     *             ошибка
     */
    DataPacket nextPacket(int recordCount, boolean forward, boolean skipDeletedRecords) throws SQLException;
    
    /** Извлекает следующий пакет записей - в виде бинарного массива (переносимых потоков)
     *
     * @param recordCount максимально допустимое число записей (0-без ограничений)
     * @param forward будет ли производится сдвиг курсора вперед
     * @param asTPResults будем вовращать результат в формате TPResult
     * 
     * @return данные в массиве или XML
     * @throws SQLException
     *             Ошибка
     */
    BinDataPacket nextPacketBinary(int recordCount, boolean forward, boolean asTPResults) throws SQLException;
    
    /** Извлекает следующий пакет записей в виде JSON
     * 
     * @param recordCount максимально допустимое число записей (0-без ограничений)
     * @param forward сдвиг курсора вперед
     * @param asTPResults результат в формате TPResult
     * @return JSON
     * @throws Exception
     */
    public String nextPacketJSON(int recordCount, boolean forward,  boolean asTPResults) throws Exception;
}
