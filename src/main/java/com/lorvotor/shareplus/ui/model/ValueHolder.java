package com.lorvotor.shareplus.ui.model;

public class ValueHolder {
	private String value;

	public ValueHolder(String value) {
		super();
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public final String getValue() {
		return value;
	}
}
