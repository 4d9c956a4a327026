// Заглушка com.jacob.com.ComFailException (JACOB): ошибка вызова COM с кодом HRESULT
package com.jacob.com;

public class ComFailException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ComFailException(int hr, String message) {
		super(message + String.format(" (HRESULT 0x%08X)", hr));
	}
}
