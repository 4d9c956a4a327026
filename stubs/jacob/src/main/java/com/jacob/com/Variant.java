// Заглушка com.jacob.com.Variant (JACOB): VARIANT хранит значение как объект Java, тип VT - по его классу
package com.jacob.com;

import java.util.Date;

public class Variant {
	public static final short VariantEmpty = 0;
	public static final short VariantInt = 3;
	public static final short VariantDouble = 5;
	public static final short VariantDate = 7;
	public static final short VariantString = 8;
	public static final short VariantDispatch = 9;
	public static final short VariantBoolean = 11;
	public static final short VariantVariant = 12;
	public static final short VariantArray = 8192;

	/** Пропущенный необязательный параметр */
	public static final Variant DEFAULT = new Variant();

	private Object value;

	public Variant() {
	}

	public Variant(Object value) {
		this.value = value instanceof Variant ? ((Variant) value).value : value;
	}

	public Variant(double value) {
		this.value = value;
	}

	public short getvt() {
		return value == null ? VariantEmpty
				: value instanceof Boolean ? VariantBoolean
				: value instanceof Integer ? VariantInt
				: value instanceof Number ? VariantDouble
				: value instanceof Date ? VariantDate
				: value instanceof String ? VariantString
				: value instanceof Dispatch ? VariantDispatch
				: value instanceof SafeArray ? (short) (VariantArray | VariantVariant) : VariantVariant;
	}

	public boolean isNull() {
		return value == null;
	}

	public boolean getBoolean() {
		return (Boolean) value;
	}

	public byte getByte() {
		return ((Number) value).byteValue();
	}

	public int getInt() {
		return ((Number) value).intValue();
	}

	public double getDouble() {
		return ((Number) value).doubleValue();
	}

	public double getDate() {
		return DateUtilities.convertDateToWindowsTime((Date) value);
	}

	public String getString() {
		return (String) value;
	}

	public Dispatch getDispatch() {
		return (Dispatch) value;
	}

	public Dispatch toDispatch() {
		return getDispatch();
	}

	public SafeArray toSafeArray() {
		return (SafeArray) value;
	}

	public void putSafeArray(SafeArray array) {
		value = array;
	}

	public void safeRelease() {
	}

	@Override
	public String toString() {
		return ComObject.text(value);
	}
}
