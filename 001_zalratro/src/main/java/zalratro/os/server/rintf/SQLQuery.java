package zalratro.os.server.rintf;

import zalratro.os.server.BinDataPacket;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Queries are given by name or full SQL text. Overloads taking a Hashtable supply parameter
 * values. open methods produce rows, while execute and executeStatement return an int count. The
 * packet forms take maxRows, schemaProperty to include the schema, and asTPResults.
 */
public interface SQLQuery extends DataSet {
	/*
	 * Параметры для getQuery можно указывать двумя способами:
	 * с указанием полного SQL запроса или с указанием названия SQL запроса.
	 */
   public void open() throws SQLException;
    public void open(Hashtable paramValues) throws SQLException;
    public int execute() throws SQLException;
    public int execute(Hashtable paramValues) throws SQLException;
    public int executeStatement() throws SQLException;
    public int executeStatement(Hashtable paramValues) throws SQLException;
    /**
     * Returns a packet instead of a count and uses no parameter table. The overload below adds
     * one.
     */
    public BinDataPacket executeStatement(int maxRows, boolean schemaProperty, boolean asTPResults) throws SQLException;
    
    public BinDataPacket executeStatement(Hashtable paramValues, int maxRows, boolean schemaProperty, boolean asTPResults) throws SQLException;
    /** открыть запрос выдачей XML видом
		 *
		 * @param paramValues параметры
		 * @param maxRows максимальное число строк
		 * @param schemaProperty установлен ли флаг выдачи схемы
		 * @param asTPResults результат в формате TPResult
		 * @return сформированный XML
		 * @throws SQLException ошибка*/
    public BinDataPacket open(Hashtable paramValues, int maxRows, boolean schemaProperty, boolean asTPResults) throws SQLException;
    /** открыть запрос выдачей XML видом
	 *
	 * @param maxRows кол-во открываемых строк
	 * @param forward направление для сдвига
	 * @param asTPResults результат в формате TPResult
	 * @throws SQLException ошибка*/
    public BinDataPacket open(int maxRows, boolean forward, boolean asTPResults) throws SQLException;
    /** открыть запрос выдачей JSON видом
		 *
		 * @param paramValues параметры
		 * @param maxRows максимальное число строк
		 * @param schemaProperty установлен ли флаг выдачи схемы
		 * @param asTPResults результат в формате TPResult
		 * @return сформированный JSON
		 * @throws Exception ошибка
		 * */
    public String openJSON(Hashtable paramValues, int maxRows, boolean schemaProperty, boolean asTPResults) throws Exception;
    /** получить фрагмент BLOB как массив байт.
	 * @param paramValues массив со значениями первичных ключей записи с BLOB. Если paramValues равно NULL, то работа
				ведется с записью на которую указывает курсор.
	 * @param fieldName - наименование блоба (в формате PLSQL всегда большими).
	 * @return массив байт.
	 * @throws java.lang.Exception ошибка
    */
    public byte[] fetchBlobImage(Hashtable paramValues, String fieldName) throws Exception;
    /** получить фрагмент BLOB как строку.
	 * @param paramValues массив со значениями первичных ключей записи с BLOB. Если paramValues равно NULL, то работа
				ведется с записью на которую указывает курсор. params содержит только первичные поля. Если первичный ключ <> ROWID,
				то в params записываются все поля первичного ключа. Если ROWID, то только одно значение ROWID.
	 * @param fieldName - наименование блоба (в формате PLSQL всегда большими).
	 * @return строка.
	 * @throws java.lang.Exception ошибка
	 */
    public String getBlobImage(Hashtable paramValues, String fieldName) throws Exception;
    
    /**
     * Sets parameter values apart from the open and execute overloads that take them inline.
     */
    public void setParamValues(Hashtable paramValues) throws SQLException;



	/**
	 * Закрывает запрос
	 */
	void close();

	/**
	 * Выгрузка в DBF формат
	 * @param values - значения параметров (могут быть null)
	 * @param codePage - кодовая страница
	 * @return массив байт для формирования DBF
	 * @throws Exception
	 */
    public byte[] fetchAllToDBF(Hashtable values, String codePage) throws Exception;
	
	/**
	 * Выгрузка в XLS формат EXCEL
	 * @param values - значения параметров (могут быть null)
	 * @param label - лейбл
	 * @param fileName - имя файла
	 * @param codePage - кодовая страница
	 * @param headerRows
	 * @param headerRowsInt
	 * @return массив байт для формирования XLS
	 * @throws Exception
	 */
    public byte[] fetchAllToXLS(Hashtable values, String label, String fileName, String codePage, String headerRows, int headerRowsInt) throws Exception;

}
