package com.lorvotor.fileprovider.core.dropbox;

import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.shareplus.R;

/**
 * Represents Dropbox as a source type.
 */
public final class DropboxSourceType
{
	/**
	 * The dropbox source type itself.
	 */
	public static final SourceInfo DROPBOX = new SourceInfo("Dropbox", R.string.fp_dropbox, R.drawable.fp_dropbox);
}
