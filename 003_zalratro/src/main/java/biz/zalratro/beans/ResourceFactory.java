package biz.zalratro.beans;

/**
 * Используется {@link BeanContext} для получения зависимостей-ресурсов,
 * которые можно использовать для запрашиваемых бинов.
 */
public interface ResourceFactory<T>
{
    /**
     * Получение требуемого бина
     * @param beanClass интересующий класс бина,
     * @param target класс для которого ищем бин.
     * @param annotation дополнительные данные, используемые для разрешения
     *                  по строке путь и/или имя ресурса, возможно null, если
     *                   произошел запрос из кода.
     * @return собственно значение бина
     */
    T getBean(Class<T> beanClass, Class<?> target, Resource annotation);
}
