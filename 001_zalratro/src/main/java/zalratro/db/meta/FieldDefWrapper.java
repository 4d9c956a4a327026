/*
 * Describes one field, with dataType read as a DelphiFieldType ordinal, and builds a ColumnInfo
 * with an empty attribute name from it.
 */
package zalratro.db.meta;

/**
 * Описатель поля
 */
public class FieldDefWrapper {
    public String name;

    public int dataType;

    public int size;

    public boolean required;

    public int precision;

    public ColumnInfo getColumnInfo(){
        return new ColumnInfo("",name, MetaDataUtils.getJDBCTypeFromDelphiFieldMap(dataType),size,precision);
    }
}
