/*
 * Writes a DataPacket XML document and converts column values between JDBC type codes and
 * attribute text in both directions. The document holds DATAPACKET, METADATA, FIELDS, PARAMS,
 * ROWDATA and ROW elements, written through the inherited element and attribute calls. Callers
 * drive it in nesting order: startDataPacket, the metadata and field definitions, then rowdata
 * with one start/end pair per row and value or setValue calls between them, then endDataPacket.
 * Every end method calls the same nameless endElement, so opens and closes must be balanced by the
 * caller. The static conversion methods share one text form, so dataObjectToString output can be
 * read back by stringToDataObject.
 */
package zalratro.xml;

import zalratro.db.SqlUtils;
import zalratro.utils.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * Специальный класс записи DataPacket документа
 */
public class DataPacketSerializer extends XMLSerializer 
{
    /**
     * Charset used when text and bytes are converted into each other: a byte[] in a character
     * column is decoded with it, and a String in a binary column is encoded with it.
     */
    private static final String blobCharset = "Cp1251";
    public DataPacketSerializer(OutputStream out) throws IOException
    {
        // The output encoding is fixed here, while the Writer constructor takes it as a parameter.
        super(out,"Windows-1251");
    }
    public DataPacketSerializer(Writer out,String encoding) throws IOException
    {
        super(out);
        // Set after super(out), because that base constructor receives no encoding.
        setOutputKey("encoding",encoding);

    }
    /**
     * A null value writes no attribute at all; on reading, stringToDataObject turns a missing or
     * empty non-string value back into null.
     */
    public void value( String attrname, String val ) throws Exception
    {
        if(val != null)
            setAttribute(attrname,val);
    }
    public void startRow( ) throws Exception
    {
        startElement("ROW");
    }
    public void endRow() throws Exception
    {
        endElement();
    }
    public void startRowData( ) throws Exception
    {
        startElement("ROWDATA");
    }
    public void endRowData() throws Exception
    {
        endElement();
    }

    public void field(String attrname,String fieldtype,int width) throws Exception
    {
        field(attrname,null,fieldtype,width,null);
    }
    /**
     * Writes one FIELD element with no children; fieldname and SUBTYPE are left out when null, and
     * WIDTH when width is zero or negative. Example: field("NAME","string",20) gives attrname,
     * fieldtype and WIDTH=20 only.
     */
    public void field(String attrname,String fieldname,String fieldtype,int width,
                      String subtype) throws Exception
    {
        this.startElement("FIELD");
        this.setAttribute("attrname",attrname);
        if(fieldname != null)
            this.setAttribute("fieldname",fieldname);
        this.setAttribute("fieldtype",fieldtype);
        if(width > 0)
            this.setAttribute("WIDTH",Integer.toString(width));
        if(subtype != null)
            this.setAttribute("SUBTYPE",subtype);
        this.endElement();
    }
    public void startFields() throws Exception
    {
        this.startElement("FIELDS");
    }

    public void endFields() throws Exception
    {
        this.endElement();
    }
    public void startMetaData() throws Exception
    {
        this.startElement("METADATA");
    }

    public void endMetaData() throws Exception
    {
        this.endElement();
    }
    public void startParams() throws Exception 
    {
        this.startElement("PARAMS");
    }

    public void endParams() throws Exception
    {
        this.endElement();
    }

    public void startDataPacket() throws Exception
    {
        // The document is started before the root element, and endDataPacket closes them in
        // reverse order.
        this.startDocument();
        this.startElement("DATAPACKET");
        this.setAttribute("Version","2.0");
    }
    public void endDataPacket() throws Exception
    {
        this.endElement();
        this.endDocument();
    }
    public void setValue(String attrname, int sqltype,Object val) throws Exception
    {
        // Converted with this instance's dateFormat, so all dates in one packet share the same
        // pattern.
        if(val != null)
            setAttribute(attrname,dataObjectToString(sqltype,val,dateFormat));
    }
    public void setRawValue(String attrname, int sqltype,String val) throws Exception
    {
        // Writes val without any type conversion; sqltype is not consulted.
        if(val != null)
            this.setAttributeRawValue(attrname,val);
    }
    
    public static DateFormat createDateFormat()
    {
        // The pattern has no milliseconds and no zone, so fractional seconds are lost and the JVM
        // default time zone applies to both formatting and parsing.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }
    /**
     * Created once per serializer and reused by every setValue call.
     */
    private final DateFormat dateFormat = createDateFormat();

    public static String dataObjectToString(int sqlType, Object obj,DateFormat dateFormat) throws Exception
    {
        String sval = null;
        switch(sqlType)
        {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.CLOB:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                // All character types, CLOB included, go through readClob, which accepts a String,
                // char[], byte[] or Clob.
                sval = readClob(obj);
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                sval = String.valueOf(obj);
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
                sval = obj.toString();
                break;
            case Types.TIME:
            case Types.DATE:
            case Types.TIMESTAMP:
                // DateFormat.format accepts a java.util.Date or a Number of milliseconds; the
                // java.sql date types are Date subclasses.
                sval = dateFormat.format(obj);
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                // Booleans become 1 or 0; numbers give 1 only when intValue is positive, so 5
                // gives 1 while -1 or 0.7 gives 0; any other object gives 1 when its text is
                // non-empty.
                if(obj instanceof Boolean)
                    sval = (((Boolean)obj).booleanValue() ? "1" : "0");
                else {
                    if(obj instanceof java.lang.Number)
                        sval = (((Number)obj).intValue() > 0 ? "1" : "0");
                    else
                        sval = (obj.toString().length() > 0 ? "1" : "0");
                }
                break;
            case Types.BLOB:
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.VARBINARY:
                // Binary content becomes Base64 text so it can be held in an attribute.
                sval = Base64.encode(readBlob(obj));
                break; 
            default:
                // Any other type code, such as an array or struct, fails with the type's name in
                // the message.
                throw new Exception(String.format("Тип не поддерживается: %s", SqlUtils.sqlTypeToString(sqlType)));
        }
        return sval;
    }
    
    private static String readClob(Object obj) throws Exception
    {
        if( obj instanceof String)
        {
            return (String)obj;
        }
        if( obj instanceof char[])
        {
            return new String((char[])obj);
        }
        if( obj instanceof byte[] )
        {
            return new String((byte[])obj,blobCharset);
        }        
        // Anything else must be a Clob, otherwise the cast throws ClassCastException.
        return new String(zalratro.utils.SqlUtils.readClob((Clob)obj));
    }
    private static byte[] readBlob(Object obj) throws Exception
    {
        if( obj instanceof byte[] )
        {
            return (byte[])obj;
        }
        if( obj instanceof String ) // кодировка 1251
        {
            return ((String)obj).getBytes(blobCharset);
        }
        
        // Anything else must be a Blob, otherwise the cast throws ClassCastException.
        return zalratro.utils.SqlUtils.readBlob((Blob)obj);
    }
    
    public static Object stringToDataObject(int sqlType, String s,DateFormat dateFormat) throws Exception
    {
        // Null or empty text means null for every non-character type, matching value and setValue,
        // which write nothing for null; character types keep null or "" as given. CLOB is not in
        // this list, so an empty CLOB also becomes null.
        if( sqlType != Types.VARCHAR && 
                sqlType != Types.LONGVARCHAR &&
                sqlType != Types.CHAR && 
                sqlType != Types.LONGNVARCHAR &&
                sqlType != Types.NCHAR && 
                sqlType != Types.NVARCHAR &&
                (s == null || s.isEmpty()) )
         return null;
        switch(sqlType)
        {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR: 
            case Types.LONGNVARCHAR:
                return s;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return Double.parseDouble(s);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                // Parsed as a double and then truncated, so "12.7" gives 12 and "1e3" gives 1000,
                // and values beyond the int range are clamped; BIGINT uses Long.valueOf, which
                // rejects a decimal point.
                return (new Double(s)).intValue();
            case Types.BIGINT:
                return Long.valueOf(s);
            case Types.TIME:
            case Types.DATE:
            case Types.TIMESTAMP:
                return dateFormat.parse(s);
            case Types.BIT:
            case Types.BOOLEAN:
                // True for "1" or "true" in any case; all other text, including "0", gives false.
                return "1".equals(s) || Boolean.parseBoolean(s);
            case Types.BLOB:
                // BLOB and CLOB come back wrapped in serial implementations, while the other
                // binary types return the plain byte array.
                return (new SerialBlob(Base64.decode(s)));
            case Types.CLOB:
                return (new SerialClob(s.toCharArray()));
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.VARBINARY:
                return Base64.decode(s);
            default:
                throw new Exception(String.format("Тип не поддерживается: %s", SqlUtils.sqlTypeToString(sqlType)));
        }
    }
}
