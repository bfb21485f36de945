package com.lorvotor.fileprovider.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderContract;
import com.lorvotor.fileprovider.callbacks.CursorQuery;
import com.lorvotor.fileprovider.core.CursorRouter;
import com.lorvotor.utils.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Browsing a folder: the navigator's loader queries the CursorRouter that ProviderBootstrap
 * registers as FileProviderRegistry's query.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCursorLoaderTest {

	private Context context;
	private CursorRouter router;

	@Before
	public void wire() {
		context = RuntimeEnvironment.getApplication();
		AppContextHolder.getInstance().initialize(context);
		router = new CursorRouter();
		// A provider's folder listing, kept minimal: one file, or the sign-in it asks for.
		router.registerProvider("Smb", new CursorQuery() {
			@Override
			public Cursor query(String folderId, CancelSignal cancelSignal) throws FPAuthenticationNeededException {
				if (folderId.endsWith("locked")) {
					throw new FPAuthenticationNeededException("Sign in to nas", null);
				}
				MatrixCursor cursor = new MatrixCursor(FileProviderContract.ItemColumns.getColumns());
				cursor.addRow(new Object[] {folderId + "/a.docx", "a.docx", "application/msword", 0, 0L, 10L, null});
				return cursor;
			}
		});
	}

	@Test
	public void listsTheFolderAndReloadsWhenItChanges() {
		FileCursorLoader loader = new FileCursorLoader(context, "Smb_//nas/docs", router);
		CursorResult result = loader.loadData();

		assertNull(result.getError());
		Cursor cursor = result.getCursor();
		assertTrue(cursor.moveToFirst());
		assertEquals("Smb_//nas/docs/a.docx", cursor.getString(cursor.getColumnIndex("itemId")));
		assertEquals(0L, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

		// An upload into the folder notifies its item uri, which marks the listing for reload.
		assertFalse(loader.takeContentChanged());
		context.getContentResolver().notifyChange(FileProviderContract.ItemColumns.buildItemUri("Smb_//nas/docs"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loader.takeContentChanged());
	}

	@Test
	public void returnsProviderErrorsInTheResult() {
		FPAuthenticationNeededException authNeeded =
				(FPAuthenticationNeededException) new FileCursorLoader(context, "Smb_//nas/locked", router).loadData().getError();
		assertEquals("Sign in to nas", authNeeded.getMessage());

		CursorResult unknown = new FileCursorLoader(context, "Dropbox_/docs", router).loadData();
		assertNull(unknown.getCursor());
		assertSame(FPProviderNotFoundException.class, unknown.getError().getClass());
	}
}
