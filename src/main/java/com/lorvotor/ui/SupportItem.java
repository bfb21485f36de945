/*
 * Action labelled with the get-support string; clicking it passes the captured exception to the
 * error handler fetched from CoreRegistry at click time.
 */
package com.lorvotor.ui;

import android.view.View;

import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.shareplus.R;

public class SupportItem extends ActionItem {
	public SupportItem(final Exception exception) {
		super(R.string.get_support, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoreRegistry.getInstance().getErrorHandler().onError(exception);
			}
		});
	}
}
