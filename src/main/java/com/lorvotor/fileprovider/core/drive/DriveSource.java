/*
 * Describes one connected Google Drive account as a browsable source. It keeps the account name
 * used for API calls and the user name shown in its localized title. The root id is derived from
 * the key through DriveIds.buildRootId.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public final class DriveSource extends SourceInfo2 {
	private String accountName;
	private String userName;

	public DriveSource(String key, SourceInfo storageInfo, String accountName, String userName) {
		super(key, ResourceStrings.getString2(R.string.fp_google_drive_source_title, new Object[]{userName}), storageInfo, DriveIds.buildRootId(key));
		this.accountName = accountName;
		this.userName = userName;
	}

	public String getAccountName() {
		return this.accountName;
	}

	public String getUserName() {
		return this.userName;
	}
}
