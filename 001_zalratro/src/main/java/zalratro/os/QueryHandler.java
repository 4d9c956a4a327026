/*
 * Serves one client socket. It reads a request, queues it for the dispatch loop, blocks until
 * notified on it, logs the outcome, and then either closes the socket or resubmits itself to the
 * executor to read the next request on the same connection. execute starts a cycle, and each cycle
 * runs on an executor thread.
 */
package zalratro.os;

import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QueryHandler implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(QueryHandler.class);


    public QueryHandler(Socket client, Executor executor) {
        this.client = client;
        this.executor = executor;
    }

    public void execute() {
        executor.execute(this);
    }


    public void run() {
        QueueRequest req;
        try {
            try {
                // A timeout or socket error while reading closes the connection without logging.
                req = new QueueRequest(client, GeliOSFace.SO_ARCHIVE_ON, GeliOSFace.DEFAULT_INACTIVE_INTERVAL, GeliOSFace.sessionList);
            } catch (SocketTimeoutException ex) {
                closeClient();
                return;
            } catch (SocketException ex) {
                closeClient();
                return;
            }
            //----------------------------------------------
            // Блок формирования запроса
            //----------------------------------------------
            if (req.isEmpty()) {
                logger.info("Request is empty. Stop handle process.");
                closeClient();
                return;
            }
            req.setErrorMap(GeliOSFace.errmap);
            if (req.getSession() == null) {
                req.sendError(ErrorMap.STATUS_CODE_SESSONCLOSE);
                logger.info("Session is close. Stop handle process.");
                closeClient();
                return;
            }
            // Because the push happens while holding req's monitor, a thread that must take that
            // monitor to notify cannot do so until wait releases it.
            synchronized (req) {
                GeliOSFace.rawInputQueue.push(req);
                logger.debug("QueryHandler: request add to input queue");
                logger.debug("QueryHandler: wait response");
                req.wait();
            }
            String method = req.getRequest().getRequestURI();
            String action = req.getRequest().getHeader("SoapAction");
            if (action != null)
                method += "." + action;
            // count belongs to this handler, so it numbers the requests served on this connection.
            logger.info(String.format("(%s) Request handle %s [ok] [ %s ms ]", count, method, req.time()));
            count++;
            if (req.isClientClose())
                closeClient();
            else
                execute();
        } catch (Exception ex) {
            closeClient();
            logger.info("Query handle error: " + ex.toString());
            logger.error("", ex);
        }

    }

    /**
     * Last-resort close; closeClient ignores errors, so closing an already closed socket here is
     * harmless.
     */
    protected void finalize() throws Throwable {
        closeClient();
        super.finalize();
    }

    private Socket client = null;
    private Executor executor = null;
    private int count = 0;


    private void closeClient() {
        logger.debug("Close socket.");
        try {
            client.close();
        } catch (Exception e) {
        }
    }

}
