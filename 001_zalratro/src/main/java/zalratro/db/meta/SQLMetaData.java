package zalratro.db.meta;

import zalratro.db.DataPacket;
import zalratro.db.SqlUtils;
import zalratro.xml.DataPacketSerializer;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Описатель метаданных SQL таблицы
 */
public class SQLMetaData {
    /**
     * Колонки в таблице
     */
    private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    /**
     * Индексы колонок по их коду
     */
    private final Map<String, Integer> indexColumns = new HashMap<String, Integer>();

    /**
     * Конструктор
     */
    public SQLMetaData() {
    }

    /**
     * JDBC column numbers are 1-based. Attribute names are generated as c1, c2, ... in column
     * order, and the display size is used as the width.
     */
    public SQLMetaData(ResultSetMetaData meta,boolean stringUni) throws SQLException {
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            addColumn(SqlUtils.getColumnName(meta,i),meta.getColumnType(i), meta.getColumnDisplaySize(i), meta.getScale(i), meta.getPrecision(i),stringUni);
        }
    }

    public SQLMetaData(ResultSetMetaData meta) throws SQLException {
        this(meta,false);
    }


    /**
     * Each map needs "size" as a Double, and a missing value fails on unboxing. "precision" may be
     * absent, and then 0 is used. Values are rounded, so 10.6 gives 11.
     */
    public SQLMetaData(List<Map<String,Object>> meta) throws SQLException {
        for(int i=0;i<meta.size();i++){
            Map<String,Object> fld=meta.get(i);
            int size=(int)Math.round((Double)fld.get("size"));
            int prec=0;
            Double precdbl=(Double)fld.get("precision");
            if (precdbl!=null){
                prec=(int)Math.round(precdbl);
            }
            addColumn((String)fld.get("name"),DataPacket.getTypeByMidasName((String)fld.get("midasTypeName")),size,size,prec);
        }
    }

    /**
     * Список колонок в данном датасете
     *
     * @return список колонок
     */
    public List<ColumnInfo> getColumnInfoList() {
        // This is a live read-only view, so later addColumn calls show through it. The ColumnInfo
        // objects themselves remain mutable.
        return Collections.unmodifiableList(columns);
    }

    /**
     * Установка нового списка колонок данных
     *
     * @param cl новый список колонок
     */
    public void setColumnInfoList(List<ColumnInfo> cl) {
        // The caller's ColumnInfo objects are stored, not copies. A blank attrName is overwritten
        // on the caller's object with "c" plus the 1-based position.
        columns.clear();
        columns.addAll(cl);
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo c = columns.get(i);
            if (c.attrName == null || c.attrName.isEmpty()) {
                c.attrName = "c" + (i + 1);
            }
        }
        recalcColumnsHash();
    }

    /**
     * Переиндексация имен колоноки после изменения списка
     */
    private void recalcColumnsHash() {
        // When two columns share an attrName, the index keeps the later position.
        indexColumns.clear();
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo c = columns.get(i);
            indexColumns.put(c.attrName, i);
        }
    }


    /**
     * Добавление новой колонки
     *
     * @param name      имя
     * @param type      тип колонки
     * @param size      размер
     * @param scale     масштаб
     * @param precision точность
     * @throws SQLException в случае ошибки (скорее всего поддержка такого вида данных)
     */
    public void addColumn(String name, int type, int size, int scale, int precision) throws SQLException {
        addColumn(name, type, size, scale, precision, false);
    }


    /**
     * Добавление новой колонки
     * @param name имя
     * @param type тип колонки
     * @param size размер
     * @param scale масштаб
     * @param precision точность
     * @param stringUni использовать ли МИДАСовский тип WideString
     * @throws SQLException
     */
    public void addColumn(String name, int type, int size, int scale, int precision,boolean stringUni) throws SQLException {
        // The generated name is based on the current column count. It can match an attrName given
        // explicitly earlier, and the index then points to the newer column.
        addColumn("c"+(columns.size()+1),name,type,size,scale,precision,stringUni);
    }

    /**
     * Добавление новой колонки
     *
     * @param attrName  имя атрибута
     * @param name      имя поля
     * @param type      тип колонки
     * @param size      размер
     * @param scale     масштаб
     * @param precision точность
     * @throws SQLException в случае ошибки (скорее всего поддержки такого вида данных)
     */
    public void addColumn(String attrName, String name, int type,
                          int size, int scale, int precision)
            throws SQLException {
        addColumn(attrName,name,type,size,scale,precision,false);
    }


    /**
     * Добавление новой колонки
     *
     * @param attrName  имя атрибута
     * @param name      имя поля
     * @param type      тип колонки
     * @param size      размер
     * @param scale     масштаб
     * @param precision точность
     * @param stringUni использовать юникод строки в МИДАСе
     * @throws SQLException в случае ошибки (скорее всего поддержки такого вида данных)
     */
    public void addColumn(String attrName, String name, int type,
                          int size, int scale, int precision,boolean stringUni)
            throws SQLException {
        ColumnInfo info;
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.LONGVARCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                // ограничение размера строковой колонки
                size = Math.min(size, Integer.MAX_VALUE / 10);
                // The cap above (214748364) keeps ColumnInfo's doubled width for Unicode strings
                // within int range.
                info = new ColumnInfo(attrName, name, type, size,stringUni);
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.BOOLEAN:
                // Size stays 0 here, so no WIDTH is written for these columns.
                info = new ColumnInfo(attrName, name, type);
                break;

            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.REAL:
                if (scale < 0) scale = 0;// отрицательный scale заменяем нулём
                info = new ColumnInfo(attrName, name, type, scale, precision);
                break;
            case Types.CLOB:
            case Types.BLOB:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                // LOB and binary columns always get width 1, whatever the driver reports.
                info = new ColumnInfo(attrName, name, type, 1);
                break;
            default:
                // Any other type, such as TIME or OTHER, aborts here before anything is added, so
                // the list and the index stay unchanged.
                throw new SQLException(
                        "Тип не поддерживается " + type
                                + " (name= " + name
                                + ", type= " + SqlUtils.sqlTypeToString(type) + ")");
        }
        columns.add(info);
        // Maps attrName to its 0-based position. Duplicates are overwritten.
        indexColumns.put(attrName, columns.size() - 1);

    }

    /**
     * Поиск колоноки по имени
     *
     * @param code код колонки
     * @return индекс (нулевой)
     */
    public int indexOf(String code) {
        // Looks up by attrName, not by field name. The result is -1 when the name is unknown.
        Integer idx = indexColumns.get(code);
        return idx == null ? -1 : idx;
    }

    /**
     * Короткий вариант getColumnCount
     * @return число колонок в таблице
     */
    public int getColumnCount(){
        return columns.size();
    }
    /**
     * Возвращает тип поля
     * @param idx номер колонки (начиная с 1)
     * @return тип колонки
     */
    public int getColumnType(int idx){
        // These getters are 1-based like JDBC. Out-of-range values throw
        // IndexOutOfBoundsException.
        return columns.get(idx-1).sqlType;
    }

    public String getColumnMidasType(int idx){
        return columns.get(idx-1).midasTypeName;
    }
    public String getColumnMidasSubType(int idx){
        return columns.get(idx-1).midasSubType;
    }

    public String getColumnName(int idx){
        return columns.get(idx-1).name;
    }
    /**
     * Массив типов колонок
     *
     * @return массив типов колонок
     */
    public int[] getColumnTypes() {
        int[] types = new int[columns.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = columns.get(i).sqlType;
        }
        return types;
    }

    /**
     * Массив названий колонок
     *
     * @return массив колонок
     */
    public String[] getColumnNames() {
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).name;
        }
        return names;
    }

    /**
     * Информация о указанной колонке
     *
     * @param idx номер колонки (начиная с 0)
     * @return инфо об это колонке
     */
    public ColumnInfo getColumnInfo(int idx) {
        // This one is 0-based, unlike getColumnType and getColumnName.
        return columns.get(idx);
    }

    public Element toXML(Element root) {
        Document doc = root.getOwnerDocument();
        Element meta = doc.createElement("METADATA");
        // METADATA goes in as the first child, ahead of any existing content. Each call adds
        // another METADATA element.
        root.insertBefore(meta, root.getFirstChild());
        Element fields = (Element) meta.appendChild(doc.createElement("FIELDS"));
        for (ColumnInfo t : columns) {
            Element field = doc.createElement("FIELD");
            fields.appendChild(field);
            field.setAttribute("attrname", t.attrName);
            field.setAttribute("fieldname", t.name);
            field.setAttribute("fieldtype", t.midasTypeName);
            // Columns with width 0 get no WIDTH attribute.
            if (t.size > 0) {
                field.setAttribute("WIDTH", String.valueOf(t.size));
            }
            if (t.midasSubType != null) {
                field.setAttribute("SUBTYPE", t.midasSubType);
            }
        }
        meta.appendChild(doc.createElement("PARAMS"));
        return meta;
    }
    /**
     * Получение площади занимаемой одной записью данной таблицы в символах
     * @return размер строки таблицы (сейчас всегда 0)
     */
    public int getApproximRowSizeInChars(){
        int size = 0; // начальный размер
        for(int i=0; i<getColumnCount(); i++) {
            ColumnInfo info = columns.get(i);
            switch (info.sqlType) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NVARCHAR:
                case Types.NCHAR:
                    size += info.size;
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    size += 12;//макс размер числа.
                    break;
                case Types.INTEGER:
                case Types.TINYINT:
                case Types.SMALLINT:
                    size += 10;// размер целого числа.
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    size += 10;//макс размер даты.
                    break;
            }

        }
        return 0; // вычисленный размер пока не используется
    }
    public void serialize(DataPacketSerializer s) throws Exception{
        s.startMetaData();
        s.startFields();
        for (int i=0;i<columns.size();i++){
            ColumnInfo info=columns.get(i);
            // Attribute names here are written as c1, c2, ... by position, not taken from
            // info.attrName.
            s.field("c"+(i+1),info.name,info.midasTypeName,info.size,info.midasSubType);
        }
        s.endFields();
        s.startParams();
        s.endParams();

        s.endMetaData();
    }
}
