/*
 * Runs a subclass-supplied job with a given database connection on a daemon thread, then records
 * completion and any error message for other threads to poll. Callers start the thread, may call
 * setStop, and then check isEnd and getError.
 */
package ServiceClass;

import zalratro.utils.Utils;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GJobHandler extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(GJobHandler.class);

    /**
     * Set in finally, so it becomes true whether startJob succeeds or throws.
     */
    private boolean end   = false;
    private boolean stop  = false;
    private final Connection connection;
    private String error = null;

    public GJobHandler(Connection connection) {
        this.connection = connection;
        setDaemon(true);
    }

    @Override
    public void run() {
        logger.info("GJobHandler.run: enter");
        try {
            startJob(connection);
            // Stop is checked only after startJob returns, so a job that ignores isStop runs to
            // completion and is then reported as interrupted.
            if(isStop()) {
                throw new Exception("Выполнение задания прервано администратором");
            }
        }
        catch(Exception ex) {
            logger.error("", ex);
            // Stays null when the job finishes without an exception and no stop was requested.
            error = Utils.getMessage(ex);
            } finally {
                end = true;
                }
        logger.info("GJobHandler.run: exit");
    }

    public abstract void startJob(Connection connection) throws Exception;

    public boolean isEnd() {
        return end;
    }

    public void setStop(boolean stop) throws Exception {
        this.stop = stop;
    }

    public boolean isStop() {
        return stop;
    }

    public String getError() {
        return error;
    }
}
