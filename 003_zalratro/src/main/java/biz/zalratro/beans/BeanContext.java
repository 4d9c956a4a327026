package biz.zalratro.beans;

import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.ArgumentTypeResolver;
import net.bytebuddy.implementation.bind.MethodNameEqualityResolver;
import net.bytebuddy.implementation.bind.ParameterLengthResolver;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

import org.objenesis.Objenesis;
import org.objenesis.ObjenesisStd;

/**
 * Реализация простейшего бин-контейнера для типов, конструируемых через ioc при помощи
 * единственного конструктора, параметры которого образуют граф самодостаточных зависимостей,
 * которые могут быть разрешены поиском в карте зарегистрированных бинов по ключу класса
 * бина. Гарантирует singleton объектов бинов в пределах контейнера.
 */
public class BeanContext implements BeanProvider
{
    /**
     * Реестр ранее сгенерированных классов-заглушек для коструирования с использованием objenesis.
     */
    private static final Map<Class<?>, Class<?>> proxyClassRepository = new HashMap<>();

    /**
     * Объект для создания экземпляров классов-заглушек без использования конструктора.
     */
    private static final Objenesis objenesis = new ObjenesisStd();

    /**
     * Мапа заглушек по классам бинов, находящихся в процессе построения.
     */
    private final Map<Class<?>, Object> proxyInstance = new HashMap<>();

    /**
     * Набор классов бинов, для которых находится в процессе построения бина.
     * Постоянно нужен для заполнения, чтобы в поле добавить ссылку на бин, из-за которой
     * пришлось создавать заглушку.
     */
    private final Set<Class<?>> creation = new HashSet<>();

    /**
     * Список бинов и других объектов для запросов из кода, и при построении графа зависимостей.
     */
    private final Map<Class<?>, Object> beans = new HashMap<>();

    /**
     * Регистрация фабрик ресурса.
     */
    private final Map<Class<?>, ResourceFactory> resourceFactories = new HashMap<>();

    /**
     * Регистрация бина.
     * @param beanClass класс бина для регистрации, по нему бин будет находиться в контейнере,
     *                  при этом его зависимости должны быть описаны с использованием этого же
     *                  класса.
     * @param value значение бина или null
     * @param <T> тип бина
     */
    public <T> void registerBean(Class<T> beanClass, T value)
    {
        // Each class can be registered only once. A second call fails instead of replacing the
        // bean, so instances already handed out stay the ones in the container.
        if (beans.containsKey(beanClass))
        {
            throw new IllegalArgumentException("Class " + beanClass.getName() + " already registered");
        }

        beans.put(beanClass, value);
    }

    /*
    /////////////////////////////////////////////////////////////////////////////////////////
        Экзепляры фабрик ресурсов
    */

    public <T> void registerResourceFactory(Class<T> beanClass, ResourceFactory<? extends T> factory)
    {
        // Only one factory is allowed per class, and duplicates fail the same way as in
        // registerBean.
        if (resourceFactories.containsKey(beanClass))
        {
            throw new IllegalArgumentException("Resource factory class for "
                    + beanClass.getName() + " already registered");
        }

        //noinspection unchecked
        resourceFactories.put(beanClass, factory);
    }

    /*
    /////////////////////////////////////////////////////////////////////////////////////////
        Методы для получения бинов
    */

    /**
     * Получение бина. Для последовательных вызовов вернет тот же экземпляр, а при первом
     * вызове вернет инстанцированный объект.
     * @param beanClass класс требуемого бина
     * @return объект бина
     */
    @Override
    public <T> T getBean(Class<T> beanClass)
    {
        //noinspection unchecked
        return (T) createBean(beanClass, null, null);
    }

    /**
     * Поиск или генерация бина. Использует данные параметра, если поиск по типу класса не удался,
     * таковые должны быть указаны в параметре
     * @param beanClass класс бина
     * @param target класс для которого создается бин
     * @param parameter параметр для разрешения бина, контекст, через который ищется ресурс
     */
    private Object createBean(Class<?> beanClass, Class<?> target, Parameter parameter)
    {
        // поиск разрешенного бина
        Object bean = beans.get(beanClass);

        // Если в реестре уже зарезолвлен, то и сделано.
        if (bean != null)
        {
            return bean;
        }

        // Если указанный класс имеет ресурс-фабрику, то используем ее для разрешения значения по ресурсу.
        ResourceFactory resourceFactory = resourceFactories.get(beanClass);
        // Factories are checked only after registered beans, so a registered value for the same
        // class wins. Factory results are not stored in beans, so the factory is asked again on
        // every lookup.
        if (resourceFactory != null)
        {
            // From getBean the parameter and target are null, so the factory then gets a null
            // annotation.
            return resourceFactory.getBean(beanClass, target, (parameter != null)
                    ? parameter.getAnnotation(Resource.class) : null);
        }

        // Если бин уже в процессе создания, то выдаем заглушку,
        // заполнение которой произойдет по окончании конструирования бина.
        if (creation.contains(beanClass))
        {
            // Reaching a class that is already being built means a dependency cycle. For example,
            // if A needs B and B needs A, B receives a proxy of A. All dependents in the cycle
            // share one proxy per class. The proxy is a generated subclass, so the bean class must
            // be non-final, and only its public methods reach the real bean.
            return proxyInstance.computeIfAbsent(beanClass, this::createProxyClassInstance);
        }

        // обрабатываем конструирование нового бина
        creation.add(beanClass);
        // The class is marked before its parameters are resolved so that the recursive calls below
        // can detect the cycle.
        try
        {
            // Ищем публичный конструктор бина, если один не находим, падаем. Если целевые классы
            // имеют несколько конструкторов тоже фэйл, потому что неясно, который выбрать.
            Constructor<?> constructor = getBeanConstructor(beanClass);

            // Ищем зависимости бина и создаем все необходимые параметры
            Parameter[] params = constructor.getParameters();
            // Parameters are resolved in declaration order, depth first, each through the same
            // lookup.
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++)
            {
                Parameter item = params[i];
                Class<?> type = item.getType();

                // зависимость бина от самого себя не допускается
                if (type == beanClass)
                {
                    // A direct self-reference could only be served by a proxy of the same bean, so
                    // it is rejected explicitly.
                    throw new RuntimeException("Reference to itself in " + beanClass.getSimpleName());
                }
                // This bean's class is passed as target, so resource factories resolve relative
                // names against its package.
                args[i] = createBean(type, beanClass, item);
            }

            // Конструируем бин новый
            beans.put(beanClass, bean = constructor.newInstance(args));

            // The real bean is stored first and only then wired into the proxy. Until then the
            // proxy has no target, so constructors inside a cycle must not call the proxies they
            // receive.
            Object proxy = proxyInstance.get(beanClass);
            if (proxy != null)
            {
                ((ClassProxy) proxy).setProxyTarget(bean);
            }

        } catch (Throwable e)
        {
            // Any failure is wrapped, including one from a nested dependency. A deep failure
            // therefore gives a chain of causes naming each bean on the path. Beans completed
            // earlier in the graph stay registered.
            throw new RuntimeException("Bean class " + beanClass.getName() + " construction fail", e);
        } finally
        {
            // Очищаем списки объектов в процессе создания
            creation.remove(beanClass);
            // Cleanup runs on success and on failure, so the class is never left marked as in
            // progress. The proxy object keeps its target after removal from the map.
            proxyInstance.remove(beanClass);
        }

        return bean;
    }

    /**
     * Only public constructors are considered. Exactly one must exist, because there is no rule
     * for choosing between several.
     */
    private Constructor<?> getBeanConstructor(Class<?> beanClass)
    {
        Constructor<?>[] constructors = beanClass.getConstructors();

        // публичные конструкторы
        if (constructors.length == 0)
        {
            try
            {
                return beanClass.getConstructor();
            } catch (NoSuchMethodException e)
            {
                throw new IllegalArgumentException("Can't find default constructors for "
                        + beanClass.getName());
            }
        }

        if (constructors.length == 1)
        {
            return constructors[0];
        }

        throw new IllegalArgumentException("Too many constructors in " + beanClass.getName());
    }

    /**
     * Objenesis creates the proxy without running any constructor of the bean class, so no
     * constructor arguments or side effects are involved.
     */
    private Object createProxyClassInstance(Class<?> beanClass)
    {
        return objenesis.newInstance(proxyClassRepository.computeIfAbsent(beanClass,
                this::createProxyClass));
    }

    /**
     * The proxy class is generated once per bean class and cached statically for all contexts.
     * Public methods are forwarded to the proxyTarget field, matched by name, argument types and
     * parameter count. The ClassProxy accessor maps onto that field with dynamic typing, so a
     * plain Object can be assigned.
     */
    private Class<?> createProxyClass(Class<?> beanClass)
    {

        return new ByteBuddy()
                .subclass(beanClass, ConstructorStrategy.Default.NO_CONSTRUCTORS)
                .method(ElementMatchers.isPublic()).intercept(MethodDelegation.withEmptyConfiguration()
                    .withResolvers(
                            MethodNameEqualityResolver.INSTANCE,
                            ArgumentTypeResolver.INSTANCE,
                            ParameterLengthResolver.INSTANCE
                    ).toField("proxyTarget"))
                .defineField("proxyTarget", beanClass, Visibility.PRIVATE)
                .implement(ClassProxy.class).intercept(FieldAccessor.ofBeanProperty()
                    .withAssigner(Assigner.DEFAULT, Assigner.Typing.DYNAMIC))
                .make()
                .load(getClass().getClassLoader()).getLoaded();
    }
}
