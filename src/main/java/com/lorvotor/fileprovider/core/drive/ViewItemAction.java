/*
 * Builds an action that opens a Drive file's alternate link through ActivityLauncher with an
 * ACTION_VIEW intent. A file without that link is rejected with a generic localized error before
 * any Runnable is returned. The link is read once, when the action is created, so later changes to
 * the File are not seen.
 */
package com.lorvotor.fileprovider.core.drive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.api.services.drive.model.File;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.intent.ActivityLauncher;
import com.lorvotor.utils.ResourceStrings;

public final class ViewItemAction implements ItemActionFactory {

	private ActivityLauncher launcher;

	public ViewItemAction(ActivityLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public Runnable createAction(final File f, final Context context) throws FPGenericException {
		final String link = f.getAlternateLink();
		if (link == null) {
			throw new FPGenericException(ResourceStrings.getString2(R.string.fp_generic_error));
		}

		return new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(link));
				launcher.launch(context, intent);
			}
		};
	}
}
