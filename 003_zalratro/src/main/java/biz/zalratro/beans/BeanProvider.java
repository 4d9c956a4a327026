package biz.zalratro.beans;

/**
 * Provide beans in simplified way
 */
public interface BeanProvider
{
/*
////////////////////////////////////////////////////////////////////////////////////////////
    Принцип работы

    BeanProvider позволяет получать объекты-сервисы без ручной сборки
    связываний вида "new X(new Y(new Z...(...)), new T())"

    Просто вызываем BeanProvider.getBean(Requester.class) и получаем
    интересующий нас экземпляр класса сервиса без поиска его конструктора
    и без ручного разбора зависимостей.

    В результате - сборка бина из всех зависимостей рекурсивно.
*/
    <T> T getBean(Class<T> beanClass);
}
