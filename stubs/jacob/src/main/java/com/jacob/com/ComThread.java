// Заглушка com.jacob.com.ComThread (JACOB): у хоста COM заглушки нет апартаментов COM
package com.jacob.com;

public abstract class ComThread {

	public static synchronized void InitSTA() {
	}

	public static synchronized void Release() {
	}
}
