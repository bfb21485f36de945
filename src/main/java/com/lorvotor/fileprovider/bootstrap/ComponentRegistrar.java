/*
 * Wires one provider's components into the shared routers and the source list. It receives those
 * routers through its constructor and keeps them. install calls prepare on the supplied
 * ProviderComponents before reading any component from it. It then appends the provider's
 * SourceCatalog to the FilteredSourceList and registers the other nine components under the single
 * name returned by getName.
 */
package com.lorvotor.fileprovider.bootstrap;

import com.lorvotor.fileprovider.core.AuthRouter;
import com.lorvotor.fileprovider.core.CursorRouter;
import com.lorvotor.fileprovider.core.FileProviderRouter;
import com.lorvotor.fileprovider.core.FilteredSourceList;
import com.lorvotor.fileprovider.core.InitialViewRouter;
import com.lorvotor.fileprovider.core.ItemActionRouter;
import com.lorvotor.fileprovider.core.ProviderManagerImpl;
import com.lorvotor.fileprovider.sync.SourceUploadRouter;

/**
 * Registers the components of a provider with the shared routers.
 */
public final class ComponentRegistrar implements ComponentInstaller {
	/**
	 * Receives two of the provider's components for the same name: a launcher and a removal
	 * handler.
	 */
	private ProviderManagerImpl providerManager;
	private ItemActionRouter entryProvider;
	private CursorRouter qeueuProvider;
	private FileProviderRouter requestHandlerProvider;
	private FilteredSourceList registry;
	private SourceUploadRouter registry2;
	private AuthRouter InfoSwitchboard;
	private InitialViewRouter switchboard2;

	public ComponentRegistrar(
		FilteredSourceList registry,
		ProviderManagerImpl providerManager,
		ItemActionRouter entryProvider,
		CursorRouter qeueuProvider,
		FileProviderRouter requestHandlerProvider,
		SourceUploadRouter registry2,
		AuthRouter InfoSwitchboard,
		InitialViewRouter switchboard2
	) {
		this.registry = registry;
		this.providerManager = providerManager;
		this.entryProvider = entryProvider;
		this.qeueuProvider = qeueuProvider;
		this.requestHandlerProvider = requestHandlerProvider;
		this.registry2 = registry2;
		this.InfoSwitchboard = InfoSwitchboard;
		this.switchboard2 = switchboard2;
	}

	@Override
	public void install(ProviderComponents registrar) {
		// Runs before any getter, so every component is read only after the provider has prepared
		// it.
		registrar.prepare();
		// The catalog is the only component added without a name.
		registry.addEntry(registrar.getFileOperations());

		String name = registrar.getName();
		providerManager.registerLauncher(name, registrar.getRequestHandler());
		qeueuProvider.registerProvider(name, registrar.getAuthenticator());
		providerManager.registerHandler(name, registrar.getSourceRemover());
		entryProvider.registerHandler(name, registrar.getConverter());
		requestHandlerProvider.registerProvider(name, registrar.getDocumentTypes());
		registry2.register(name, registrar.getEntryFactory());
		InfoSwitchboard.registerAuthenticator(name, registrar.getFileListing());
		switchboard2.registerHandler(name, registrar.getPathResolver());
	}
}
