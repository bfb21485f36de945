/*
 * Holds three independent strings (label, value and category), each with a plain getter and
 * setter; getLabel2 returns whatever setLabel last stored.
 */
package com.lorvotor.shareplus.field;

public class ColumnInfo {
	private String label;
	private String value;
	private String category;

	public final String getLabel2() {
		return this.label;
	}

	public final void setLabel(String value) {
		this.label = value;
	}

	public final String getValue() {
		return this.value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final String getCategory() {
		return this.category;
	}

	public final void setCategory(String value) {
		this.category = value;
	}
}
