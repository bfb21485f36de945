/*
 * Wraps a single string set at construction and read back through getValue.
 */
package com.lorvotor.shareplus.field;

public class ValueHolder {
	private String value;

	public ValueHolder(String value) {
		this.value = value;
	}

	final public String getValue() {
		return this.value;
	}
}
