/*
 * Serves local files to a content provider, covering single-row metadata cursors, MIME types and
 * file descriptors. A read request opens the local copy directly. A write request returns the
 * write end of a reliable pipe. SaveBackThread drains the read end on its own thread into a
 * temporary file, then hands that file and the content URI to the sync service and deletes it.
 * parseMode turns provider mode strings into ParcelFileDescriptor flags for openFile.
 */
package com.lorvotor.shareplus.provider;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public final class DocumentFiles {
	private static class SaveBackThread extends Thread {
		@TargetApi(Build.VERSION_CODES.KITKAT)
		public static void startSaveBack(final ParcelFileDescriptor parcel, final Uri contentUri) {
			// The anonymous Thread does the work; SaveBackThread itself is never instantiated, and
			// startSaveBack returns at once after start.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(parcel);
					File temp = null;
					try {
						// Reads the stream to its end, which happens only once the caller closes
						// its write end of the pipe.
						temp = FileUtils.saveToPendingUpdate(input);
						// With a reliable pipe, this throws IOException if the writer closed with
						// an error, so a failed or aborted write never reaches the sync service.
						parcel.checkError();
						ServiceLocator.getSyncService().downloadToFile(contentUri, temp);

						String filename = UriUtils.getLastPathSegment(contentUri.toString());
						// Reports the lower-cased extension of the last URI segment, for example
						// "notes.DOCX" gives "docx".
						SharePlusApplication.getUtilsManager().sendEvent("Document Type", "Save Back", PathUtils.toLowerCase(PathUtils.getFileExtension(filename)));
					}
					catch (IOException e) {
						Log.e(LOG_TAG, "Buffer closed with error by third app", e);
					}
					catch (DataManagerException e) {
						Log.e(LOG_TAG, "Error while adding pending update", e);
					}
					finally {
						FileUtils.closeQuietly(input);
						// The temporary file is deleted whether the sync call succeeded or threw,
						// so it exists only for this thread's run.
						FileUtils.deleteIfExists(temp);
					}
				}
			}).start();
		}
	}

	private static final String LOG_TAG = "SPContentProvider";

	/**
	 * Always returns exactly one row; selection, selectionArgs and sortOrder are ignored.
	 */
	public static Cursor queryFileCursor(File sourceFile, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (projection == null) {
			projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "title", Document.COLUMN_FLAGS, Document.COLUMN_MIME_TYPE};
		}

		final MatrixCursor cursor = new MatrixCursor(projection, 1);
		Object[] values = new Object[projection.length];
		final int sdkVersion = Build.VERSION.SDK_INT;
		int index = 0;
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col) || "title".equals(col)) {
				values[index] = sourceFile.getName();
			}
			else if (OpenableColumns.SIZE.equals(col)) {
				values[index] = sourceFile.length();
			}
			else if (col.equals(Document.COLUMN_FLAGS) && sdkVersion >= Build.VERSION_CODES.KITKAT) {
				// Below KitKat the flags column is left null, since the constant does not exist
				// there.
				values[index] = Document.FLAG_SUPPORTS_WRITE;
			}
			else if (col.equals(Document.COLUMN_MIME_TYPE)) {
				String filePath = sourceFile.getAbsolutePath();
				values[index] = getMimeType(filePath);
			}
			// unknown columns stay null
			index++;
		}

		cursor.addRow(values);
		return cursor;
	}

	/**
	 * Returns null when no extension is found; otherwise falls back to "application/" plus the
	 * extension, for example "data.abc" gives "application/abc" when MimeTypeMap knows no "abc".
	 */
	public static String getMimeType(String pathName) {
		String ext = PathUtils.getFileExtension(pathName);
		if (ext == null) {
			return null;
		}

		// MimeTypeMap keys are lower case, so "REPORT.PDF" must become "pdf" to match.
		ext = ext.toLowerCase(Locale.ROOT);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mimeType == null) {
			mimeType = "application/" + ext;
		}
		return mimeType;
	}

	private static ParcelFileDescriptor openFile(File sourceFile, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(sourceFile, parseMode(mode));
	}

	/**
	 * Follows the provider mode strings; both "w" and "wt" truncate, and any unlisted string such
	 * as "x" throws IllegalArgumentException.
	 */
	private static int parseMode(String modeString) {
		int modeBits;
		if ("r".equals(modeString)) {
			modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
		}
		else if ("w".equals(modeString) || "wt".equals(modeString)) {
			modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY
					| ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE;
		}
		else if ("wa".equals(modeString)) {
			modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY
					| ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_APPEND;
		}
		else if ("rw".equals(modeString)) {
			modeBits = ParcelFileDescriptor.MODE_READ_WRITE
					| ParcelFileDescriptor.MODE_CREATE;
		}
		else if ("rwt".equals(modeString)) {
			modeBits = ParcelFileDescriptor.MODE_READ_WRITE
					| ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE;
		}
		else {
			throw new IllegalArgumentException("Bad mode '" + modeString + "'");
		}
		return modeBits;
	}

	/**
	 * tempFile must be non-null even for "w", where it is not used; any mode other than "r" or "w"
	 * throws UnsupportedOperationException.
	 */
	public static ParcelFileDescriptor openDescriptor(String tempFile, Uri contentUri, String mode) throws FileNotFoundException {
		if (tempFile == null) {
			throw new FileNotFoundException();
		}

		ParcelFileDescriptor parcel =  null;
		if( mode.equals( "r" ) ) {
			parcel = openFile(new File(tempFile), mode);
		}
		else if (mode.equals("w")) {
			parcel = openPipe(contentUri);
		}
		else {
			throw new UnsupportedOperationException();
		}
		return parcel;
	}

	public static ParcelFileDescriptor openLocalFile(String tempFile) throws FileNotFoundException{
		if (tempFile == null) {
			throw new FileNotFoundException();
		}

		return openFile(new File(tempFile), "r");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static ParcelFileDescriptor openPipe(final Uri contentUri) throws FileNotFoundException {
		ParcelFileDescriptor[] pipe;
		try {
			// A reliable pipe lets the reading side see whether the writer closed with an error,
			// which the save-back thread checks before saving.
			pipe = ParcelFileDescriptor.createReliablePipe();
		}
		catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}

		// the caller writes into the pipe, the save-back thread reads from it
		ParcelFileDescriptor readParcel = pipe[0];
		ParcelFileDescriptor writeParcel = pipe[1];
		SaveBackThread.startSaveBack(readParcel, contentUri);
		// Only the write end goes to the caller; the read end now belongs to the save-back thread,
		// which closes it through the AutoCloseInputStream.
		return writeParcel;
	}
}
