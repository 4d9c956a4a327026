package zalratro.xml.xsd;

/**
 * Описатель класса
 * Основной принцип:
 * prefix:typename -> класс <-> sqltype
 */
public class TypeDesc {

    /**
     * Префикс типа
     */
    private final String prefix;
    /**
     * Имя типа
     */
    private final String typeName;
    /**
     * Класс данных
     */
    private final Class cls;
    /**
     * Тип sql
     */
    private final int sqlType;
    /**
     * Компонента типа (массив)
     */
    private final TypeDesc componentTypeDesc;
    /**
     * Строка с определением для wsdl
     */
    private String wsdl = "";
    /**
     * Конвертор данных
     */
    private Convert converter = null;
    /**
     * Видимость в виде байтов (UI)
     */
    private boolean binaryView = false;

    /**
     * Конструктор описатель типа
     *
     * @param prefix   - префикс
     * @param typeName - имя в wsdl
     * @param cls      - класс
     * @param sqlType  - тип sql
     */
    public TypeDesc(String prefix, String typeName, Class cls, int sqlType) {
        this.prefix = prefix;
        this.typeName = typeName;
        this.cls = cls;
        this.sqlType = sqlType;
        // The component type must already be registered when an array type is constructed. If it
        // is not, the component descriptor is null and building the WSDL string fails.
        if (cls.isArray()) {
            componentTypeDesc = Types.getRegisterClass(cls.getComponentType());
            wsdl = getArrayWsdlString(typeName, componentTypeDesc);
        } else {
            componentTypeDesc = null;
        }
    }

    /**
     * Префикс
     *
     * @return - префикс
     */
    public String getPrefixType() {
        return prefix;
    }

    /**
     * Имя типа в wsdl
     *
     * @return - имя
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Класс типа в java
     *
     * @return класс
     */
    public Class getJavaClass() {
        return cls;
    }

    /**
     * Описатель типа SQL
     *
     * @return описатель
     */
    public int getSQLType() {
        return sqlType;
    }

    /**
     * Это массив ?
     *
     * @return true - массив, иначе false
     */
    public boolean isArray() {
        return cls.isArray();
    }

    /**
     * Видимость в виде байтов
     *
     * @return true/false
     */
    public boolean isBinaryView() {
        return binaryView;
    }

    /**
     * Видимость в виде байтов
     *
     * @param binaryView - видимость в виде байтов
     */
    public void setBinaryView(boolean binaryView) {
        this.binaryView = binaryView;
    }

    /**
     * Компонента типа
     *
     * @return - комп типа
     */
    public TypeDesc getComponentTypeDesc() {
        return componentTypeDesc;
    }

    /**
     * Задает строку описание определения типа для wsdl
     *
     * @param wsdl - wsdl
     */
    public void setWsdl(String wsdl) {
        this.wsdl = wsdl;
    }

    /**
     * Строка описание определения типа для wsdl
     *
     * @return - строка описание определения типа для wsdl
     */
    public String getWsdl() {
        return wsdl;
    }

    /**
     * Задает конвертор
     *
     * @param converter - конвертор
     */
    public void setConverter(Convert converter) {
        this.converter = converter;
    }

    /**
     * Конвертор
     *
     * @return - конвертор
     */
    public Convert getConverter() {
        return converter;
    }

    /**
     * Полное имя типа
     *
     * @return - полное имя типа
     */
    public String getTypeQName() {
        // With prefix "xsd" and name "int" the result is "xsd:int". A null or empty prefix gives
        // the bare name, for example "void".
        return (prefix != null && prefix.length() > 0) ? (prefix + ":" + typeName) : typeName;
    }

    /**
     * Это xsd ?
     *
     * @return это xsd
     */
    public boolean isXSD() {
        // The prefix comparison ignores case.
        return prefix != null && prefix.equalsIgnoreCase("xsd");
    }

    /**
     * Это TargetNameSpace ?
     *
     * @return это TNS
     */
    public boolean isTNS() {
        // A missing prefix counts as the target namespace.
        return prefix == null || prefix.length() == 0 || prefix.equalsIgnoreCase("tns");
    }

    /**
     * Это автоматичекий тип?
     *
     * @return true = anyType
     */
    public boolean isAnyType() {
        // The comparison ignores case, so "ANYTYPE" also matches.
        return typeName.equalsIgnoreCase(Types.TYPE_NAME_ANYTYPE);
    }

    /**
     * Определение структуры для wsdl (внутренний метод)
     *
     * @param typeName            - имя
     * @param componentTypeDesc   - компонента типа
     * @return - строка с определением
     */
    private static String getArrayWsdlString(String typeName, TypeDesc componentTypeDesc) {
        StringBuffer tmp = new StringBuffer();
        tmp.append("<complexType name=\"" + typeName + "\">");
        tmp.append("<complexContent>");
        tmp.append("<restriction base=\"soapenc:Array\">");
        // For a component of type xsd:string this writes wsdl:arrayType="xsd:string[]".
        tmp.append("<attribute ref=\"soapenc:arrayType\" wsdl:arrayType=\"" + componentTypeDesc.getTypeQName()
                + "[]\"/>");
        tmp.append("</restriction>");
        tmp.append("</complexContent>");
        tmp.append("</complexType>");
        return tmp.toString();
    }
}
