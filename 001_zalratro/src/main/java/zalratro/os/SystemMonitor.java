/*
 * Background loop that sleeps TIMEOUT milliseconds, then invalidates each session in the table
 * shared with its creator whose HttpSessionImpl reports isInvalidate, and passes that session's id
 * to HandleService.invalidateSession. A failure inside one scan is logged and the loop goes on. An
 * exception from the sleep itself, such as an interrupt, ends the loop.
 */
package zalratro.os;

import zalratro.http.HttpSessionImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMonitor implements Runnable {
	private final static Logger logger = LoggerFactory.getLogger(SystemMonitor.class);
	
	/**
	 * This is package-visible and not final, and it is read again before each sleep.
	 */
	static int TIMEOUT = 3000;
	
	private Hashtable<String, HttpSession> fSessionList;
	private HandleService fService;

	
	public SystemMonitor(Hashtable<String, HttpSession> sessionList, HandleService service) {
		fSessionList = sessionList;
		fService = service;
	}

	/**
	 * The object implements the Runnable interface
	 */
	@Override
	public void run() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        logger.info("system monitor started [ok], loop timeout: " + TIMEOUT + " msec");

        try	{
        	while (true) {
        		Thread.sleep(TIMEOUT);

        		try {
        			validateSessions();
        		}
        		catch (Throwable e){
        			logger.error("", e);
        		}
        		
        	}
        }
        catch(Exception e) {
        	logger.error("System monitor fatal error: ", e);
        }
	}

	private void validateSessions() throws Exception {
		List<HttpSession> items = new ArrayList<HttpSession>();
		
		// The values are copied first, so the loop does not walk the live Hashtable while other
		// threads add or remove sessions.
		items.addAll( fSessionList.values() );
		for (HttpSession s : items) {
			if (s instanceof HttpSessionImpl) {
				if( ((HttpSessionImpl)s).isInvalidate() ) {
					s.invalidate();
					fService.invalidateSession(s.getId());
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		logger.info("System monitor terminate");

		super.finalize();
	}
	
}
