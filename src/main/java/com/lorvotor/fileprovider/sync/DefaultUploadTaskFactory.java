/*
 * Builds a new FileUploadTask for each source key and passes the uploader, repository and progress
 * factory through unchanged, so each task holds its own state.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.core.storage.ItemRepository;

public final class DefaultUploadTaskFactory implements UploadTaskFactory {
	@Override
	public UploadTask createTask(
			String sourceKey,
			ItemUploader uploader,
			ItemRepository repository,
			ProgressFactory progressFactory) {
		
		return new FileUploadTask(sourceKey, uploader, repository, progressFactory);
	}
}
