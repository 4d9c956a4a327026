package zalratro.os.server.rintf;

import zalratro.os.server.RemoteRef;

import java.util.Hashtable;

/**
 * File names passed here are paths on the server, not the client. Conversions report their result
 * as a string. getDBFtoDataSet is the exception: it loads the DBF into a data set and returns a
 * handle to it. readExtFromBlob yields a name-to-code map, while writeExtToBlob takes the content
 * as one string.
 */
public interface FileConverter extends RemoteInterface {
    
	/** получить результат чтения DBF-файла в DataPacket и результат
	 * положить в UserDataSet, вернуть ссылку*/
	RemoteRef getDBFtoDataSet(String fileName) throws Exception;
	
	/** сохранить результат lastDataSet в DBF-файле */
	String setDataSetToDBF(String dataSetName, boolean renamefile) throws Exception;
	/** сохранить результат lastDataSet в DBF-файле
	 *  @param charset - кодировка будущего dbf-файла*/
	String setDataSetToDBF(String dataSetName, boolean renamefile, String charset) throws Exception;
	/** сохранить результат lastDataSet в XLS-файле */
	public String setDataSetToXLS(String dataSetName, String fileName, String sheetName, 
			String title, String footer, int autoExpande) throws Exception;
	
	/** Сформировать строку из файла на сервере
	 * @param fullFileName - имя файла на сервере (!)
	 * @param charset-кодировка файла
	 * */
	String getFileString(String fullFileName, String charset) throws Exception;
	
	/** Получить таблицу extSource из blob-поля в хеше
	 * @param blobFieldName - ПОЛНОЕ? имя blob-поля (SYSTEM.T_REP_PROGSTORE.FEXTENSIONSOURCE)
	 * @return таблица name->code
	 * */
	Hashtable<String,String> readExtFromBlob(String blobFieldName) throws Exception;

	/** Записать таблицу extSource в blob-поле
	 * @param blobFieldName - ПОЛНОЕ? имя blob-поля (SYSTEM.T_REP_PROGSTORE.FEXTENSIONSOURCE)
	 * @param content - содержимое
	 * */
	String writeExtToBlob(String blobFieldName, String content) throws Exception;

	/** Загрузить данные из файла.
	 * @param fullFileName - имя файла
	 * */
	String loadCDSFromFile(String fullFileName) throws Exception;

	/** Сохранить данные в файл
	 * @param stringSqlQuery - заготовка SQL-запроса.
	 * */
	String saveCDStoFile(String stringSqlQuery) throws Exception;

}
