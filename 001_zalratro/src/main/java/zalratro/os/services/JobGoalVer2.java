/*
 * Job handler that runs an external executable and waits for it. startJob resolves the executable
 * from GeliOSFace.ExecGoalRes and passes the credentials, alias and resource both as arguments and
 * as environment variables. It polls the process while draining its output and error streams into
 * memory. A nonzero exit code becomes an exception carrying the captured text.
 */
package zalratro.os.services;

import ServiceClass.GJobHandler;

import zalratro.os.GeliOSFace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

public class JobGoalVer2 extends GJobHandler {
    private final String userName;
    private final String password;
    private final String alias;
    private final String resource;

    public JobGoalVer2(String userName, String password, String alias, String resource) {
        super(null);
        this.userName = userName;
        this.password = password;
        this.alias = alias;
        this.resource = resource;
    }

    public void startJob(Connection connection) throws Exception {
        File exec = new File(GeliOSFace.ExecGoalRes);
        if (!exec.exists()) {
            throw new FileNotFoundException(exec.getAbsolutePath());
        }

        File dir;
        // A directory means ExecGoalRes.exe inside it. A file path is used as given, with its
        // parent as the working directory.
        if (exec.isDirectory()) { // есть каталог
            dir = exec;
            exec = new File(dir,"ExecGoalRes.exe");
        } else { // указан точно файл
            dir = exec.getParentFile();
        }

        ProcessBuilder pb = new ProcessBuilder()
                .directory(dir)
                .command(exec.getAbsolutePath(),userName,password,alias,resource);
        // добавляем параметры окружения
        pb.environment().put("dbLogin", userName);
        pb.environment().put("dbPass", password);
        pb.environment().put("dbName", alias);
        pb.environment().put("idRes", resource);

        Process pp = pb.start();
        InputStream err = pp.getErrorStream();
        InputStream out = pp.getInputStream();

        ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        byte[] buf = new byte[128];
        boolean exit;
        // Short timed waits let both pipes drain while the process runs, so it does not stall on a
        // full buffer.
        do {
            // ждем выхода из процесса
            pp.waitFor(10, TimeUnit.MILLISECONDS);
            // определяем, завершился ли процесс
            exit = !pp.isAlive();
            // считываем потоки ошибок и вывода
            read(out,outBuf,buf);
            // Exit was sampled before these reads, so the last pass still drains output written
            // just before the process ended.
            read(err,errBuf,buf);
        } while (!exit);

        // Error-stream text is used first, then standard output; if both are empty, the message is
        // null.
        if (pp.exitValue()!=0) {
            throw new Exception(getErrorMessage(errBuf,outBuf));
        }
    }

    private static String getErrorMessage(ByteArrayOutputStream...arr) throws IOException {
        for(ByteArrayOutputStream t:arr) {
            if (t.size()>0) {
                return new String(t.toByteArray(),"cp1251");
            }
        }
        return null;
    }

    private static void read(InputStream s, OutputStream out, byte[] buf) throws IOException {
        while(true) {
            int n = s.available();
            if (n<=0) break;
            // Reads only what is available, without blocking, at most 128 bytes at a time: 300
            // available bytes arrive as 128, 128 and 44.
            int r = s.read(buf, 0, Math.min(n, buf.length));
            if (r<=0) break;
            out.write(buf, 0, r);
        }
    }
}
