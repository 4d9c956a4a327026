/*
 * Fills a shared entity metadata repository once, during class initialization. The static block
 * scans the entity package on the classpath for classes annotated with JPA @Table and registers
 * all of them in REPOSITORY. Reading REPOSITORY triggers this scan first, but reading the constant
 * package name does not.
 */
package biz.zalratro.storedproc.repository;

import biz.zalratro.entityrepository.EntityMetadataRepository;

import java.util.Set;

import javax.persistence.Table;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 Регистрация всех сущностей в приложении
 */
public class GlobalEntityRepository {
    private static final Logger logger = LoggerFactory.getLogger(GlobalEntityRepository.class);
    /**
     * Пакет, где хранятся сущности для сканирования
     */
    public static final String ENTITY_ROOT_PACKAGE="biz.zalratro.model";
    /**
     * Репозиторий со всеми обслуживаемыми сущностями
     */
    public static final EntityMetadataRepository REPOSITORY = new EntityMetadataRepository();
    
    //Сканирование и регистрация всех найденных сущностей
    static {
    	logger.info("Start entity scanning for "+ENTITY_ROOT_PACKAGE);
    	// Only classpath URLs for the entity package are scanned, and only .class inputs are read;
    	// the annotation scanner is what getTypesAnnotatedWith below relies on.
    	Reflections reflections = new Reflections(new ConfigurationBuilder().setUrls( ClasspathHelper.forPackage(ENTITY_ROOT_PACKAGE))
                .setScanners(new SubTypesScanner(), new TypeAnnotationsScanner())
                .filterInputsBy(new FilterBuilder().include(".*\\.class")));
        Set<Class<?>> classes =reflections.getTypesAnnotatedWith(Table.class);
        logger.info("Found "+classes.size()+" entity class(es)");
        // Any exception thrown here fails class initialization with ExceptionInInitializerError,
        // leaving the class unusable.
        REPOSITORY.registerEntities(classes);
    }    
}
