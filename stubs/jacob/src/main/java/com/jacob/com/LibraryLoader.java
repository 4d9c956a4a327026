// Заглушка com.jacob.com.LibraryLoader (JACOB): загружать нечего, хост COM заглушки работает в процессе Java
package com.jacob.com;

public final class LibraryLoader {

	/** У заглушки нет нативной библиотеки jacob.dll */
	public static void loadJacobLibrary() {
	}
}
