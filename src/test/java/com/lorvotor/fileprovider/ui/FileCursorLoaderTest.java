package com.lorvotor.fileprovider.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.core.CursorRouter;
import com.lorvotor.utils.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Browsing a folder (the job itself runs against Samba in SmbJobsTest): the navigator's loader
 * gives a provider's error in its result, also when no provider of the folder is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCursorLoaderTest {

	@Test
	public void returnsTheErrorOfAFolderWhoseProviderIsNotInstalled() {
		Context context = RuntimeEnvironment.getApplication();
		AppContextHolder.getInstance().initialize(context);

		CursorResult unknown = new FileCursorLoader(context, "Dropbox_/docs", new CursorRouter()).loadData();
		assertNull(unknown.getCursor());
		assertSame(FPProviderNotFoundException.class, unknown.getError().getClass());
	}
}
