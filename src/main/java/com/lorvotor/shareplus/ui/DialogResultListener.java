/*
 * Callback through which a dialog fragment hands back a string result.
 */
package com.lorvotor.shareplus.ui;

import android.app.DialogFragment;

public interface DialogResultListener
{
    void onDialogResult(DialogFragment dialog, String result);
}
