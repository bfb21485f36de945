/*
 * Banner panel whose button action is a NintexLearnMore command, created by CommandRegistry on
 * every call to getButtonActionCommand.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.util.AttributeSet;

import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;

public final class NintexBannerView extends BannerPanelView {
	public NintexBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Command getButtonActionCommand() {
		return CommandRegistry.getInstance().create(CommandType.NintexLearnMore);
	}
}
