package zalratro.db.meta;

import zalratro.db.DataPacket;
import zalratro.db.SqlUtils;

/**
 * Инфо о колонке
 */
public class ColumnInfo {
    public String name;
    public String attrName;
    public int sqlType;
    public String midasTypeName;
    public String midasSubType;
    public int size;
    public int precision=0;
    public int scale=0;

    /**
     * The MIDAS type name and subtype are derived from the SQL type. stringUni only affects the
     * type name choice.
     */
    public ColumnInfo(String attrName,String name, int type,boolean stringUni) {
        this.attrName=attrName;
        this.name = name;
        sqlType = type;
        midasTypeName=DataPacket.getMidasNameByType(type,stringUni);
        midasSubType=DataPacket.getMidasSubNameByType(type);
    }


    public ColumnInfo(String attrName,String name, int type) {
        this(attrName,name,type,false);
    }

    /**
     * The shorter constructors leave size at 0, and SQLMetaData.toXML then writes no WIDTH
     * attribute.
     */
    public ColumnInfo(String attrName,String name, int type, int size) {
        this(attrName,name, type);
        this.size=size;


    }
    /**
     * Конструктор
     *
     * @param name имя колонки
     * @param type тип
     * @param size длина
     */
    public ColumnInfo(String attrName,String name, int type, int size,boolean stringUni) {
        this(attrName,name,type,stringUni);
        if (SqlUtils.sqlTypeIsUniString(type,stringUni)){
            // Unicode string columns get twice the given width, so a width of 50 becomes a size of
            // 100. SQLMetaData caps string sizes at Integer.MAX_VALUE / 10, so this cannot
            // overflow.
            this.size=size*2;
        }else{
            this.size = size;
        }
    }

    /**
     * Конструктор
     *
     * @param name имя колонки
     * @param type тип
     * @param scale масштаб
     * @param precision точность
     */
    public ColumnInfo(String attrName,String name, int type, int scale, int precision) {
        this(attrName,name, type,scale);
        this.scale = scale;
        this.precision = precision;
    }


    /**
     * Приведение к строке, просто для отладки
     */
    @Override
    public String toString(){
        return "{name:"+name+"; datatype:"+sqlType+"; size:"+size+"; precision:"+precision+"}";
    }
}
