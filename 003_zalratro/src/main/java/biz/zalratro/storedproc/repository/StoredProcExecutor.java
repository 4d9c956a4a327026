package biz.zalratro.storedproc.repository;

import java.util.Map;

/**
 * Интерфейс исполнителя хранимой процедуры
 */
public interface StoredProcExecutor {

    /**
     * @return типы входных значений именованных параметров процедуры
     */
    Map<String, Class<?>> getInputTypes();

    /**
     * @return типы выходных значений именованных параметров процедуры
     */
    Map<String, Class<?>> getOutputTypes();

    /**
     * Выполнить хранимую процедуру
     *
     * @param input передаваемые процедуре именованные входные параметры
     * @return выходные параметры процедуры
     */
    Map<String, Object> execute(Map<String, Object> input);

}
