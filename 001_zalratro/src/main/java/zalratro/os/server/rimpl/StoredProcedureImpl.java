/*
 * Exposes one database stored procedure to remote callers through the Connect it was created from.
 * The constructor checks rights and then asks the connection to build the StoredProc, which keeps
 * parameter metadata and values between calls. Each execute checks rights again, copies the
 * caller's hashtable into the procedure, runs it on a connection borrowed from Connect, and
 * returns only the output parameters. The per-procedure rights check and the recording of idtmp
 * apply only when the Connect is a ConnectImpl.
 */
package zalratro.os.server.rimpl;

import zalratro.db.DataPacket;
import zalratro.db.StoredProc;
import zalratro.db.meta.MetaDataUtils;
import zalratro.db.storedproc.MetadataUtils;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.conv.HashtableConv;
import zalratro.os.server.rintf.Connect;
import zalratro.os.server.rintf.StoredProcedure;
import zalratro.utils.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

public class StoredProcedureImpl extends RemoteInterfaceImpl implements StoredProcedure {
    private final Connect connect;
    private final String name;
    private final StoredProc proc;

    public StoredProcedureImpl(Connect connect, String name) throws SQLException {
        this.connect = connect;
        this.name = name;
        // Rights are checked before createStoredProc, so a denied name never triggers a procedure
        // lookup.
        checkAccess();
        proc = connect.createStoredProc(name);
    }

    private void checkAccess() throws SQLException {
        if (connect instanceof ConnectImpl) {
            checkAccess((ConnectImpl) connect);
        }
    }

    private void checkAccess(ConnectImpl connect) throws SQLException {
        if (!connect.getAccessManager().isAccessProcedure(name)) {
            throw new SQLException("Текущий пользователь не имеет прав на выполнение процедуры " + name);
        }
    }

    @Override
    public Hashtable<?, ?> execute(Hashtable<?, ?> params) throws SQLException {
        // Checked on every call as well as in the constructor.
        checkAccess();
        setParams(params);
        Connection c = connect.getConnection();
        try {
            proc.execute(c);
            // добавляем idtmp в список соединения
            if (connect instanceof ConnectImpl && "BUSINESSELEMENTFILTERSETALL".equalsIgnoreCase(name)) {
                // For this one procedure the idtmp output is registered with the ConnectImpl; a
                // null value is skipped, and any other value must be a Number.
                Object idtmp = proc.getParam("idtmp");
                if (idtmp != null) {
                    ((ConnectImpl) connect).addIdTmp(((Number) idtmp).intValue());
                }
            }
        } finally {
            // The connection is closed before output values are read, so readOutputParams relies
            // only on values held in proc.
            c.close();
        }
        return readOutputParams();
    }

    /**
     * Only parameters whose type counts as output are returned; a null value becomes
     * HashtableConv's typed null marker, since a Hashtable cannot store null.
     */
    private Hashtable<String, Object> readOutputParams() {
        Hashtable<String, Object> ret = new Hashtable<String,Object>();
        for (int i=0; i < proc.getParamCount(); i++) {
            // get all param and return not input only
            if (MetadataUtils.isOutParam(proc.getParamType(i))) {
                String key = proc.getParamName(i);
                Object obj = proc.getParam(i);
                int type = proc.getParamDataType(i);
                if (obj != null) {
                    ret.put(key,obj);
                } else {
                    ret.put(key,HashtableConv.getNull(type));
                }
            }
        }
        return ret;
    }

    private void setParams(Hashtable<?,?> params) throws SQLException {
        Enumeration<?> e = params.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // A RETURNVALUE key is passed on only for MSSQL or when proc has a parameter of that
            // name; every other key is passed on. Example: RETURNVALUE sent to a non-MSSQL
            // procedure without such a parameter is ignored.
            if (!"RETURNVALUE".equalsIgnoreCase(key)
                    || connect.getAliasInfo().isMSSQL()
                    || proc.getParamIndex(key) >= 0) {
                Object obj =  params.get(key);
                // A null marker from the caller clears the parameter instead of setting it.
                if (!HashtableConv.isNull(obj)) {
                    if (obj instanceof HashtableConv.FileRef) {
                        try {
                            // A file reference is replaced by the bytes of the session's temporary
                            // file; any load failure is rethrown as SQLException.
                            obj = Utils.loadBytes(context.getTempFile(((HashtableConv.FileRef)obj).fileId));
                        } catch (Exception ex) {
                            throw new SQLException(ex);
                        }
                    }
                    proc.setParam(key, obj);
                } else {
                    proc.clearParam(key);
                }
            }
        }
    }

    @Override
    public RemoteRef getParams() throws SQLException {
        return new RemoteRef(getParamsDataSet());
    }

    /**
     * Describes each parameter as one row of name, converted parameter type and type name, in
     * index order.
     */
    public DataSetImpl getParamsDataSet() throws SQLException {
        DataSetImpl par_ds = new DataSetImpl();
        par_ds.context = this.context;
        boolean isStringUni = context.isStringUni();
        par_ds.getMetaData().addColumn("param_name", Types.VARCHAR, 80, 0, 0, isStringUni);
        par_ds.getMetaData().addColumn("param_type", Types.INTEGER, 0, 0, 0, isStringUni);
        par_ds.getMetaData().addColumn("param_dtype", Types.VARCHAR, 10, 0, 0, isStringUni);
        Object[] rvals;
        for (int i=0; i < proc.getParamCount(); i++) {
            rvals = new Object[3];
            rvals[0] = proc.getParamName(i);
            rvals[1] = MetaDataUtils.convertParamType((short) proc.getParamType(i));
            rvals[2] = DataPacket.getMidasNameByType(proc.getParamDataType(i));
            par_ds.getData().addRow(rvals);
        }
        return par_ds;
    }
}
