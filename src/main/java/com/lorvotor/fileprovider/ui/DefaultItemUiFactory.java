/*
 * Builds UI commands for file provider items: an open step for a file given by parent and file ids
 * in an activity, and a navigation step for an FPItem.
 */
package com.lorvotor.fileprovider.ui;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.shareplus.ui.command.Command;

public final class DefaultItemUiFactory implements ItemUiFactory {
	@Override
	public <TActivity extends Activity & ActivityResultRegistry> Command create(String parentId, String fileId, TActivity activity) {
		return new FileOpenStep<>(parentId, fileId, activity);
	}

	@Override
	public Command create(FPItem item) {
		return new NavigatorStep(item);
	}
}
