// Заглушка com.jacob.com.SafeArray (JACOB): SAFEARRAY из VARIANT одного или двух измерений в памяти
package com.jacob.com;

public class SafeArray {
	private final int[] lbounds, celems;
	private final Variant[] items;

	public SafeArray(int vt, int[] lbounds, int[] celems) {
		this.lbounds = lbounds.clone();
		this.celems = celems.clone();
		items = new Variant[celems.length == 1 ? celems[0] : celems[0] * celems[1]];
	}

	public SafeArray(int vt, int celems1, int celems2) {
		this(vt, new int[] {0, 0}, new int[] {celems1, celems2});
	}

	public int getNumDim() {
		return celems.length;
	}

	public int getLBound() {
		return getLBound(1);
	}

	public int getLBound(int dim) {
		return lbounds[dim - 1];
	}

	public int getUBound() {
		return getUBound(1);
	}

	public int getUBound(int dim) {
		return lbounds[dim - 1] + celems[dim - 1] - 1;
	}

	public Variant getVariant(int i) {
		return item(i - lbounds[0]);
	}

	public Variant getVariant(int i, int j) {
		return item((i - lbounds[0]) * celems[1] + j - lbounds[1]);
	}

	public void setVariant(int i, int j, Variant v) {
		items[(i - lbounds[0]) * celems[1] + j - lbounds[1]] = v;
	}

	private Variant item(int k) {
		return items[k] != null ? items[k] : new Variant();
	}

	/** Строки массива через "; ", значения через ", " */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		int row = celems.length == 1 ? items.length : celems[1];
		for (int k = 0; k < items.length; k++) {
			sb.append(k == 0 ? "" : k % row == 0 ? "; " : ", ").append(item(k));
		}
		return sb.append(']').toString();
	}
}
