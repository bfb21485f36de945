/*
 * Adds a way for a cell to request a dialog to item change callbacks.
 */
package com.lorvotor.shareplus.ui;

import android.app.DialogFragment;

public interface FragmentDialogListener extends ItemEventListener {
	void showDialog(DialogFragment dialog, String tag);
}
