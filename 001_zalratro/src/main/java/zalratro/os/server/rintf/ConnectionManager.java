package zalratro.os.server.rintf;

import zalratro.os.server.RemoteRef;

import java.util.Date;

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
     * @param sql_user String
     * @param aliasOrConnectionString String
     * @param sql_password String
	 */
	RemoteRef getConnect(String sql_user, String sql_password, String aliasOrConnectionString, String[] options) throws Exception;
	/**
	 * Сохраняет параметры подключения, те же что у getConnect
     * @return Строка с ключом параметров подключения
     */
	String storeConnectParams(String sql_user, String sql_password, String aliasOrConnectionString,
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
	 * @param userName Имя пользователя
	 * @param oldPassword Старый пароль
	 * @param newPassword Новый пароль
	 * @param comment Комментарий
	 * @throws Exception
	 */
	public void changePassword(String userName, String oldPassword, String newPassword, String comment) throws Exception;
}
