package zalratro.db;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Этот объект содержит данные о драйвере.
 */
public class DriverInfo {

    private static final Logger logger = LoggerFactory.getLogger(DriverInfo.class);

    /**
     * Codes kept in fType and turned into DriverType by getDriverType.
     */
    public static final int DBMS_FIREBIRD = 1;
    public static final int DBMS_ORACLE = 2;
    public static final int DBMS_MSSQL = 3;
    public static final int DBMS_MYSQL = 4;
    public static final int DBMS_POSTGRESQL = 5;
    
    private int fType;
    private String fClassDriver;
    private String fClassPath;
    private final Map<String, String> options = new HashMap<String,String>();

    /**
     * Создает пустой объект без загрузки драйвера
     */
    public DriverInfo() {
    }

    /**
     * создается объект с учётом типа СУРБД, класса драйвера и класса "пути"
     * @param aType тип
     * @param aClassDriver полное имя класса драйвера
     * @param aClassPath "путь" для драйвера
     * @throws Exception
     */
    public DriverInfo(int aType, String aClassDriver, String aClassPath) throws Exception {
        fType = aType;
        fClassDriver = aClassDriver;
        fClassPath = aClassPath;
        // A missing driver class throws here, before the log line, and construction fails.
        initDriver();
        logger.info("DBMS driver loaded - "+fClassDriver);
    }
    
    /**
     * определить тип СУРБД соответствующий текущему драйверу
     * @return 
     */
    public DriverType getDriverType(){
        DriverType ret;
        switch (fType){
            case DBMS_FIREBIRD:
                ret = DriverType.FIREBIRD; break;
            case DBMS_ORACLE:
                ret = DriverType.ORACLE; break;
            case DBMS_MSSQL:
                ret = DriverType.MSSQL; break;
            case DBMS_MYSQL:
                ret = DriverType.MYSQL; break;
            case DBMS_POSTGRESQL:
                ret = DriverType.POSTGRESQL; break;
            default:
                // Unknown codes fall back to Firebird, including 0 left by the no-argument
                // constructor.
                ret = DriverType.FIREBIRD;
        }
        return ret;
    }

    /**
     * Подключает к JVM заданный в объекте драйвер
     * @throws Exception
     */
    private void initDriver() throws Exception {
        // TODO: добавить CLASS_PATH - загрузить библитеку
        Class.forName(fClassDriver);
    }

    /**
     * возвращает хэш с информацией о драйвере
     * @return 
     */
    public Map<String, Object> info() {
        // A fresh map on every call. CLASS and CLASS-PATH are null for an object made with the
        // no-argument constructor.
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("TYPE", new Integer(fType));
        ret.put("CLASS", fClassDriver);
        ret.put("CLASS-PATH", fClassPath);
        return ret;
    }
    /**
     * возвращает unmodifiable опций
     */
    public Map<String,String> getOptions(){
        // A read-only view, not a copy, so later addOption calls show through it.
        return Collections.unmodifiableMap(options);
    }
    /**
     * возвращает адрес класса драйвера
     */
    public String getClassDriver() {
        return fClassDriver;
    }
    /**
     * возвращает адрес "пути" данного драйвера
     */
    public String getClassPath() {
        return fClassPath;
    }
    /**
     * возвращает тип СУРБД
     */
    public int getType() {
        return fType;
    }
    /**
     * добавляет новую опцию или замещает существующую
     */
    public void addOption(String name, String value){
        options.put(name, value);
    }
    /**
     * добавляет в опции набор опций
     * @param val 
     */
    public void addOptions(Map<String,String> val){
        // Keys already present are overwritten by the values in val.
        options.putAll(val);
    }
    
}
