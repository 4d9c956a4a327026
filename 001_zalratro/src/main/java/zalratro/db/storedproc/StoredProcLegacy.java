/*
 * Common base for the vendor-specific stored-procedure wrappers. It gets parameter metadata either
 * from a MetadataRepository or fresh from the driver, and keeps one value slot per parameter in
 * metadata order. Callers set inputs by index or by name, call execute, and read outputs back from
 * the same slots, where values stay until cleared. Subclasses build and run the call and may
 * rewrite parameter names through the two convert hooks.
 */
package zalratro.db.storedproc;

import zalratro.db.SqlUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public abstract class StoredProcLegacy implements StoredProc{
    /**
     * Set from the zalratro.db.storedproc.disableMetadataCache system property when the class
     * loads. When true, metadata is loaded on every construction and never saved. The field is
     * public and mutable, and a later change affects only objects built afterwards.
     */
    public static boolean disableMetadataCache=false;

    protected final String procSchema;
    protected final String procName;
    protected MetaData metaData;
    protected Object params[];
    private final Connection connection;
    protected final MetadataRepository metadataRepository;

    static {
        String value=System.getProperty("zalratro.db.storedproc.disableMetadataCache");
        disableMetadataCache="true".equalsIgnoreCase(value);
    }
    protected StoredProcLegacy(Connection connection, String procSchema, String procName, MetadataRepository metadataRepository, boolean tryUpperCase) throws SQLException {
        this.connection=connection;
        this.procSchema = procSchema;
        this.procName=procName;
        this.metadataRepository=metadataRepository;
        String key=null;
        if (metadataRepository!=null&&!disableMetadataCache) {
            // The key is URL.schema.procedure, so the same procedure on another database or in
            // another schema is cached separately, and a null schema is appended as the text null.
            // tryUpperCase is not part of the key, so whichever setting first loads a procedure
            // decides what later instances receive.
            key = new StringBuffer().append(connection.getMetaData().getURL()).append('.').append(procSchema).append('.').append(procName).toString();
            metaData=metadataRepository.getMetaData(key);
        }
        if (metaData==null) {
            metaData= MetadataUtils.loadMetaData(connection, procSchema, procName, tryUpperCase);
            if (metadataRepository!=null&&!disableMetadataCache) {
                // Saved even when no parameters were found, so an empty parameter list is reused
                // until the cache is cleared.
                metadataRepository.saveMetaData(key, metaData);
            }
        }

        // Every slot starts null, and the subclasses' execute methods bind a null input as SQL
        // NULL.
        this.params=new Object[metaData.getParamCount()];
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public int getParamCount() {
        return metaData.getParamCount();
    }

    @Override
    public Enumeration getParamNames() {
        Vector vector = new Vector();
        for (String item:metaData.getParamNames()) {
            vector.add(item);
        }
        return vector.elements();
    }

    @Override
    public int getParamIndex(String name) {
        return metaData.getParamIndex(convertToMetaParamName(name));
    }

    @Override
    public String getParamName(int idx) {
        return convertFromMetaParamName(metaData.getParamName(idx));
    }

    @Override
    public int getParamType(int idx) {
        return metaData.getParamType(idx);
    }

    @Override
    public int getParamDataType(int idx) {
        return metaData.getParamDataType(idx);
    }

    @Override
    public void setParam(int idx, Object value) {
        params[idx]=SqlUtils.java2sql(value);
    }

    @Override
    public void setParam(String name, Object value) throws SQLException {
        name=convertToMetaParamName(name);
        boolean found=false;
        // Every parameter with a matching name is set, not only the first. A name that metadata
        // lists both as an input and as an output therefore gets the value in both slots.
        for (int i=0; i<metaData.getParamCount(); i++) {
            if (metaData.getParams().get(i).name.equalsIgnoreCase(name)) {
                setParam(i, value);
                found=true;
            }
        }
        if (!found) {
            // The message shows the converted name, for example _id instead of id for MySQL.
            throw new SQLException(String.format("Параметр \"%s\" не найден в процедуре \"%s\".", name, procName));
        }
    }

    @Override
    public Object getParam(int idx) {
        return params[idx];
    }
    @Override
    public Object getParam(String name) throws SQLException {
        name=convertToMetaParamName(name);
        // getParamIndex applies the convert hook again to a name that is already converted, so a
        // hook must leave a converted name unchanged.
        int idx=getParamIndex(name);
        if (idx==-1) {
            throw new SQLException("Параметр "+name+" не найден.");
        }
        return getParam(idx);
    }



    @Override
    public void clearParam(int index) {
        params[index]=null;
    }
    @Override
    public void clearParam(String name) throws SQLException {
        name=convertToMetaParamName(name);
        boolean found=false;
        // Like setParam(String): it clears every slot with the matching name and throws only when
        // none matches.
        for (int i=0; i<metaData.getParamCount(); i++) {
            if (metaData.getParams().get(i).name.equalsIgnoreCase(name)) {
                clearParam(i);
                found=true;
            }
        }
        if (!found) {
            throw new SQLException(String.format("Параметр \"%s\" не найден в процедуре \"%s\".", name, procName));
        }
    }

    @Override
    public void clear() {
        // Clears values only. Metadata and the slot count stay as they are.
        Arrays.fill(params, 0, params.length, null);
    }

    @Override
    public void execute() throws SQLException {
        // Uses the connection given at construction. execute(Connection) runs the same slot values
        // on any other connection.
        execute(connection);
    }

    /**
     * Identity hooks. Subclasses override them to map a caller's name to a metadata name and back.
     */
    protected String convertToMetaParamName(String name) {
        return name;
    }

    protected String convertFromMetaParamName(String name) {
        return name;
    }

}
