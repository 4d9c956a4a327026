package biz.zalratro.storedproc.repository;

import biz.zalratro.beans.BeanProvider;
import biz.zalratro.storedproc.api.StoredProcedure;
import biz.zalratro.storedproc.method.InputBinder;
import biz.zalratro.storedproc.method.OutputParser;
import biz.zalratro.storedproc.method.ValueBinder;
import biz.zalratro.storedproc.method.ValueParser;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Репозиторий хранимых процедур
 * <p>Здесь регистрируются процедурные методы аннотированных процедурных классов.
 */
public class StoredProcRepository {

    // входные параметры для методов без аргументов
    private static final InputBinder EMPTY_INPUT_BINDER = new InputBinder(Collections.emptyMap());

    // выходные параметры для методов без возврата данных
    private static final OutputParser EMPTY_OUTPUT_PARSER = new OutputParser(Collections.emptyMap());

    //--- описания процедурных классов и их методов
    private final Map<String, StoredProcMethod> methods = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Зарегистрировать процедурный класс в репозитории для всех процедурных методов
     *
     * @param container процедурный класс
     */
    public void registerClass(Class<?> container) {
        try {
            // getMethods yields public methods only, inherited ones included, so non-public
            // annotated methods are never registered.
            for (Method item : container.getMethods()) {
                StoredProcedure mark = item.getAnnotation(StoredProcedure.class);
                if (mark != null) {
                    try {
                        // An empty annotation name falls back to the Java method name.
                        registerMethod(
                                container,
                                item,
                                mark.name().isEmpty() ? item.getName() : mark.name()
                        );
                    } catch (RepositoryException e) {
                        // Errors gain context in layers: procName in registerMethod, the method
                        // here, the container below. Procedures registered before a failure stay
                        // in the repository.
                        throw e.method(item);
                    }
                }
            }
        } catch (RepositoryException e) {
            throw e.container(container);
        } catch (RuntimeException e) {
            throw UnexpectedRepositoryException.of(e).container(container);
        }
    }

    /**
     * @param name имя запрашиваемого метода
     * @return определить наличие метода по имени
     */
    public boolean hasStoredProc(String name) {
        return methods.containsKey(name);
    }

    /**
     * @return перечень имен зарегистрированных методов
     */
    public Set<String> getAllStoredProc() {
        // A live view of the registry, so it reflects later registrations.
        return methods.keySet();
    }

    /**
     * Извлекает исполнитель хранимой процедуры name.
     * Класс, с которого производится квалификация имени своего метода задается
     * при регистрации метода.
     * Процедуры могут находиться в нескольких разных классах
     *
     * @param name     имя запрашиваемого метода
     * @param provider способ извлечения бинов для вызова метода
     * @return исполнитель хранимой процедуры по ее имени
     */
    public StoredProcMethodExecutor getStoredProcMethodExecutor(String name, BeanProvider provider) {

        StoredProcMethod method = methods.get(name);
        if (method == null) {
            throw RepositoryException.of("Unknown procedure").procName(name);
        }
        // A bean is fetched and a new executor built on every call.
        Object instance = provider.getBean(method.container);
        return new StoredProcMethodExecutor(instance, method.method, method.inputBinder, method.outputParser);
    }

    /**
     * Получить таблицу типов входных параметров процедуры
     *
     * @param name имя запрашиваемого метода
     * @return таблица типов входных параметров
     */
    public Map<String, Class<?>> getInputTypes(String name) {
        // Expects a registered name; check hasStoredProc first.
        return methods.get(name).inputBinder.getInputTypes();
    }

    /**
     * Получить таблицу типов выходных параметров процедуры
     *
     * @param name имя запрашиваемого метода
     * @return таблица типов выходных параметров
     */
    public Map<String, Class<?>> getOutputTypes(String name) {
        return methods.get(name).outputParser.getOutputTypes();
    }

    /**
     * Зарегистрировать метод процедурного класса с указанием имени
     *
     * @param container процедурный класс
     * @param method    процедурный метод
     * @param name      зарегистрированное имя процедурного по классом метода
     */
    private void registerMethod(Class<?> container, Method method, String name) {

        // The duplicate check runs before any mapping is built. The entry is stored only after
        // both mappings succeed, so a failed method leaves the map unchanged.
        StoredProcMethod beanMethod = methods.get(name);
        if (beanMethod != null) {
            throw DuplicateProcException.of(name);
        }
        try {
            InputBinder inputBinder = createInputBinder(method);
            OutputParser outputParser = createOutputParser(method);
            methods.put(name, new StoredProcMethod(container, method, inputBinder, outputParser));
        } catch (RepositoryException e) {
            throw e.procName(name);
        } catch (RuntimeException e) {
            throw new UnexpectedRepositoryException(e).procName(name);
        }
    }

    private InputBinder createInputBinder(Method method) {

        Map<String, ValueBinder> mapping = BinderMappingBuilder.mappingOf(method);
        // Methods without inputs share one empty binder instead of creating a new one.
        return mapping.isEmpty() ? EMPTY_INPUT_BINDER : new InputBinder(mapping);
    }

    private OutputParser createOutputParser(Method method) {

        Map<String, ValueParser> mapping = ParserMappingBuilder.mappingOf(method);
        // Methods that return nothing and have no Output parameters share one empty parser.
        return mapping.isEmpty() ? EMPTY_OUTPUT_PARSER : new OutputParser(mapping);
    }
}
