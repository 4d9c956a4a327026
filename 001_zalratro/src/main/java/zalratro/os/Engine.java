package zalratro.os;

import zalratro.http.HttpRequest;
import zalratro.http.HttpResponse;
import zalratro.utils.InputQueue;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Класс, реализующий контекст сеанса http.
 */

public class Engine implements Runnable
{
	/**
	 * Служба записи событий в журнал. 
	 */
	private static final Logger logger = LoggerFactory.getLogger(Engine.class);
	
	/**
	 * Идентификатор сеанса. 
	 */
	private final String sessionId;
	
	/**
	 * Обработчик запросов. 
	 */
	private final HandleService handler; 
	
	/**
	 * Вычислительный модуль. 
	 */
	private final UnitDesc unit; 
	
	/**
	 * Сервер вычислительного модуля, обрабатывающий запросы. 
	 */
	private Server server;
	
	/**
	 * Очередь запросок. 
	 */
	private final InputQueue<QueueRequest> requestQueue = new InputQueue<QueueRequest>();
	
	/**
	 * Признак внешнего останова обработчика. 
	 */
	private boolean interruptedFlag = false;
	
	/**
	 * Исполнитель.
	 */
	private Executor executor;
	
	/**
	 * Признак работы обработчика - выставлен, когда обработчик передан исполнителю.
	 * см. методы:
	 * <ul>
	 *   <li><code>setRequest(QueueRequest)</code>
	 *   <li>run()
	 * </ul>
	 */
	private boolean running = false;
	
	/**
	 * Счетчик обрабатываемых запросов. 
	 */
	private int requestCount = 0;
	
	/**
	 * Минимальное время реализации запроса. 
	 */
	private long minExecutionTime = Long.MAX_VALUE;
	
	/**
	 * Максимальное время реализации запроса. 
	 */
	private long maxExecutionTime = Long.MIN_VALUE;
	
	/**
	 * Общее время работы. 
	 */
	private long totalExecutionTime = 0;
	
	/**
	 * Среднее время реализации запроса. 
	 */
	private long avgExecutionTime = 0;

	/**
	 * Конструктор для открытия контекста сеанса обработки запрсков пользовательского типа.
	 */
	public Engine(String sessionId, HandleService handler, UnitDesc unit, Element options) throws Exception
	{
		// The unit's resource count is increased only after the server is created, so a failing
		// createComputingUnit leaves the count unchanged. notifyReleaseUnit undoes the increment.
		this.sessionId = sessionId;
		this.handler = handler;
		this.unit = unit;
		server = unit.createComputingUnit(handler, options);
		unit.incResource();
	}

	/**
	 * Задание исполнителя.
	 */
	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	/**
	 * Возврат В/У модуля, обеспечивающего контекст Engine.
	 */
	public Server getServer()
	{
		return (server);
	}
	
	/**
	 * Проверка удаленности параметров в/у модуля.
	 */
	public boolean isRemote()
	{
		return (unit.isRemote());
	}
	
	/**
	 * Проверка хоста в/у модуля.
	 */
	public String getHost() 
	{
		return (unit.getHost());
	}
	
	/**
	 * Проверка порта в/у модуля.
	 */
	public int getPort()
	{
		return (unit.getPort());
	}
	
	/**
	 * Проверка идентификатора сеанса.
	 */
	public String getSessionId()
	{
		return (sessionId);
	}
	
	/**
	 * Помещение запроса в очередь обработки; если обработчик еще не запущен,
	 * он передается исполнителю. 
	 */
	public void setRequest(QueueRequest req)
	{
		// The request is queued before the check, so a worker started here finds it. The running
		// flag is read and set under the requestQueue lock, the same lock run() uses to clear it,
		// so only one worker per Engine is handed to the executor at a time.
		requestQueue.push(req);
		synchronized(requestQueue)
		{
			if (!running)
			{
				running = true;
				// setExecutor must have been called before the first request.
				executor.execute(this);
			}
		}
	}
	
	/**
	 * Признак внешнего останова обработки запросов. 
	 */
	public synchronized void interrupt()
	{
		interruptedFlag = true;
		// The queued null wakes a waiting worker, and interruptedFlag makes it exit at the next
		// check.
		setRequest(null);
	}
	
	/**
	 * Обработка запросов из очереди; при пустой очереди или внешнем останове
	 * обработчик завершает работу. 
	 */
	@Override
	public void run()
	{
		QueueRequest req;
		while (true)
		{		
			try
			{
				synchronized(requestQueue)
				{
					// Waits up to 1000 ms. If nothing arrived, the check below ends the worker,
					// and the next setRequest starts a new one.
					requestQueue.waitInput(1000);
				}

				synchronized(requestQueue)
				{
					if (interruptedFlag || requestQueue.isEmpty())
					{
						// обработчик вышел из режима работы
						running = false;
						return;
					}
				}

				logger.debug("Engine.run(), pop request");
				req = requestQueue.pop();

				try
				{
					// Any failure of the server call is answered with status 500.
					server.entryPoint(new RequestContextImpl(req));
				}
				catch (RemoteException ex)
				{
					req.sendResponse(500, null, null);
				}
				catch (Exception ex)
				{
					logger.debug(ex.toString());
					req.sendResponse(500, null, null);
				}
			} // try
			catch (Exception ex)
			{
				// Keeps the worker looping when sending the 500 response itself fails.
				logger.debug(ex.toString());
			}
		}
	}

	/**
	 * Обеспечение текущего контекста выполнения запроса. 
	 */
	private class RequestContextImpl extends UnicastRemoteObject implements RequestContext
	{
		/** нагенерированный UID */
		private static final long serialVersionUID = 1L;
		
		/** текущий запрос */
		final QueueRequest req;
		
		/** время начала */
		long t0;

		/**
		 *  конструктор принимает запрос из очереди, содержащий запрос и ответ.
		 */
		RequestContextImpl(QueueRequest req) throws Exception
		{
			super();
			this.t0 = System.currentTimeMillis();
			this.req = req;
		}

		/**
		 * Методы, реализуемые из <code>RequestContext</code>.
		 */
		@Override
		public HttpRequest getRequest()
		{
			return (req.getRequest());
		}

		/**
		 * Методы, реализуемые из <code>RequestContext</code>.
		 */
		@Override
		public HttpResponse getResponse()
		{
			return req.getResponse();
		}

		/**
		 * Методы, реализуемые из <code>RequestContext</code>.
		 */
		@Override
		public void commit()
		{
			setExecTime();
			req.commit();
		}

		/**
		 * Методы, реализуемые из <code>RequestContext</code>.
		 */
		@Override
		public void sendResponse(int status, String contentType, byte[] content) throws Exception
		{
			setExecTime();
			req.sendResponse(status, contentType, content);
		}

		private void setExecTime()
		{
			// t0 is set to -1 after the first call, so commit and sendResponse on one context
			// record the time only once.
			if (t0 > 0)
			{
				addExecutionTime(System.currentTimeMillis() - t0);
				t0 = -1;
			}
		}

		/**
		 * Методы, реализуемые из <code>RequestContext</code>.
		 */
		@Override
		public String getSessionId() throws Exception
		{
			return req.getSession().getId();
		}

		@Override
		public void sendSOAPError(int code, String message, Throwable th) throws Exception
		{
			req.sendError(code, message, th);
		}
	} // RequestContextImpl

	/**
	 * Установить время выполнения.
	 */
	private void addExecutionTime(long time)
	{
		requestCount++;

		if (time > maxExecutionTime)
			maxExecutionTime = time;
		if (time < minExecutionTime)
			minExecutionTime = time;

		totalExecutionTime += time;
		// Integer division: a total of 250 ms over 3 requests gives an average of 83.
		avgExecutionTime = totalExecutionTime / requestCount;
		setUnitLoading (avgExecutionTime);
	}
	
	// обновление статистики загруженности вычислительного модуля
	private void setUnitLoading(long avgTime)
	{
		if (avgTime > unit.getMaxTime())
			unit.setMaxTime(avgTime);
		if (avgTime < unit.getMinTime())
			unit.setMinTime(avgTime);
		// The unit receives the session's running average on every request, not the single
		// request's time. UniformLoadingBalancer divides this sum by the sample count.
		unit.incCommonTime (avgTime); // увеличить значение общего времени
		unit.incSampleCount(); // увеличить счетчик
	}

	/**
	 * Сообщение об освобождении ресурса.
	 */
	public void notifyReleaseUnit()
	{
		unit.decResource();
	}

	/**
	 * Возврат универсального обработчика запросов.
	 */
	public HandleService getService()
	{
		return (handler);
	}

	/**
	 * Возврат общего числа запросов.
	 */
	public int getRequestCount()
	{
		return (requestCount);
	}

	/**
	 * Среднее время реализации запроса.
	 */
	public long getAvgExecutionTime()
	{
		return (avgExecutionTime);
	}

	/**
	 * Минимальное время реализации запроса.
	 */
	public long getMinExecutionTime()
	{
		return (minExecutionTime);
	}

	/**
	 * Максимальное время реализации запроса.
	 */
	public long getMaxExecutionTime()
	{
		return (maxExecutionTime);
	}
}
