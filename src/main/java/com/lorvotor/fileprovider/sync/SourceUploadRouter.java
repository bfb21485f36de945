/*
 * Sends each upload to the uploader registered for the provider id derived from the source key. It
 * is itself an uploader, so it can be used wherever a single uploader is expected. A provider with
 * nothing registered throws FPProviderNotFoundException before any transfer starts.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.core.ProviderRegistry;
import com.lorvotor.fileprovider.core.MapProviderRegistry;

import java.io.File;

public class SourceUploadRouter implements ItemUploader {

	private ProviderRegistry<ItemUploader> providers = new MapProviderRegistry<ItemUploader>();

	/**
	 * Registering under the same id a second time replaces the earlier uploader.
	 */
	public final void register(String id, ItemUploader handler) {
		providers.register(id, handler);
	}

	@Override
	public final String uploadFile(String sourceKey, File file, String title,
			CancelableProgress cancelSignal) throws FPAccessDeniedException, FPAuthenticationNeededException,
			FPConnectivityException, FPGenericException, FPItemNotFoundException,
			FPItemUploadCancelledException, FPItemUploadConflictException, FPProviderNotFoundException,
			FPSourceNotFoundException {

		// The arguments pass through unchanged, and the chosen uploader's result and exceptions
		// reach the caller as they are.
		return providers.getProviderForSource(sourceKey).uploadFile(sourceKey, file, title, cancelSignal);
	}
}
