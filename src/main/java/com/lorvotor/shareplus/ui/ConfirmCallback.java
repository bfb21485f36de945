/*
 * Single-method callback that ItemOpener passes to Dialogs.showConfirmation.
 */
package com.lorvotor.shareplus.ui;

public interface ConfirmCallback {

	void onConfirm();
}
