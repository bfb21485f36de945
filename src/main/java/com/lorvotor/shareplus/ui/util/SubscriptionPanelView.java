/*
 * Subscription banner whose description is filled from a format string and a server-count
 * attribute, and whose button runs the Subscribe command.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;

public final class SubscriptionPanelView extends BannerPanelView {
	public SubscriptionPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SubscriptionPanelView, 0, 0);
		// The count defaults to 10. The format takes one integer, for example "Up to %d servers"
		// becomes "Up to 10 servers".
		int servers = attributes.getInt(0, 10);
		String format = context.getString(R.string.subscription_panel_message);

		String description = String.format(format, servers);
		// descriptionView is inherited from BannerPanelView and must already be set by its
		// constructor before this line runs.
		descriptionView.setText(description);

		attributes.recycle();
	}

	@Override
	protected Command getButtonActionCommand() {
		// A new command is created on each call.
		return CommandRegistry.getInstance().create(CommandType.Subscribe);
	}
}
