/*
 * Compiles the Java source stored in a capresource row in memory and writes the resulting class
 * bytes back into that row's capresource_pcode column. compile reads the row through Capresource
 * and picks the class name from the resource type. It then runs the system compiler with a
 * FileManager that captures the output and packs the classes with Capresource.formatPCode. The
 * result is stored by a plain UPDATE or, on Oracle, through a BLOB locator. The connection comes
 * from the caller and is not closed here.
 */
package zalratro.capdb;

import zalratro.db.DbUtils;
import zalratro.utils.javac.FileManager;
import zalratro.utils.javac.StringJavaSource;

import java.io.OutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

public class CapitalJavaCompiler
{
    private final Connection c;

    public CapitalJavaCompiler(Connection c)
    {
        this.c = c;
    }

    public void compile(int capresource_id) throws Exception
    {
        Capresource r = new Capresource(c, capresource_id);
        String className, javaSource;

        try {
            // Form handlers and Java classes compile as the www name plus "Handler", web services
            // as the www name alone. For example, www name Orders gives OrdersHandler for types 23
            // and 24 and Orders for type 25; any other type throws.
            switch (r.getType()) {
                case Constants.FORM_HANDLER:
                case Constants.JAVA_CLASS:
                    className = r.getHandlerClassName();
                    break;
                case Constants.WEB_SERVICE:
                    className = r.getWebServiceClassName();
                    break;
                default:
                    throw new Exception(String.format("Ресурс не требует компиляции: %s", capresource_id));
            }
            // The source must be read before the finally closes r, because getTextAsString reads
            // from r's open result set.
            javaSource = r.getTextAsString();
            if (javaSource == null)
                throw new Exception(String.format("Отсутствует исходный код ресурса: %s", capresource_id));
        } finally {
            r.close();
        }

        StringJavaSource src = new StringJavaSource(className, javaSource);

        // Null when the running Java provides no system compiler.
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        if (jc == null)
            throw new Exception("Java-компилятор не установлен");

        FileManager fileManager = new FileManager(FileManager.getStandardFileManager(jc));

        StringWriter out = new StringWriter();
                 // call() returns a Boolean, so the null check avoids unboxing null. On failure,
                 // whatever the compiler wrote to out becomes the exception message.
                 Boolean result = jc.getTask(out, fileManager, null, null, null, Arrays.asList(src)).call();
        if (result != null && result) {
            // Every class the FileManager captured, keyed by name, is packed into one formatPCode
            // container.
            byte[] pcode = Capresource.formatPCode(fileManager.getOutputData
                    ());

            if (DbUtils.isOracleDatabase(c))
                updatePCodeOracle(capresource_id, pcode);
            else
                updatePCode(capresource_id, pcode);

        } else {
            throw new Exception(out.toString());
        }
    }

    private void updatePCode(int id, byte[] pcode) throws Exception
    {
        PreparedStatement sql = c.prepareStatement("UPDATE capresource SET capresource_pcode=? WHERE capresource_id=?");
        try {
            sql.setBytes(1, pcode);
            sql.setInt(2, id);

            // Exactly one row must change; zero means no row has this id.
            if (sql.executeUpdate() != 1)
                throw new Exception("Ошибка при обновлении CAPRESOURCE_PCODE");

        } finally {
            sql.close();
        }
    }

    private void updatePCodeOracle(int id, byte[] pcode) throws Exception
    {
        // A NULL column has no LOB locator to write through, so the row first gets an empty BLOB.
        // The SELECT ... FOR UPDATE then locks the row and returns that locator, and the stream
        // writes pcode from position 1.
        setEmptyPCodeOracle(id);

        PreparedStatement sql = c.prepareStatement("SELECT capresource_pcode FROM capresource WHERE capresource_id=? FOR UPDATE");
        try {
            sql.setInt(1, id);

            OracleResultSet rs = (OracleResultSet) sql.executeQuery();
            try {
                if (!rs.next())
                    throw new Exception("Ресурс не найден.");

                BLOB tmp = rs.getBLOB("CAPRESOURCE_PCODE");
                OutputStream s = tmp.setBinaryStream(1L);
                try {
                    s.write(pcode);

                } finally {
                    // Closing the stream completes the write into the BLOB.
                    s.close();
                }

            } finally {
                rs.close();
            }

        } finally {
            sql.close();
        }
    }

    private void setEmptyPCodeOracle(int id) throws Exception
    {
        PreparedStatement sql = c.prepareStatement("UPDATE capresource SET capresource_pcode=? WHERE capresource_id=?");
        try {
            sql.setBlob(1, BLOB.getEmptyBLOB());
            sql.setInt(2, id);

            if (sql.executeUpdate() != 1)
                throw new Exception("Ошибка при обновлении CAPRESOURCE_PCODE");

        } finally {
            sql.close();
        }
    }
}
