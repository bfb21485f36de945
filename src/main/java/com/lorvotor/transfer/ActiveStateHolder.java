/*
 * Process-wide holder for one ActiveStateSource. getSource returns null until setSource runs, and
 * a later call replaces the source.
 */
package com.lorvotor.transfer;

public final class ActiveStateHolder {

	private static ActiveStateHolder INSTANCE = new ActiveStateHolder();
	private ActiveStateSource source;

	private ActiveStateHolder(){}

	public static ActiveStateHolder getInstance() {
		return INSTANCE;
	}

	public void setSource(ActiveStateSource source) {
		this.source = source;
	}

	public ActiveStateSource getSource() {
		return source;
	}

}
