package zalratro.os.server.rintf;

import zalratro.os.server.RemoteRef;

/**
 * Server-side administration of sessions, connects, aliases, users and access rights. The list
 * getters return handles to server query objects, not the data itself. Grant and revoke calls are
 * keyed by operationId plus a user or group and an item. applyOperToUser and applyOperToGroup
 * carry the rights for one operation to the server.
 */
public interface AdminManager extends RemoteInterface {
    /**
     * Освобождает указанный серверный объект.
     *
     * @param uid тип объекта SessionContext.REF_...
     * @param refid ид. объекта
     * @throws java.lang.Exception ошибка
     */
    void releaseObject(String uid, int refid) throws Exception;

    /**
     * Устанавливает системное сообщение.
     *
     * @param message текст сообщения
     * @throws java.lang.Exception ошибка
     */
    void setServiceMessage(String message) throws Exception;

    /**
     * Закрыть указанную сессию
     * @param activeSid SID сессии
     * @throws java.lang.Exception ошибка
     */
    void stopSession(String activeSid) throws Exception;

    /**
     * получить список сессий
     * @return RemoteRef на ServerQuery
     * @throws java.lang.Exception ошибка
     */
    RemoteRef getSessions()  throws Exception;

    /**
     * получить список подключений
     * @param activeSid SID сессии
     * @return RemoteRef на ServerQuery
     * @throws java.lang.Exception ошибка
     */
    RemoteRef getConnects(String activeSid)  throws Exception;

    /**
     * получить список алиасов
     * @return RemoteRef на ServerQuery
     * @throws java.lang.Exception ошибка
     */
    RemoteRef getAliases()  throws Exception;

    /**
     * получить список пользователей (units)
     *@return RemoteRef на ServerQuery
      * @throws java.lang.Exception ошибка
     */
    RemoteRef getUnits()  throws Exception;

    /** Дать доступ к таблице пользователю.  */
    void grantTableToUser(int operationId, int userId, int itemId) throws Exception;
    /** Дать доступ к представлению пользователю.  */
    void grantViewToUser(int operationId, int userId, int itemId) throws Exception;
    /** Дать доступ к процедуре пользователю.  */
    void grantProcToUser(int operationId, int userId, int itemId) throws Exception;
    /** Запретить доступ к таблице пользователю.  */
    void revokeTableFromUser(int operationId, int userId, int itemId) throws Exception;
    /** Запретить доступ к представлению пользователю.  */
    void revokeViewFromUser(int operationId, int userId, int itemId) throws Exception;
    /** Запретить доступ к процедуре пользователю.  */
    void revokeProcFromUser(int operationId, int userId, int itemId) throws Exception;
    /** Дать доступ к таблице группе пользователей.  */
    void grantTableToGroup(int operationId, int groupId, int itemId) throws Exception;
    /** Дать доступ к представлению группе пользователей.  */
    void grantViewToGroup(int operationId, int groupId, int itemId) throws Exception;
    /** Дать доступ к процедуре группе пользователей.  */
    void grantProcToGroup(int operationId, int groupId, int itemId) throws Exception;
    /** Запретить доступ к таблице группе пользователей.  */
    void revokeTableFromGroup(int operationId, int groupId, int itemId) throws Exception;
    /** Запретить доступ к представлению группе пользователей.  */
    void revokeViewFromGroup(int operationId, int groupId, int itemId) throws Exception;
    /** Запретить доступ к процедуре группе пользователей.  */
    void revokeProcFromGroup(int operationId, int groupId, int itemId) throws Exception;
    /** Перенести права пользователей для данной операции на сервер.  */
    void applyOperToUser(int operationId) throws Exception;
    /** Перенести права групп пользователей для данной операции на сервер.  */
    void applyOperToGroup(int operationId) throws Exception;
    /**
     * Takes login, password and the user's details. modifyUser takes the same arguments, so
     * changing the details also supplies a password.
     */
    void addUser( String login, String pwd, String fio, String post) throws Exception;
    void modifyUser( String login, String pwd, String fio, String post) throws Exception;
    /**
     * The user is identified by login only.
     */
    void deleteUser( String login) throws Exception;
    /** Получить SID сессии пользователя.  */
    String getSIDbyUser(String login) throws Exception;

    /**
     * Unlike the other methods, these two declare no checked exception.
     */
    String hashPassword(String password);
    int getAuthorization(String user);
}
