package biz.zalratro.storedproc.repository;

import biz.zalratro.storedproc.api.Procedures;

import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Регистрация всех контейнеров хранимых процедур и функций в приложении
 */
public final class GlobalStoredProcRepository {
    /**
     * Must stay above the static block, which uses it during class initialization.
     */
    private static final Logger logger = LoggerFactory.getLogger(GlobalStoredProcRepository.class);
    /**
     * Пакет, где хранятся процедуры и функции для сканирования и регистрации
     */
    public static final String STOREDPROC_IMPL="biz.zalratro.storedproc.impl";
    /**
     * Репозиторий со всеми обслуживаемыми процедурами и функциями
     */
    public static final StoredProcRepository REPOSITORY=new StoredProcRepository();
    
    //Сканирование и регистрация всех найденных контейнеров процедур и функций
    static {
    	logger.info("Start procedure containers scanning for "+STOREDPROC_IMPL);
    	// forPackage yields the classpath roots holding the package. The filter keeps only .class
    	// files, not package names, so annotated classes elsewhere on those roots are found too.
    	Reflections reflections = new Reflections(new ConfigurationBuilder().setUrls( ClasspathHelper.forPackage(STOREDPROC_IMPL))
                .setScanners(new SubTypesScanner(), new TypeAnnotationsScanner())
                .filterInputsBy(new FilterBuilder().include(".*\\.class")));
        Set<Class<?>> classes =reflections.getTypesAnnotatedWith(Procedures.class);
        logger.info("Found "+classes.size()+" container(s)");
        // The Set gives no order guarantee, so registration order may vary between runs.
        classes.forEach(REPOSITORY::registerClass);
    }
}
