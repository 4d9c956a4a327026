/*
 * Runs one scheduled job for a database alias on a shared thread pool, recording each attempt in a
 * job history table through stored procedures. startJob queues a CapJob, and its run opens a
 * connection and drives the attempts through the inner JobRuntime. Each attempt starts a history
 * row, loads the resource and, based on the resource type, runs either a GOAL handler (over JNI or
 * SOAP, chosen by a global version flag) or a Java handler that is compiled and loaded at run
 * time. While the handler works on its own, waitComplete polls the history row for a cancel state.
 * A failed attempt stores its error text and is retried after a pause until the retry count is
 * used up.
 */
package zalratro.os.services;

import ServiceClass.GJobHandler;

import zalratro.capdb.CapitalJavaCompiler;
import zalratro.capdb.Capresource;
import zalratro.db.AliasInfo;
import zalratro.db.StoredProc;
import zalratro.db.dbximpl.GeliosFactory;
import zalratro.os.GeliOSFace;
import zalratro.utils.LocalClassLoader;
import zalratro.utils.Utils;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapJob implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(CapJob.class);
    /**
     * Of these codes, only STATUS_CANCEL is read here, where it is compared with capjobstate_id of
     * the current history row.
     */
    final public static int STATUS_RUN = 10001;
    final public static int STATUS_SUCCESSFULLY = 10002;
    final public static int STATUS_ERROR = 10003;
    final public static int STATUS_CANCEL = 10004;

    final private AliasInfo alias;
    final private int capjob_id, capresource_id, failiterationcount, failiterationinterval;


    public CapJob(int capjob_id, AliasInfo alias, int capresource_id, int failiterationcount, int failiterationinterval) {
        this.capjob_id = capjob_id;
        this.alias = alias;
        this.capresource_id = capresource_id;
        this.failiterationcount = failiterationcount;
        this.failiterationinterval = failiterationinterval;
    }

    /**
     * This method owns the connection and closes it after all attempts. Any failure, including
     * failure to get the connection, is only logged, because run cannot throw checked exceptions.
     */
    public void run() {
        try {
            Connection connection = alias.getConnection(alias.getLogin());
            try {
                run1(connection);
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            logger.error("Неизвестная ошибка", e);
        }
    }

    private void run1(Connection connection) throws Exception {
        final JobRuntime runtime = new JobRuntime(connection);
        try {
            // The loop makes at most failiterationcount+1 attempts: with a count of 2, i takes the
            // values 0, 1 and 2. Success leaves through break, so i only advances after a failure,
            // and a cancel that sets exit stops any further attempt.
            for (int i = 0; !runtime.exit && i <= failiterationcount; ) {
                try {
                    // start must come first: it creates the resource that getResourceType reads
                    // and sets the capjobhistory_id that end needs.
                    runtime.start();// метод кидает ошибку, котору ловим именно здесь, внутри try
                    if (runtime.getResourceType() == 4) {
                        if (GeliOSFace.REMOTEGOALVMVER == 1) {
                            runGoal_ver1(runtime);
                        } else {
                            runGoal_ver2(runtime);
                        }
                    } else if (runtime.getResourceType() == 24) {
                        runJava(runtime);
                    } else {
                        throw new Exception("Ресурс не может быть выполнен (недопустимый тип)");
                    }
                    // After a cancel, CAPJOBEND is not called for a normal finish.
                    if (!runtime.exit) {
                        runtime.end();
                    }
                    break;
                } catch (Throwable ex) {
                    logger.error("Ошибка выполнения ресурса", ex);
                    String msg = Utils.getMessage(ex);
                    // A 1500-character message keeps characters 0 to 999 before it is stored.
                    if (msg != null && msg.length() > 1000) {
                        msg = msg.substring(0, 1000);
                    }
                    // If end throws here, the exception leaves the loop, and the finally block
                    // still releases the resource.
                    runtime.end(msg);
                }
                // The interval is in seconds. The pause also follows the last failed attempt,
                // because the loop condition is checked only after it.
                if (failiterationinterval > 0) {
                    Thread.sleep(failiterationinterval * 1000);
                }
                ++i;
            }
        } finally {
            runtime.release();
        }
    }

    private void runJava(JobRuntime runtime) throws Exception {
        runtime.checkJavaResourceCompiled();
        final Constructor<?> init = runtime.loadJavaResource();
        // This second connection is passed to the handler's constructor and is closed in the
        // finally block once waiting ends, whether the handler finished or the job was canceled.
        final Connection jobconn = alias.getConnection(alias.getLogin());
        try {
            final GJobHandler handler = (GJobHandler) init.newInstance(jobconn);
            handler.start();
            logger.info("Java-ресурс [{}] стартовал", capresource_id);
            runtime.waitComplete(handler);
            logger.info("Выполнение Java-ресурса [{}] завершено", capresource_id);
            // After a cancel, the handler's error is ignored on this path.
            if (handler.getError() != null && !runtime.exit) {
                throw new Exception(handler.getError());
            }
        } finally {
            jobconn.close();
        }
    }

    private void runGoal_ver2(JobRuntime runtime) throws Exception {
        final GJobHandler handler=new JobGoalVer2(alias.getLogin(), alias.getPassword(), alias.getName(), String.valueOf(capresource_id));
        handler.start();
        logger.info("GOAL ФП [{}] стартовала через Soap", capresource_id);
        runtime.waitComplete(handler);
        logger.info("Выполнение GOAL ФП [{}] завершено", capresource_id);
        // Unlike the Java path, the handler's error is thrown even after a cancel.
        if (handler.getError() != null) {
            throw new Exception(handler.getError());
        }
    }

    private void runGoal_ver1(JobRuntime runtime) throws SQLException, Exception {
        final Connection jobconn = alias.getConnection(alias.getLogin());
        // The key ties jobconn to the factory for JobGoal and is unregistered before the
        // connection is closed.
        final String key = GeliosFactory.registerConnect(jobconn, alias.getName(), "gelios");
        try {
            final GJobHandler handler = new JobGoal(jobconn, key, String.valueOf(capresource_id));
            handler.start();
            logger.info("GOAL ФП [{}] стартовала через JNI", capresource_id);
            runtime.waitComplete(handler);
            logger.info("Выполнение GOAL ФП [{}] завершено", capresource_id);
            if (handler.getError() != null) {
                throw new Exception(handler.getError());
            }
        } finally {
            GeliosFactory.unregisterConnect(key);
            jobconn.close();
        }
    }


    /**
     * A cached pool reuses idle threads or creates new ones, so queued jobs run at once without a
     * fixed thread limit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void startJob(int capjob_id, AliasInfo alias, int capresource_id, int failiterationcount, int failiterationinterval) {
        executor.execute(new CapJob(capjob_id, alias, capresource_id, failiterationcount, failiterationinterval));
    }

    /**
     * Holds the per-run state shared across attempts: the three procedures prepared on the
     * runner's connection, the current history id, the loaded resource, and the exit flag that is
     * set on cancel.
     */
    private class JobRuntime {
        final Connection connection;
        final StoredProc start, end, notify;
        Integer capjobhistory_id;
        Capresource resource;
        boolean exit = false;

        JobRuntime(Connection connection) throws Exception {
            this.connection = connection;
            start = StoredProc.getInstance(connection, "CAPJOBSTART");
            end = StoredProc.getInstance(connection, "CAPJOBEND");
            notify = StoredProc.getInstance(connection, ("capjobendnotificationprepare").toUpperCase());
        }


        public void release() throws Exception {
            if (resource != null) {
                resource.close();
            }
        }

        /**
         * Each call builds a new class loader, so the handler class is defined again for each
         * attempt. The class must have a public constructor that takes a Connection.
         */
        public Constructor<?> loadJavaResource() throws Exception {
            final LocalClassLoader classLoader = new LocalClassLoader();
            resource.loadClassBytes(classLoader);
            logger.info(resource.getHandlerClassName());
            return classLoader.loadClass(resource.getHandlerClassName())
                    .getConstructor(Connection.class);
        }


        /**
         * If there are no compiled bytes, the method compiles the source text and reopens the
         * resource to read the new bytes. It throws if the source text is empty or if compiling
         * still leaves no compiled bytes.
         */
        public void checkJavaResourceCompiled() throws Exception {
            byte[] out = resource.getPCodeBinaryBytes();
            if (out == null || out.length == 0) {
                out = resource.getTextBinaryBytes();
                if (out == null || out.length == 0) {
                    throw new Exception("Тело Java-ресурса пустое");
                }
                final CapitalJavaCompiler comipler = new CapitalJavaCompiler(connection);
                comipler.compile(capresource_id);
                logger.info("Java-ресурс [{}] успешно скомпилирован",capresource_id);
                // The old resource is closed before it is replaced, so release closes only the
                // current instance.
                resource.close();
                resource = new Capresource(connection, capresource_id);
                out = resource.getPCodeBinaryBytes();
                if (out == null || out.length == 0) {
                    throw new Exception("Java-задание не может быть выполнено");
                }
            }
        }

        void start() throws Exception {
            // The resource is kept across retries and is created only when it is not already
            // loaded.
            if (resource == null)
            {
                resource = new Capresource(connection, capresource_id);// recreate
            }
            start.setParam("capjob_id", capjob_id);
            start.execute();
            // capjobhistory_id is an output parameter that CAPJOBSTART fills with the new history
            // row.
            capjobhistory_id = ((Number) start.getParam("capjobhistory_id")).intValue();
        }

        void end() throws Exception {
            end(null);
        }

        void end(String message) throws SQLException {
            end.setParam("capjobhistory_id", capjobhistory_id);
            end.setParam("capjobhistory_errmsg", message);
            end.execute();
            // The notification is prepared only for non-empty error text. A failure in it is
            // swallowed, so the end record already written is kept.
            if (message != null && !message.isEmpty()) {
                try {
                    notify.setParam("capjobhistory_id", capjobhistory_id);
                    notify.execute();
                } catch (SQLException ex) {
                }
            }
        }

        int getResourceType() {
            return resource.resourcetype_id;
        }

        /**
         * Returns as soon as the handler reports that it has ended, checking about once a second.
         * On cancel, it asks the handler to stop with setStop, sets exit, waits 5 seconds, and
         * then forces stop if the handler is still running.
         */
        void waitComplete(GJobHandler handler) throws Exception {
            final PreparedStatement status = connection.prepareStatement("SELECT capjobstate_id FROM capjobhistory WHERE capjobhistory_id=?");
            try {
                while (true) {
                    if (handler.isEnd()) {
                        return;
                    }
                    Thread.sleep(1000L);
                    if (handler.isEnd()) {
                        return;
                    }
                    if (isCanceled(status)) {
                        break;
                    }
                }
                handler.setStop(true);
                exit = true;
                Thread.sleep(5000L);
                if (!handler.isEnd()) {
                    handler.stop();
                }
            } finally {
                status.close();
            }
        }

        private boolean isCanceled(PreparedStatement status) throws SQLException {
            status.setInt(1, capjobhistory_id);
            final ResultSet rs = status.executeQuery();
            try {
                // A missing history row counts as not canceled.
                return rs.next() && rs.getInt(1) == STATUS_CANCEL;//10004
            } finally {
                rs.close();
            }
        }
    }
}
