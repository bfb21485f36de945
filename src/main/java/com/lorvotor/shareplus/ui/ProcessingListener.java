/*
 * Callback that LoadStateController invokes when applying its processing state.
 */
package com.lorvotor.shareplus.ui;

public interface ProcessingListener {

	void onOperationFinished();
}
