/*
 * Size-bounded map kept as a doubly linked list in most-recently-used-first order: put and a
 * successful get move the entry to the head, and put drops entries from the tail once size exceeds
 * maxSize. Lookups scan the list, comparing hashCode before equals.
 */
package zalratro.utils;

public class PushoutHashtable{
	private final int maxSize;
	
	private int size = 0;
	private Pos first = null;
	private Pos last = null;
	
	public PushoutHashtable(int maxSize) {
		this.maxSize = maxSize;  
	}
	
	public int size() {
		return size;
	}
	
	public synchronized void put(Object key, Object obj) {
		Pos t = find(key);
		if(t!=null) {
			remove(t);
		}
		
		t = new Pos(key, obj);
		add(t);
		
		// With maxSize 2 holding B,A, put(C) gives C,B,A and then evicts A.
		while(size>maxSize) {
			remove(last);
		}
	}
	
	public synchronized Object get(Object key) {
		Pos t = find(key);
		if(t==null) {
			return null;
		}
		
		if(t!=first) {
			remove(t);
			add(t);
		}
		
		return t.obj;
	}
	
	private void add(Pos t) {
		t.next = first;
		t.prev = null;
		
		if(first!=null) {
			first.prev = t;
		} else {
			last = t;
		}
		
		first = t;
		
		size++;
	}
	
	private void remove(Pos t) {
		// The only entry is removed, so the list becomes empty and size resets to zero.
		if(t==first && t==last) {
			first = null;
			last = null;
			
			size = 0;
			return;
		}
		
		if(t==first) {
			first = t.next;
			first.prev = null;
			
			size--;
			return;
		}
		
		if(t==last) {
			last = t.prev;
			last.next = null;
			
			size--;
			return;
		}
		
		t.prev.next = t.next;
		t.next.prev = t.prev;
		
		size--;
	}
	
	private Pos find(Object key) {
		Pos t = first;
		while(t!=null) {
			if(t.key.hashCode()==key.hashCode() && t.key.equals(key)) {
				return t;
			}
			
			t = t.next;
		}
		
		return null;
	}

	private class Pos {
		private final Object key;
		private final Object obj;
		
		private Pos next = null;
		private Pos prev = null;
		
		private Pos(Object key, Object obj) {
			this.key = key;
			this.obj = obj;
		}
	}
}
