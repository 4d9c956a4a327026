/*
 * Keeps idle instances from a Factory for reuse: lock hands out the oldest idle instance that
 * still validates or creates a new one, and unlock puts it back or releases it. A background task
 * on a shared cached executor fills the idle list up to min; it starts at construction and again
 * after lock finds no usable instance, and runThread does not start another while the running flag
 * is set.
 */
package zalratro.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pool<T>{
	private final Factory<T> f;
	private final int min;
	private final int max;
	
	private final List<T> list = new ArrayList<T>();
	
	public Pool(Factory<T> f, int min, int max) {
		this.f = f;
		this.min = min;
		this.max = max;
		
		runThread();
	}
	
	public Pool(Factory<T> f) {
		this(f, 1, 4);
	}
	
	public T lock() {
		synchronized(list) {
			// Instances that fail validation are removed from the list and skipped here.
			while(list.size()>0) {
				T t = list.remove(0);
				if(f.validate(t)) {
					return t;
				}
			}
			
			// pool is empty: create a new instance and start refilling
			try{
				return f.createInstance();
			} finally {
				runThread();
			}
		}
	}
	
	public void unlock(T t) {
		synchronized(list) {
			// A negative max means no cap, and the instance is kept without validation; with max 4
			// and four idle, t is released.
			if(max<0 || list.size()<max && f.validate(t)) {	// иначе убираем сами
				list.add(t);
			} else {
				f.release(t);
			}
		}
	}
	
	public void clear() {
		synchronized (list) {
			while(list.size()>0) {
				f.release(list.remove(0));
			}
		}
	}
	
	private boolean running = false;
	
	private synchronized void runThread() {
		if(running) return;
		
		running = true;
		executor.execute(command);
	}
	
	private final Runnable command = new Runnable() {
		@Override
		public void run() {
			try{
				synchronized (list) {
					while(list.size()<min) {
						try {
							list.add(f.createInstance());
						} catch(Exception ex) {
							logger.error("", ex);
							break;
						}
					}
				}
			} finally {
				running = false;
			}
		}
	};
	private final static Executor executor = Executors.newCachedThreadPool();
	private final static Logger logger = LoggerFactory.getLogger(Pool.class);
	
	public interface Factory<T> {
		T createInstance();
		
		boolean validate(T t);
		
		void release(T t);
	}
}
