package com.lorvotor.fileprovider.bootstrap;

import com.lorvotor.fileprovider.api.Provider;
import com.lorvotor.fileprovider.callbacks.AuthenticationHandler;
import com.lorvotor.fileprovider.callbacks.CursorQuery;
import com.lorvotor.fileprovider.callbacks.InitialViewAuthHandler;
import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.callbacks.SourceCatalog;
import com.lorvotor.fileprovider.callbacks.StringResultCallback;
import com.lorvotor.fileprovider.core.ActivityAuthHook;
import com.lorvotor.fileprovider.core.resolver.ItemResolver;

/**
 * Components that a provider supplies for registration.
 */
public interface ProviderComponents {

	/**
	 * ComponentRegistrar calls this before any getter.
	 */
	void prepare(); // Called before the components are read

	/**
	 * Used as the key for all eight registrations, so it must be stable and unique among
	 * providers.
	 */
	String getName(); // Provider name

	SourceCatalog getFileOperations(); // Added to the source list.
	CursorQuery getAuthenticator(); // Registered with the cursor router.
	ItemResolver getConverter(); // Registered with the item action router.
	ItemUploader getEntryFactory(); // Registered with the upload router.

	Provider getDocumentTypes(); // Registered with the file provider router.
	AuthenticationHandler getFileListing(); // Registered with the authentication router.
	InitialViewAuthHandler getPathResolver(); // Registered with the initial view router.
	StringResultCallback getSourceRemover(); // Handler registered with the provider manager.

	ActivityAuthHook getRequestHandler(); // Launcher registered with the provider manager.
}
