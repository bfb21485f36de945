/*
 * Implements DriveApi over the Google Drive client library. Each call builds a fresh Drive client
 * for the account and passes IOExceptions to ErrorTranslator, which turns them into provider
 * exceptions. Listing follows page tokens until none is left. Downloads copy the response into a
 * cache temp file through StreamTransfer. Uploads and replacements stream a local file in
 * resumable chunks, and a cancel closes the stream held in the currentStream field. Lookups by
 * name query a parent for the title, then keep only exact matches.
 */
package com.lorvotor.fileprovider.core.drive;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.lorvotor.commons.CancelCallback;
import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.commons.ProgressListener;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPDownloadItemErrorException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPReplacementException;
import com.lorvotor.fileprovider.core.transfer.StreamTransfer;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.ResourceStrings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleDriveApiClient implements DriveApi {
	/**
	 * Supplies the HttpRequestInitializer for each account's client.
	 */
	private HttpRequestFactory transportFactory;
	private ErrorTranslator errorHandler;
	/**
	 * Copies download streams into local files while reporting progress.
	 */
	private StreamTransfer fileStore;

	public GoogleDriveApiClient(HttpRequestFactory transportFactory, ErrorTranslator errorHandler, StreamTransfer fileStore) {
		this.transportFactory = transportFactory;
		this.errorHandler = errorHandler;
		this.fileStore = fileStore;
	}

	@Override
	public About getAccountInfo(String sourceAccountName) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		Drive driveClient = this.buildDriveClient(sourceAccountName);

		About about;
		try {
			about = driveClient.about().get().execute();
		} catch (IOException e) {
			// IO failures go to the translator; an IllegalArgumentException is wrapped as a
			// generic error.
			this.handleIoError(e, sourceAccountName);
			about = null;
		} catch (IllegalArgumentException e) {
			throw FPGenericException.fromThrowable(e);
		}

		return about;
	}

	@Override
	public List<File> listFiles(String sourceQuery, DriveSource source, CancelSignal s) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		Drive driveClient = this.buildDriveClient(source.getAccountName());

		List<File> result = new ArrayList();
		String nextPageToken = null;

		// The cancel signal is checked before each page request, not during one, so a cancel takes
		// effect at the next page boundary. A null signal means the listing cannot be cancelled.
		do {
			if (s != null && s.isCancelled()) {
				throw FPGenericException.cancelled();
			}

			FileList page = this.fetchPage(sourceQuery, driveClient, nextPageToken, source.getAccountName());
			// Items are appended in page order. A null next token ends the loop, so a result that
			// fits one page costs exactly one request.
			result.addAll(page.getItems());
			nextPageToken = page.getNextPageToken();
		} while (nextPageToken != null);

		return result;
	}

	@Override
	public String downloadFile(File file, DriveSource source, CancelableProgress cancelledCallback) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		// A null getDownloadUrl() is signalled as FPDownloadItemErrorException, which ItemOpenProvider treats
		// as its cue to fall back to an item action.
		if (file.getDownloadUrl() == null) {
			throw new FPDownloadItemErrorException();
		} else {
			// Stays null until the request succeeds; the finally block closes it either way.
			InputStream stream = null;

			Drive driveClient = this.buildDriveClient(source.getAccountName());
			GenericUrl request = new GenericUrl(file.getDownloadUrl());

			try {
				// The body is read through the Drive client's own request factory, so the same
				// initializer applies as for API calls.
				stream = driveClient.getRequestFactory().buildGetRequest(request).execute().getContent();
			} catch (IOException e) {
				this.handleIoError(e, source.getAccountName());
			}

			String path = null;
			boolean copied = false;
			try {
				// The temp file is created before copying. If writeToFile throws, copied stays
				// false and the finally block deletes the partial file.
				path = FileUtils.createCacheTempFile("download").getAbsolutePath();
				// The size Drive reports is handed to the copy together with the progress
				// callback.
				this.fileStore.writeToFile(stream, path, file.getFileSize(), cancelledCallback);
				copied = true;
			} catch (DataManagerException e) {
				throw FPGenericException.fromThrowable(e);
			} finally {
				FileUtils.closeQuietly(stream);
				if (!copied && path != null) {
					new java.io.File(path).delete();
				}
			}

			return path;
		}
	}

	@Override
	public File getFile(String resourceId, DriveSource source) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException {
		try {
			return this.buildDriveClient(source.getAccountName()).files().get(resourceId).execute();
		} catch (IOException e) {
			// Only a 404 becomes FPItemNotFoundException; every other failure goes through the
			// translator.
			if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 404) {
				throw new FPItemNotFoundException(e);
			} else {
				this.handleIoError(e, source.getAccountName());
				throw new RuntimeException();
			}
		}
	}

	private FileList fetchPage(String query, Drive driveClient, String nextPageToken, String sourceAccountName) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		FileList page;
		try {
			// On the first call nextPageToken is null, so the first page is requested.
			page = driveClient.files().list().setQ(query).setPageToken(nextPageToken).execute();
		} catch (IOException e) {
			this.handleIoError(e, sourceAccountName);
			page = null;
		} catch (IllegalArgumentException e) {
			throw FPGenericException.fromThrowable(e);
		}

		return page;
	}

	private Drive buildDriveClient(String accountName) {
		HttpRequestInitializer initializer = this.transportFactory.createRequest(accountName);
		// The "driveRootUrl" setting points the client at another Drive server; Google's by default.
		String rootUrl = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext()).getString("driveRootUrl", Drive.DEFAULT_ROOT_URL);
		// A new transport and client are built on every call, and the preference is read each
		// time, so a changed root URL applies to the next request.
		return (new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), initializer)).setRootUrl(rootUrl).setApplicationName("SharePlus").build();
	}

	private void handleIoError(IOException e, String accountName) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		this.errorHandler.translate(e, accountName);
	}

	@Override
	public File updateFile(final DriveSource source, final File file, FileContent content, final CancelableProgress cancelableProgress) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPItemUploadConflictException, FPPermissionsRequiredException {
		// currentStream is an instance field shared with uploadFile and read by the cancel
		// callback. It is reset here before the local file is opened.
		currentStream = null;
		// A one-element array lets the anonymous cancel callback set a flag that the catch block
		// reads, since captured locals must be final.
		final boolean[] cancelled = new boolean[]{false};

		File resultFile = null;
		// Kept so that on a conflict the same file can be fetched again.
		String fileId = file.getId();

		try {
			currentStream = new FileInputStream(content.getFile());
			// The mime type comes from the existing Drive metadata. The length is set from the
			// local file so the uploader knows the total size.
			InputStreamContent mediaContent = new InputStreamContent(file.getMimeType(), new BufferedInputStream(currentStream));
			mediaContent.setLength(content.getFile().length());
			// Cancelling closes the input stream during the upload, so the upload's next read
			// fails with an IOException. The flag then lets handleUploadError report a cancel
			// instead of a network error.
			cancelableProgress.getSignal().addCallback(new CancelCallback() {
				@Override
				public void onCancel() {
					try {
						cancelled[0] = true;
						currentStream.close();
					} catch (IOException e) {
						Log.e("GoogleDriveProvider", e.getLocalizedMessage(), e);
					}
				}
			});

			// update sends both the metadata and the new content for the same file id.
			Drive.Files.Update request = buildDriveClient(source.getAccountName()).files().update(fileId, file, mediaContent);

			// If-Match is a conditional header: Drive answers 412 instead of writing when the
			// stored etag no longer equals this one.
			HttpHeaders uploader = request.getRequestHeaders();

			// On a 412, handleUploadError reports the same accessor, getEtag(), read from the remote
			// copy.
			uploader.setIfMatch(file.getEtag());
			request.setRequestHeaders(uploader);

			MediaHttpUploader value = request.getMediaHttpUploader();

			// Progress is scaled by content.getLength(), while the stream length above is read
			// from the file itself.
			configureMediaUpload(value, content.getLength(), cancelableProgress);

			resultFile = request.execute();
		} catch (IOException ex) {
			// Every IOException, including one caused by a cancel, is classified here.
			handleUploadError(source, cancelled[0], fileId, ex);
			resultFile = null;
		} finally {
			FileUtils.closeQuietly(currentStream);
		}

		return resultFile;
	}

	private void configureMediaUpload(MediaHttpUploader value, final long contentLength, final CancelableProgress cancelableProgress) {
		// 524288 bytes is 512 KiB, a multiple of the 256 KiB unit MediaHttpUploader requires for
		// chunk sizes; a 2 MiB file goes up in four chunks.
		value.setChunkSize(524288);

		final ProgressListener listener = cancelableProgress.getProgress();

		// Without a progress listener, the upload runs without progress reports.
		if (listener != null) {
			value.setProgressListener(new MediaHttpUploaderProgressListener() {
				// For example, with a 1000-byte file, getProgress() of 0.5 gives onProgress(500,
				// 1000).
				@Override
				public void progressChanged(MediaHttpUploader uploader) throws IOException {
					// Reports getProgress() scaled by contentLength and truncated to long.
					listener.onProgress((long) (uploader.getProgress() * contentLength), contentLength);
				}
			});
		}

		// Turning off direct upload selects the resumable protocol, which is what makes the chunk
		// size and per-chunk progress apply.
		value.setDirectUploadEnabled(false);
	}

	/**
	 * Maps an upload failure to a provider exception in this order: conflict first, then user
	 * cancel, then the general translator. On a conflict the current remote metadata is fetched,
	 * so the exception carries the server's etag.
	 */
	private void handleUploadError(
			DriveSource source,
			boolean cancelled,
			String fileId,
			IOException ex) throws
			FPConnectivityException,
			FPGenericException,
			FPItemNotFoundException,
			FPItemUploadCancelledException,
			FPItemUploadConflictException,
			FPPermissionsRequiredException {

		// 412 Precondition Failed: the remote file no longer matches the sent version
		if (ex instanceof HttpResponseException && ((HttpResponseException) ex).getStatusCode() == 412) {
			File remoteFile;

			try {
				// Fetching the remote copy can fail in turn; each such failure is logged and
				// rethrown in place of the conflict.
				remoteFile = GoogleDriveApiClient.this.getFile(fileId, source);
			} catch (FPGenericException e) {
				Log.e("GoogleDriveProvider", e.getLocalizedMessage(), e);
				throw e;
			} catch (FPConnectivityException e) {
				Log.e("GoogleDriveProvider", e.getLocalizedMessage(), e);
				throw e;
			} catch (FPAuthenticationNeededException e) {
				Log.e("GoogleDriveProvider", e.getLocalizedMessage(), e);
				throw e;
			} catch (FPItemNotFoundException e) {
				Log.e("GoogleDriveProvider", e.getLocalizedMessage(), e);
				throw e;
			}

			String conflictVersion = remoteFile.getEtag();

			throw new FPItemUploadConflictException(conflictVersion);
		} else if (cancelled) {
			throw new FPItemUploadCancelledException();
		} else {
			GoogleDriveApiClient.this.handleIoError(ex, source.getAccountName());
		}
	}
	/**
	 * Holds the open local upload stream so that cancel callbacks can close it; updateFile and
	 * uploadFile each reset it before use.
	 */
	private FileInputStream currentStream;

	@Override
	public boolean fileExists(String name, String parentId, DriveSource source) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		// True when at least one non-trashed file in the parent has exactly this title, ignoring
		// case.
		List<File> existingObjects = this.findFilesByTitle(name, parentId, source);
		return existingObjects.size() > 0;
	}

	@Override
	public File uploadFile(String name, String parentId, DriveSource source, String path, boolean replaceExisting, CancelableProgress cancelableProgress) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPPermissionsRequiredException {
		File result;
		// Replacing looks up the single matching file and reuses its id, mime type and etag
		// through updateFile. A conflict there becomes an unexpected generic error, since this
		// method does not declare the conflict exception.
		if (replaceExisting) {
			File file = this.findSingleFile(name, parentId, source);
			java.io.File fileContent = new java.io.File(path);
			FileContent mediaContent = new FileContent(file.getMimeType(), fileContent);

			try {
				result = updateFile(source, file, mediaContent, cancelableProgress);
			} catch (FPItemUploadConflictException e) {
				throw FPGenericException.unexpected();
			}
		} else {
			// A new file carries only a title and, when given, one parent reference.
			final File metadata = new File();
			metadata.setTitle(name);
			if (parentId != null && parentId.length() > 0) {
				metadata.setParents(Collections.singletonList((new ParentReference()).setId(parentId)));
			}

			java.io.File fileContent = new java.io.File(path);
			// No mime type is set here or on the metadata, so the stream content below also has a
			// null type.
			FileContent mediaContent = new FileContent(null, fileContent);
			currentStream = null;

			try {
				currentStream = new FileInputStream(mediaContent.getFile());
				final InputStreamContent mediaContentStream = new InputStreamContent(metadata.getMimeType(), new BufferedInputStream(currentStream));
				mediaContentStream.setLength(mediaContent.getFile().length());
				// Unlike updateFile, this callback sets no flag, so a cancel reaches the
				// translator as an IOException rather than as FPItemUploadCancelledException.
				cancelableProgress.getSignal().addCallback(new CancelCallback() {
					@Override
					public void onCancel() {
						try {
							currentStream.close();
						} catch (IOException e) {
							Log.e("GoogleDriveProvider", e.getLocalizedMessage(), e);
						}
					}
				});
				Drive.Files.Insert request = this.buildDriveClient(source.getAccountName()).files().insert(metadata, mediaContentStream);
				this.configureMediaUpload(request.getMediaHttpUploader(), mediaContent.getLength(), cancelableProgress);
				result = request.execute();
			} catch (IOException ex) {
				this.handleIoError(ex, source.getAccountName());
				throw new FPGenericException("dummy");
			} finally {
				try {
					// The stream is still null when opening the file failed.
					if (currentStream != null) {
						currentStream.close();
					}
				} catch (IOException e) {
					this.handleIoError(e, source.getAccountName());
				}

			}
		}

		return result;
	}

	private File findSingleFile(String name, String parentId, DriveSource source) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		List<File> existingObjects = this.findFilesByTitle(name, parentId, source);
		File file;
		// No match is an error. More than one match raises FPReplacementException with a localized
		// message, because the file to overwrite would be ambiguous.
		if (existingObjects.size() < 1) {
			Log.e("GoogleDriveProvider", "Google Drive file " + name + " doesn't exist", (Throwable) null);
			throw FPGenericException.fromThrowable(
					null
			);
		} else {
			if (existingObjects.size() > 1) {
				throw new FPReplacementException(ResourceStrings.getString2(R.string.fp_google_drive_multiple_files));
			}

			file = existingObjects.get(0);
		}

		return file;
	}

	private List<File> findFilesByTitle(String name, String parentId, DriveSource source) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		// "title contains" is a substring match, so results are narrowed below to exact
		// case-insensitive titles. For example, "a.txt" would also match "data.txt".
		// Quotes and backslashes in the name are escaped, as the query language asks.
		// A null or empty parentId means the root folder, where uploadFile places such files.
		String parent = (parentId == null || parentId.length() == 0) ? "root" : parentId;
		// For example, name it's.txt in folder abc makes the query end with 'abc' IN parents AND
		// title contains 'it\'s.txt'.
		String query = String.format("trashed = false AND '%s' IN parents AND title contains '%s'", parent, name.replace("\\", "\\\\").replace("'", "\\'"));

		// No cancel signal is passed, so these lookups always run to the last page.
		List<File> existingObjects = this.listFiles(query, source, (CancelSignal) null);
		List<File> result = new ArrayList();
		for (File object : existingObjects) {
			if (object.getTitle().equalsIgnoreCase(name)) {
				result.add(object);
			}
		}
		return result;
	}
}
