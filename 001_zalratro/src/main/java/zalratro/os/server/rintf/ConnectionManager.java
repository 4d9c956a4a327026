package zalratro.os.server.rintf;

import zalratro.os.server.RemoteRef;

import java.util.Date;

/**
 * Entry point that opens connections by alias. storeConnectParams takes the same arguments as
 * getConnect and returns a key. restoreConnect reopens a connection from that key, and its second
 * form also takes options. ping, testUpload and testDownload check the link. getDatabaseType
 * reports the DBMS kind per alias.
 */
public interface ConnectionManager extends RemoteInterface {
    /* Версия интерфейса. */
	int getVersion();
	/**
	 * Получить список зарегистрированных алиасов БД.
	 *@return ссылка на SQLQuery
	 * @throws java.lang.Exception ошибка
	 */
	RemoteRef getAliases() throws Exception;
	/**
	 * Установить соединение с БД по псевдониму (алиасу).
	 * @return RemoteRef Connect
     * @throws java.lang.Exception ошибка
     * @param options String[]
     * @param userName String
     * @param alias String
     * @param userPassword String
	 */
	RemoteRef getConnect(String alias, String userName, String userPassword, String[] options) throws Exception;
	/**
	 * Сохраняет параметры подключения, те же что у getConnect
     * @return Строка с ключом параметров подключения
     */
	String storeConnectParams(String alias, String userName, String userPassword,
                              String[] options);
	/**
	 * Восстанавливает соединение с БД по сохраненному ключу.
	 * @param key строка с сохраненными параметрами соединения
	 * @return RemoteRef Connect
     * @throws java.lang.Exception ошибка
     */
	RemoteRef restoreConnect(String key) throws Exception;
	/**
	 * Восстанавливает соединение с БД по сохраненному ключу с возможностью специальных опций
	 * @param key строка с сохраненными параметрами соединения
	 * @param options опции подключения
	 * @return RemoteRef Connect
     * @throws java.lang.Exception ошибка
     */
	RemoteRef restoreConnect(String key, String[] options) throws Exception;

	/**
	 * Получить тип СУБД по алиасу.
	 * @param alias алиас
	 * @throws Exception
	 */
	int getDatabaseType(String alias) throws Exception;

	/**
	 * Тестовая функция для проверки связи. 
	 * @return текущее время от сервера
	 */
	public Date ping();

	/**
	 * Проверочная загрузка
	 * @param data - что передали
	 * @return - дата
	 */
	public Date testUpload(byte[] data);

	/**
	 * Проверочная скачка
	 * @return тестовые данные
	 */
	byte[] testDownload();

	/**
	 * Сменить пароль
	 * @param alias алиас
	 * @param userName Имя пользователя
	 * @param password Старый пароль
	 * @param newPassword Новый пароль
	 * @throws Exception
	 */
	public void changePassword(String alias, String userName, String password, String newPassword) throws Exception;
}
