package com.lorvotor.fileprovider.core.dropbox;

import com.lorvotor.fileprovider.core.dropbox.ui.auth.PresenterProvider;

/**
 * Provides a GLOBAL service registry for Dropbox-specific FileProvider services.
 * <p/>
 * Components such as the {@link DropboxSourceStore} are registered in this class to make them globally available.
 */
public final class DropboxRegistry
{
	/**
	 * Created when the class loads. Every field stays null until its setter runs, so getters
	 * return null before registration.
	 */
	private static DropboxRegistry INSTANCE = new DropboxRegistry();
	
	private DropboxSourceStore sourceStore;
	private DropboxSessionApi sourceManager;
	
	private PresenterProvider dropboxUi;
	
	public static DropboxRegistry getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Private, so getInstance returns the only instance.
	 */
	private DropboxRegistry()
	{
	}
	
	public DropboxSourceStore getSourceStore()
	{
		return sourceStore;
	}

	public void setSourceStore(final DropboxSourceStore sourceStore)
	{
		this.sourceStore = sourceStore;
	}

	public DropboxSessionApi getSourceManager()
	{
		return sourceManager;
	}

	public void setSourceManager(final DropboxSessionApi sourceManager)
	{
		this.sourceManager = sourceManager;
	}

	public PresenterProvider getDropboxUi()
	{
		return dropboxUi;
	}

	public void setDropboxUi(final PresenterProvider dropboxUi)
	{
		this.dropboxUi = dropboxUi;
	}
}
