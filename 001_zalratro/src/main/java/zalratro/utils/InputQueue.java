package zalratro.utils;

import java.util.Iterator;
import java.util.LinkedList;

/** Очередь входящих элементов с ожиданием поступления.
 * Монитором служит сама очередь; null допускается как элемент.
 */
public class InputQueue<T> implements Iterable<T> {
	private final LinkedList<T> list = new LinkedList<T>();

	public synchronized void push(T item) {
		list.add(item);
		notifyAll();
	}

	/** Первый элемент очереди (null, если очередь пуста). */
	public synchronized T pop() {
		return list.poll();
	}

	public synchronized void delete(T item) {
		list.remove(item);
	}

	public synchronized void clear() {
		list.clear();
	}

	public synchronized int size() {
		return list.size();
	}

	public synchronized boolean isEmpty() {
		return list.isEmpty();
	}

	/** Итератор по очереди; при обходе синхронизироваться по очереди. */
	public Iterator<T> iterator() {
		return list.iterator();
	}

	/** Ожидание элемента в очереди или вызова unlock(). */
	public void waitInput() {
		waitInput(0);
	}

	/** То же, не дольше ms миллисекунд (0 - без ограничения). */
	public synchronized void waitInput(long ms) {
		try {
			if (list.isEmpty())
				wait(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Пробуждение ожидающих без добавления элемента. */
	public synchronized void unlock() {
		notifyAll();
	}
}
