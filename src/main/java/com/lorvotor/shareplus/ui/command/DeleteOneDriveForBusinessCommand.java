/*
 * Removes one account entry from the app's account manager, chosen by the numeric suffix of the
 * path set through setPath.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.utils.SpIdentifiers;

public final class DeleteOneDriveForBusinessCommand extends BaseCommand {

	private String path;

	@Override
	public String getTitle(Resources res) {
		return res.getString(R.string.onedrive_for_business);
	}

	@Override
	public CommandType getType() {
		return CommandType.DeleteOneDriveForBusiness;
	}

	@Override
	public void execute2(CommandContext ctx) {
        // setPath must have been called first, because the index passed to removeItemAt comes from
        // that path.
        AppServices.getInstance().getAccountManager().removeItemAt(
                SpIdentifiers.getNumericSuffix(path));
	}

	public void setPath(String path) {
		this.path = path;
	}

}
