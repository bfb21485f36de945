/*
 * Creates the upload task for one source key from the uploader, repository and progress factory it
 * is given.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.core.storage.ItemRepository;

public interface UploadTaskFactory {
	UploadTask createTask(
			String sourceKey,
			ItemUploader uploader,
			ItemRepository repository,
			ProgressFactory progressFactory);
}
