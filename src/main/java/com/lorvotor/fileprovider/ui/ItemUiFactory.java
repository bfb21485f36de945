/*
 * Declares the two command factories the UI uses: one that navigates to an FPItem and one that
 * opens a file by parent and file id in an activity that can register for results.
 */
package com.lorvotor.fileprovider.ui;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.shareplus.ui.command.Command;

public interface ItemUiFactory {
	Command create(FPItem item);
	<TActivity extends Activity & ActivityResultRegistry> Command create(String parentId, String fileId, TActivity activity);
}
