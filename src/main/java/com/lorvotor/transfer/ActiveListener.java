/*
 * Callback pair for switches between an active and an inactive state.
 */
package com.lorvotor.transfer;

public interface ActiveListener {

	void onActive();

	void onInactive();
}
