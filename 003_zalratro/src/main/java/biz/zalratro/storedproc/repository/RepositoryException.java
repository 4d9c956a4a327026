package biz.zalratro.storedproc.repository;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * Исключение обработки репозитория процедур
 */
public class RepositoryException extends RuntimeException {
    // имя параметра процедуры при исключении
    private String paramName;
    // имя вызываемой процедуры при исключении
    private String procName;
    // контейнер, сопровождающий исключение
    private Class<?> container;
    // метод, сопровождающий исключение
    private Method method;
    // атрибут, сопровождающий исключение
    private Parameter parameter;
    // класс бина, сопровождающий исключение
    private Class<?> beanClass;
    // поле класса бина, сопровождающий исключение
    private Field beanField;

    public RepositoryException(String reason) {
        super(reason);
    }

    public RepositoryException(String reason, Throwable cause) {
        super(reason, cause);
    }

    /**
     * @param procParamName установить имя параметра, сопровождающий исключение
     * @return ссылка на себя
     */
    public RepositoryException paramName(String procParamName) {
        this.paramName = procParamName;
        return this;
    }

    /**
     * @param procName имя процедуры, сопровождающий исключение
     * @return ссылка на себя
     */
    public RepositoryException procName(String procName) {
        this.procName = procName;
        return this;
    }

    /**
     * @param container контейнер, сопровождающий исключение
     * @return ссылка на себя
     */
    public RepositoryException container(Class<?> container) {
        this.container = container;
        return this;
    }

    /**
     * @param method метод, сопровождающий исключение
     * @return ссылка на себя
     */
    public RepositoryException method(Method method) {
        this.method = method;
        return this;
    }

    /**
     * @param parameter атрибут, сопровождающий исключение
     * @return ссылка на себя
     */
    public RepositoryException parameter(Parameter parameter) {
        this.parameter = parameter;
        return this;
    }

    /**
     * @param beanClass класс бина, сопровождающий исключение
     * @return ссылка на себя
     */
    public RepositoryException beanClass(Class<?> beanClass) {
        this.beanClass = beanClass;
        return this;
    }

    /**
     * @param beanField поле класса бина, сопровождающий исключение
     * @return ссылка на себя
     */
    public RepositoryException beanField(Field beanField) {
        this.beanField = beanField;
        return this;
    }

    /**
     * @param reason сообщение об ошибке
     * @return создать исключение с указанием причины
     */
    public static RepositoryException of(String reason) {
        return new RepositoryException(reason);
    }

    /**
     * @param reason сообщение об ошибке
     * @param cause  причина созданного исключения
     * @return создать исключение с указанием причины и сообщения об ошибке
     */
    public static RepositoryException of(String reason, Throwable cause) {
        return new RepositoryException(reason, cause);
    }

    @Override
    public String getMessage() {

        // Details are always appended in this fixed order, whatever order they were set in.
        // Example: "Duplicate parameter name, parameter name [id], procedure name [getUser],
        // method getUser".
        List<String> details = new ArrayList<>();
        details.add(super.getMessage());
        if (paramName != null) {
            details.add("parameter name [" + paramName + "]");
        }
        if (procName != null) {
            details.add("procedure name [" + procName + "]");
        }
        if (method != null) {
            details.add("method " + method.getName());
        }
        if (parameter != null) {
            // The argument name comes from reflection and depends on how the class was compiled.
            details.add("argument " + parameter.getName() + " of type " + parameter.getType().getTypeName());
        }
        if (beanClass != null) {
            details.add("bean class " + beanClass.getName());
        }
        if (beanField != null) {
            // The field type uses the simple name, unlike the argument type, which uses the full
            // name.
            details.add("field " + beanField.getName() + " of type " + beanField.getType().getSimpleName());
        }
        if (container != null) {
            details.add("container " + container.getTypeName());
        }
        return String.join(", ", details);
    }
}
