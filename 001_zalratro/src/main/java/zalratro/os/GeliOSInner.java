/*
 * Runs the single dispatch loop that drains the shared raw input queue and hands each request to a
 * per-session engine, and when constructed starts the periodic background tasks that the
 * configuration document describes. The constructor first initializes the handle service from the
 * options node. Each init method then scans the whole owner document for its own tag, loads the
 * database configuration, and schedules one task per element on a ScheduledExecutorService or a
 * java.util.Timer. run blocks on the queue, takes the first request the handle service accepts
 * while holding the queue's monitor, and passes it on. shutdown stops only the executors kept in
 * schedulers.
 */
package zalratro.os;

import zalratro.os.server.ServerImpl;
import zalratro.os.server.rimpl.DatabaseManager;
import zalratro.os.services.CursvalTask;
import zalratro.os.services.JobsTask;
import zalratro.os.services.LoadBankTask;
import zalratro.os.services.NotificationDisconnectTask;
import zalratro.os.services.NotificationTask;
import zalratro.os.services.VerControlTask;
import zalratro.os.services.sms.NotificationTaskSMS;
import zalratro.utils.InputQueue;
import zalratro.utils.XmlUtils;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeliOSInner implements Runnable {
	
	private final static Logger logger = LoggerFactory.getLogger(GeliOSInner.class);

    private final HandleService handler;
    private final InputQueue<QueueRequest> input;


    public GeliOSInner(Node options) throws Exception {
        // The static queue that QueryHandler threads push into; run is its consumer.
        input = GeliOSFace.rawInputQueue;
        handler = new HandleServiceImpl(GeliOSFace.getSessionlist());
        handler.init(options);
        // The init methods search the whole document that owns options, not just the options
        // subtree, so task elements may sit anywhere in the configuration.
        initJobs(options.getOwnerDocument());
        initNotification(options.getOwnerDocument());
        initCursval(options.getOwnerDocument());
        initLoadBank(options.getOwnerDocument());
        initNotificationDisconnect(options.getOwnerDocument());
        initVerControl(options.getOwnerDocument());
    }
    
    /**
     * Only executors made by newScheduler are tracked here. Timer-based tasks are not, and they
     * run on daemon threads that do not keep the JVM alive.
     */
    private final List<ScheduledExecutorService> schedulers = new ArrayList<>();
    
    public void shutdown() {
		logger.info("Shutdown schedulers...");
    	for (ScheduledExecutorService s : schedulers) {
    		// shutdownNow interrupts running tasks and drops pending ones; clearing the list makes
    		// a second shutdown call do nothing.
    		s.shutdownNow();
    	}
    	schedulers.clear();
    }
    
    private static ScheduledExecutorService newScheduler(final String name) {
    	// Each scheduler has one named thread, so its tasks run one at a time and a slow task
    	// delays the others on the same scheduler.
    	return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, name);
			}
		});
    }
    
    private void initJobs(Document doc) throws Exception {
        //JOBS
        NodeList list = doc.getElementsByTagName("JOBS");
        if (list.getLength() > 0) {
            DatabaseManager databaseManager = ServerImpl.databaseManager;
            // The database configuration is read again by every init method whose tag is present.
            databaseManager.readDatabaseConfig(doc);
            ScheduledExecutorService scheduler = newScheduler("Jobs scheduler"); 
            schedulers.add(scheduler);
            for (int i = 0; i < list.getLength(); i++) {
                // The try is per element, so a bad element is logged and skipped while the rest
                // are still scheduled.
                try {                	
                	Properties p=XmlUtils.readAttributes((Element)list.item(i));
                    String alias = p.getProperty("alias");
                    if (alias == null || alias.length() == 0)
                        throw new Exception("Attribute \"alias\" not found");
                    JobsTask jb=new JobsTask(databaseManager.getAlias(alias),p);
                    // timeout is in seconds; if it is missing or not numeric, a
                    // NumberFormatException is caught below and only this element is skipped.
                    int timeout = Integer.parseInt(p.getProperty("timeout"));
                    // Fixed delay is measured from the end of one run to the start of the next:
                    // with timeout 60 and runs taking 5 s, runs start at 60 s, 125 s, 190 s.
                    scheduler.scheduleWithFixedDelay(jb, timeout, timeout, TimeUnit.SECONDS);
                    logger.info(String.format("JobsTask initialized, %s", p));
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        }
    }

   private void initVerControl(Document doc) throws Exception {
       final int oneDayMs = 86400000;
       NodeList list = doc.getElementsByTagName("VERCONTROL");
       List<VerControlTask> verControlTaskList = new ArrayList<>();
       if (list.getLength() > 0) {
           DatabaseManager databaseManager = ServerImpl.databaseManager;
           databaseManager.readDatabaseConfig(doc);
           ScheduledExecutorService scheduler = newScheduler("VerControl scheduler");
           schedulers.add(scheduler);
           for (int i = 0; i < list.getLength(); i++) {
               try {
                   Properties p=XmlUtils.readAttributes((Element)list.item(i));
                   String alias = p.getProperty("alias");
                   if (alias == null || alias.isEmpty())
                       throw new Exception("Attribute \"alias\" not found");
                   // tasks working on the same path share one lock
                   ReentrantLock lock = new ReentrantLock();
                   // Takes the lock of the first earlier task whose path matches ignoring case; a
                   // null path never matches, so that task gets its own lock.
                   for (int j = 0; j < verControlTaskList.size(); j++) {
                       if (p.getProperty("path") != null && p.getProperty("path").equalsIgnoreCase(verControlTaskList.get(j).getPath())) {
                           lock = verControlTaskList.get(j).getLock();
                           break;
                       }
                   }
                   VerControlTask verControlTask = new VerControlTask(databaseManager.getAlias(alias), p, lock);
                   verControlTaskList.add(verControlTask);
                   // Time.valueOf needs hh:mm:ss, so a missing or malformed starttime throws and
                   // the element is logged and skipped.
                   Time time = Time.valueOf(p.getProperty("starttime")); //для первого запуска по расписанию
                   java.sql.Date dateCurr = new java.sql.Date(System.currentTimeMillis());
                   // The start is the current day boundary (now minus now modulo one day) plus
                   // starttime's millisecond value. For example, if now is 10 h past that boundary
                   // and starttime is worth 3 h, the start is 7 h behind now, so a day is added
                   // and the initial delay becomes 17 h.
                   java.sql.Date dateStart = new java.sql.Date( dateCurr.getTime() - dateCurr.getTime() % oneDayMs + time.getTime());
                   if (dateCurr.getTime() > dateStart.getTime()) {
                       dateStart.setTime(dateStart.getTime() + oneDayMs);
                   }
                   long initialDelay = dateStart.getTime() - dateCurr.getTime();
                   // After the first run, each run comes one day after the previous one finishes.
                   scheduler.scheduleWithFixedDelay(verControlTask, initialDelay, oneDayMs, TimeUnit.MILLISECONDS);
                   logger.info(String.format("VerControlTask initialized, %s", p));
               } catch (Exception ex) {
                   logger.error("", ex);
               }
           }
       }
   }

    private void initNotification(Document doc) throws Exception {
        //NOTIFICATION
        NodeList list = doc.getElementsByTagName("NOTIFICATION");
        if (list.getLength() > 0) {
        	  DatabaseManager databaseManager = ServerImpl.databaseManager;
	          databaseManager.readDatabaseConfig(doc);
	          // Daemon timer: all NOTIFICATION tasks share this one thread.
	          Timer t = new Timer("NotificationTimer", true);
            for (int i = 0; i < list.getLength(); i++) {
                try {
                	Properties p=XmlUtils.readAttributes((Element)list.item(i));
                    String alias = p.getProperty("alias");
                    if (alias == null || alias.length() == 0)
                        throw new Exception("Attribute \"alias\" not found");
                    // Converts seconds to milliseconds as an int. A timeout of 0 gives period 0,
                    // which Timer.schedule rejects with IllegalArgumentException; this is logged
                    // and the element is skipped.
                    int timeout = Integer.parseInt(p.getProperty("timeout"))*1000;
                    String type = p.getProperty("type");
                    // The match is exact and case-sensitive; any other type, including an absent
                    // one, gets the plain NotificationTask.
                    if ("SMS".equals(type))
                    {
                     NotificationTaskSMS nt=new NotificationTaskSMS(databaseManager.getAlias(alias),p);
	                    t.schedule(nt,timeout,timeout);                     	
                    }else
                   	{
                    NotificationTask nt=new NotificationTask(databaseManager.getAlias(alias),p);
	                    t.schedule(nt,timeout,timeout);
                   	}
                    logger.info(String.format("NotificationTask initialized, %s", p));
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        }
    }

	private void initCursval(Document doc) throws Exception {
		// CURSVAL
		NodeList list = doc.getElementsByTagName("CURSVAL");
		if (list.getLength() > 0) {
			DatabaseManager databaseManager = ServerImpl.databaseManager;
			databaseManager.readDatabaseConfig(doc);
			Timer t = new Timer("CursvalTimer", true);
			for (int i = 0; i < list.getLength(); i++) {
				try {
					Properties p = XmlUtils.readAttributes((Element) list
							.item(i));
					String alias = p.getProperty("alias");
					if (alias == null || alias.length() == 0)
						throw new Exception("Attribute \"alias\" not found");
					CursvalTask nt = new CursvalTask(databaseManager
							.getAlias(alias), p);
					// The first run comes after one second, then every 14400000 ms (four hours).
					t.schedule(nt, 1000, 14400000);
					logger.info(String.format("CursvalTask initialized, %s", p));
				} catch (Exception ex) {
					logger.error("", ex);
				}
			}
		}
	}

	private void initLoadBank(Document doc) throws Exception {
		// LOADBANK
		NodeList list = doc.getElementsByTagName("LOADBANK");
		if (list.getLength() > 0) {
			DatabaseManager databaseManager = ServerImpl.databaseManager;
			databaseManager.readDatabaseConfig(doc);
			Timer t = new Timer("LoadBankTimer", true);
			for (int i = 0; i < list.getLength(); i++) {
				try {
					Properties p = XmlUtils.readAttributes((Element) list
							.item(i));
					String alias = p.getProperty("alias");
					if (alias == null || alias.length() == 0)
						throw new Exception("Attribute \"alias\" not found");
					String tm = p.getProperty("time");
					if (tm == null || tm.isEmpty())
						tm = "13:00";
					// Builds today's date in the local zone with the configured HH:mm. If tm is
					// not in that form, parse throws and the element is skipped.
					Date time = new SimpleDateFormat("dd.MM.yyyy HH:mm")
							.parse(new SimpleDateFormat("dd.MM.yyyy")
									.format(new Date(System
											.currentTimeMillis())) + " " + tm);
					LoadBankTask nt = new LoadBankTask(databaseManager
							.getAlias(alias), p);
					// For example, at startup 15:00 with time 13:00 the first run is tomorrow at
					// 13:00; at 09:00 it is today at 13:00.
					if (time.getTime() < System.currentTimeMillis())
						time = new Date(time.getTime() + 86400000);
					t.schedule(nt, time, 86400000);
					logger.info(String.format("LoadBankTask initialized, %s", p));
				} catch (Exception ex) {
					logger.error("", ex);
				}
			}
		}

	}

   private void initNotificationDisconnect(Document doc) throws Exception {
        //NOTIFICATIONDISCONNECT
        NodeList list = doc.getElementsByTagName("NOTIFICATIONDISCONNECT");
        if (list.getLength() > 0) {
            DatabaseManager databaseManager = ServerImpl.databaseManager;
            databaseManager.readDatabaseConfig(doc);
            Timer t = new Timer("NotificationDisconnectTimer", true);
            for (int i = 0; i < list.getLength(); i++) {
                try {
                    Properties p=XmlUtils.readAttributes((Element)list.item(i));
                    String alias = p.getProperty("alias");
                    if (alias == null || alias.length() == 0)
                        throw new Exception("Attribute \"alias\" not found");
                    // Same second-to-millisecond conversion and zero-period rule as
                    // initNotification.
                    int timeout = Integer.parseInt(p.getProperty("timeout"))*1000;
                    NotificationDisconnectTask nt=new NotificationDisconnectTask(databaseManager.getAlias(alias),p);
                    t.schedule(nt,timeout,timeout);
                    logger.info(String.format("NotificationDisconnectTask initialized, %s", p));
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        }

	}


    public HandleService getHandleService() {
        return handler;
    }


    /**
     * The loop never ends normally. Any Throwable, including one from handler.close in finally,
     * fails every queued request and ends the process with status 100.
     */
    public void run() {
        try {
            QueueRequest req;
            try {
                while (true) {
                    logger.debug("GeliOSInner: wait input");
                    input.waitInput();
                    logger.debug("GeliOSInner: wait service");
                    handler.waitService();
                    // Selecting a request, and clearing the queue when none fits, happen under the
                    // queue's monitor, the same one sendFatalErrorSignal takes.
                    synchronized (input) {
                        req = popRequest();
                        // When no queued request is accepted, every request still queued gets an
                        // error reply and a commit, and the queue is emptied.
                        if (req == null) {
                            logger.debug("GeliOSInner: not requests");
                            handler.noRequest();
                            sendFatalErrorSignal("Обработчик для запроса не найден. Возможно ваш запрос некорректен.");
                            input.clear();
                        }
                    }
                    if (req != null) {
                        // Delivery happens outside the queue lock, so producers are not held up
                        // while the engine takes the request.
                        handler.handle(req);
                        logger.debug("GeliOSInner: request push to handle queue");
                    }
                    req = null;
                }
            } finally {
                handler.close();
            }
        } catch (Throwable e) {
        	logger.info("Fatal error (gelios inner handle circle): " + e.toString());
        	e.printStackTrace();
            sendFatalErrorSignal(e);
            System.exit(100);
        }
    }


    /**
     * Returns the first request in queue order that isHandle accepts. isHandle can itself create
     * an engine for a new session. Returning right after delete means the iterator never advances
     * over the modified queue. An exception yields null, which run treats as no match.
     */
    private QueueRequest popRequest() {
        try {
            for (QueueRequest req : input)
                if (handler.isHandle(req)) {
                    input.delete(req);
                    logger.debug("GeliOSInner: reguest exctract from queue");
                    return req;
                }
        } catch (Exception ex) {
            logger.error("", ex);
        }
        return null;
    }


    /**
     * ex is either a Throwable or a String message and picks the matching sendError overload.
     * Requests are committed but not removed; the no-request branch of run clears them afterwards.
     */
    private void sendFatalErrorSignal(Object ex) {
        try {
            synchronized (input) {
                for (QueueRequest req : input) {
                    if (ex instanceof Throwable)
                        req.sendError(ErrorMap.STATUS_CODE_HANDLEINTERRUPTED, (Throwable) ex);
                    else req.sendError(ErrorMap.STATUS_CODE_HANDLEINTERRUPTED, (String) ex);
                    req.commit();
                }
            }
        } catch (Exception ex1) {
            logger.error("", ex1);
        }
    }


}
