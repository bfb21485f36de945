package com.lorvotor.shareplus.ui.model;

import android.text.TextUtils;

import com.lorvotor.utils.FileUtils;

/**
 * A file picked for upload: the path of its local copy and the name it is uploaded under.
 */
public final class FileModel {
	private final String path;
	private final String name;

	public FileModel(String path, String name) {
		this.path = path;
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	/**
	 * A model is usable only when its local copy exists and it has a name to upload under.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(path) && FileUtils.fileExists(path);
	}
}
