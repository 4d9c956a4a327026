// Заглушка com.jacob.com.Dispatch (JACOB): ссылка на объект хоста COM заглушки (ComObject) вместо IDispatch
package com.jacob.com;

public class Dispatch {
	public static final int Method = 1;
	public static final int Get = 2;
	public static final int Put = 4;
	public static final int PutRef = 8;

	private ComObject object;

	/** Создает объект по ProgID; неизвестный ProgID - ComFailException, как у COM */
	public Dispatch(String programId) {
		object = ComObject.create(programId);
	}

	public Dispatch(Dispatch dispatch) {
		object = dispatch.object();
	}

	Dispatch(ComObject object) {
		this.object = object;
	}

	private ComObject object() {
		if (object == null) {
			throw new IllegalStateException("Dispatch not hooked to windows memory");
		}
		return object;
	}

	public Dispatch QueryInterface(String iid) {
		object().queryInterface(iid);
		return new Dispatch(object);
	}

	public String getProgramId() {
		return object().type;
	}

	public void safeRelease() {
		object = null;
	}

	public static Variant call(Dispatch dispatch, String name) {
		return callN(dispatch, name, new Object[0]);
	}

	public static Variant call(Dispatch dispatch, String name, Object a1) {
		return callN(dispatch, name, new Object[] {a1});
	}

	public static Variant call(Dispatch dispatch, String name, Object a1, Object a2) {
		return callN(dispatch, name, new Object[] {a1, a2});
	}

	public static Variant callN(Dispatch dispatch, String name, Object[] args) {
		return invoke(dispatch, name, Method | Get, args, new int[args.length]);
	}

	public static Variant get(Dispatch dispatch, String name) {
		return invoke(dispatch, name, Get, new Object[0], new int[0]);
	}

	public static void put(Dispatch dispatch, String name, Object value) {
		invoke(dispatch, name, Put, new Object[] {value}, new int[1]);
	}

	public static Variant invoke(Dispatch dispatch, String name, int dispID, int lcid, int wFlags, Object[] args, int[] uArgErr) {
		return invoke(dispatch, name, wFlags, args, uArgErr);
	}

	public static Variant invoke(Dispatch dispatch, String name, int wFlags, Object[] args, int[] uArgErr) {
		Object result = dispatch.object().invoke(name, wFlags, args);
		return new Variant(result instanceof ComObject ? new Dispatch((ComObject) result) : result);
	}
}
