package biz.zalratro.entityquery;

import java.util.Optional;

/**
 * CRUD keyed by a single-column ID. delete and findById do not accept composite keys.
 */
public interface EntityQuery {
    /**
     * Протект инсерта сырой сущности
     *
     * @param entity сущность
     */
    void insert(Object entity);

    /**
     * Протект обновления сущности по ID
     *
     * @param entity сущность
     */
    void update(Object entity);

    /**
     * Протект инсерт или обновления сущности по ID
     *
     * @param entity сущность
     */
    void insertOrUpdate(Object entity);

    /**
     * Протект удаления по сущности (вычисляется тип и ID)
     *
     * @param entity сущность
     */
    void delete(Object entity);

    /**
     * Протект удаления
     *
     * @param entityClass тип сущности
     * @param id          ключ (составной не поддерживается)
     */
    void delete(Class<?> entityClass, Object id);

    /**
     * Протект поиска сущности по ID
     *
     * @param entityClass тип сущности
     * @param id          ключ (составной не поддерживается)
     * @return найденная сущность
     */
    <T> Optional<T> findById(Class<T> entityClass, Object id);

    /**
     * Валидация, в нормальной ситуации не выкидывает исключения
     */
    void validate(Class<?> entityClass);
}
