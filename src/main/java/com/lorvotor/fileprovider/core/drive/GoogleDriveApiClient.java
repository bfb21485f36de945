package com.lorvotor.fileprovider.core.drive;

import android.util.Log;

import com.google.api.a.a.a.b;
import com.google.api.a.a.a.c;
import com.google.api.a.a.a.d;
import com.google.api.a.a.a_2;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.f;
import com.google.api.client.http.h;
import com.google.api.client.http.m;
import com.google.api.client.http.r;
import com.google.api.client.http.x;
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
import com.lorvotor.fileprovider.core.storage.StreamWriter;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.ResourceStrings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a fresh Drive client for each call from the account's request initializer, so nothing per
 * account is cached here.
 */
public final class GoogleDriveApiClient implements DriveApi {
	private HttpRequestFactory transportFactory;
	private ErrorTranslator errorHandler;
	private StreamWriter fileStore;

	public GoogleDriveApiClient(HttpRequestFactory transportFactory, ErrorTranslator errorHandler, StreamWriter fileStore) {
		this.transportFactory = transportFactory;
		this.errorHandler = errorHandler;
		this.fileStore = fileStore;
	}

	@Override
	public com.google.api.a.a.a.a getAccountInfo(String sourceAccountName) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		a_2 driveClient = this.buildDriveClient(sourceAccountName);

		com.google.api.a.a.a.a about;
		try {
			// If the translator returns instead of throwing, this method returns null.
			about = driveClient.i().a().h();
		} catch (IOException e) {
			this.handleIoError(e, sourceAccountName);
			about = null;
		} catch (IllegalArgumentException e) {
			throw FPGenericException.fromThrowable(e);
		}

		return about;
	}

	@Override
	public List<b> listFiles(String sourceQuery, DriveSource source, CancelSignal s) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		a_2 driveClient = this.buildDriveClient(source.getAccountName());

		// All pages are held in memory. Cancellation is checked only between page requests, never
		// during one.
		List<b> result = new ArrayList();
		String nextPageToken = null;

		do {
			if (s != null && s.isCancelled()) {
				throw FPGenericException.cancelled();
			}

			c page = this.fetchPage(sourceQuery, driveClient, nextPageToken, source.getAccountName());
			result.addAll(page.a());
			nextPageToken = page.e();
		} while (nextPageToken != null);

		return result;
	}

	@Override
	public String downloadFile(b file, DriveSource source, CancelableProgress cancelledCallback) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		// A null e() is signalled as FPDownloadItemErrorException, which ItemOpenProvider treats
		// as its cue to fall back to an item action.
		if (file.e() == null) {
			throw new FPDownloadItemErrorException();
		} else {
			InputStream stream = null;

			a_2 driveClient = this.buildDriveClient(source.getAccountName());
			h request = new h(file.e());

			try {
				stream = driveClient.d().a(request).o().g();
			} catch (IOException e) {
				this.handleIoError(e, source.getAccountName());
			}

			String path;
			try {
				// Writes into a new cache temp file. The stream is closed in finally whether or
				// not the write succeeds.
				path = FileUtils.createCacheTempFile("download").getAbsolutePath();
				this.fileStore.write(stream, path, file.g(), cancelledCallback);
			} catch (DataManagerException e) {
				throw FPGenericException.fromThrowable(e);
			} finally {
				FileUtils.closeQuietly(stream);
			}

			return path;
		}
	}

	@Override
	public b getFile(String resourceId, DriveSource source) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException {
		try {
			return this.buildDriveClient(source.getAccountName()).j().a(resourceId).h();
		} catch (IOException e) {
			// A 404 becomes FPItemNotFoundException. The RuntimeException is reached only if the
			// translator returns without throwing.
			if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 404) {
				throw new FPItemNotFoundException(e);
			} else {
				this.handleIoError(e, source.getAccountName());
				throw new RuntimeException();
			}
		}
	}

	private c fetchPage(String query, a_2 driveClient, String nextPageToken, String sourceAccountName) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		c page;
		try {
			// nextPageToken is null for the first page.
			page = driveClient.j().a().a(query).b(nextPageToken).h();
		} catch (IOException e) {
			this.handleIoError(e, sourceAccountName);
			page = null;
		} catch (IllegalArgumentException e) {
			throw FPGenericException.fromThrowable(e);
		}

		return page;
	}

	private a_2 buildDriveClient(String accountName) {
		r initializer = this.transportFactory.createRequest(accountName);
		return (new a_2.b(com.google.api.client.a.a.a.a.a(), new com.google.api.client.b.a.a(), initializer)).i("SharePlus").a();
	}

	private void handleIoError(IOException e, String accountName) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		this.errorHandler.translate(e, accountName);
	}

	@Override
	public b updateFile(final DriveSource source, final b file, f content, final CancelableProgress cancelableProgress) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPItemUploadConflictException, FPPermissionsRequiredException {
		currentStream = null;
		// This is an array so the cancel callback can set it. The catch reads it to tell an
		// IOException caused by cancelling apart from any other failure.
		final boolean[] cancelled = new boolean[]{false};

		b resultFile = null;
		String fileId = file.h();

		try {
			currentStream = new FileInputStream(content.e());
			x mediaContent = new x(file.i(), new BufferedInputStream(currentStream));
			mediaContent.a(content.e().length());
			// Cancelling closes the input stream, so the upload fails with an IOException, which
			// is then reported as FPItemUploadCancelledException.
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

			a_2.c.d request = buildDriveClient(source.getAccountName()).j().a(fileId, file, mediaContent);

			m uploader = request.b();

			// On a 412, handleUploadError reports the same accessor, f(), read from the remote
			// copy.
			uploader.g(file.f());
			request.c(uploader);

			com.google.api.client.googleapis.a.b value = request.d();

			configureMediaUpload(value, content.a(), cancelableProgress);

			resultFile = request.h();
		} catch (IOException ex) {
			handleUploadError(source, cancelled[0], fileId, ex);
			resultFile = null;
		} finally {
			FileUtils.closeQuietly(currentStream);
		}

		return resultFile;
	}

	private void configureMediaUpload(com.google.api.client.googleapis.a.b value, final long contentLength, final CancelableProgress cancelableProgress) {
		// 524288 is 512 × 1024.
		value.a(524288);

		final ProgressListener listener = cancelableProgress.getProgress();

		// With no listener, no progress callback is attached.
		if (listener != null) {
			value.a(new com.google.api.client.googleapis.a.c() {
				@Override
				public void a(com.google.api.client.googleapis.a.b uploader) throws IOException {
					// Reports b() scaled by contentLength and truncated to long.
					listener.onProgress((long) (uploader.b() * contentLength), contentLength);
				}
			});
		}

		value.a(false);
	}

	/**
	 * 412 is tested before the cancel flag, so a conflict is reported even when the upload was
	 * also cancelled.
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
			b remoteFile;

			try {
				// Looked up only to report the remote version in the conflict. Lookup failures are
				// logged and rethrown unchanged.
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

			String conflictVersion = remoteFile.f();

			throw new FPItemUploadConflictException(conflictVersion);
		} else if (cancelled) {
			throw new FPItemUploadCancelledException();
		} else {
			GoogleDriveApiClient.this.handleIoError(ex, source.getAccountName());
		}
	}
	/**
	 * Shared by updateFile and uploadFile and read by their cancel callbacks.
	 */
	private FileInputStream currentStream;

	@Override
	public boolean fileExists(String name, String parentId, DriveSource source) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		List<b> existingObjects = this.findFilesByTitle(name, parentId, source);
		return existingObjects.size() > 0;
	}

	@Override
	public b uploadFile(String name, String parentId, DriveSource source, String path, boolean replaceExisting, CancelableProgress cancelableProgress) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPPermissionsRequiredException {
		b result;
		if (replaceExisting) {
			// findSingleFile throws on zero matches or on more than one, so a replace only touches
			// a uniquely titled file.
			b file = this.findSingleFile(name, parentId, source);
			java.io.File fileContent = new java.io.File(path);
			f mediaContent = new f(file.i(), fileContent);

			try {
				result = updateFile(source, file, mediaContent, cancelableProgress);
			} catch (FPItemUploadConflictException e) {
				throw FPGenericException.unexpected();
			}
		} else {
			final b metadata = new b();
			metadata.b(name);
			// A null or empty parentId leaves parents unset.
			if (parentId != null && parentId.length() > 0) {
				metadata.a(Collections.singletonList((new d()).a(parentId)));
			}

			java.io.File fileContent = new java.io.File(path);
			f mediaContent = new f(null, fileContent);
			currentStream = null;

			try {
				currentStream = new FileInputStream(mediaContent.e());
				final x mediaContentStream = new x(metadata.i(), new BufferedInputStream(currentStream));
				mediaContentStream.a(mediaContent.e().length());
				// Unlike updateFile, no cancel flag is kept, so a cancelled upload goes through
				// handleIoError.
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
				a_2.c.b request = this.buildDriveClient(source.getAccountName()).j().a(metadata, mediaContent);
				this.configureMediaUpload(request.d(), mediaContent.a(), cancelableProgress);
				result = request.h();
			} catch (IOException ex) {
				this.handleIoError(ex, source.getAccountName());
				// Reached only if handleIoError returns without throwing.
				throw new FPGenericException("dummy");
			} finally {
				try {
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

	private b findSingleFile(String name, String parentId, DriveSource source) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		List<b> existingObjects = this.findFilesByTitle(name, parentId, source);
		b file;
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

	private List<b> findFilesByTitle(String name, String parentId, DriveSource source) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		// "title contains" is a substring match, so results are narrowed below to exact
		// case-insensitive titles. For example, "a.txt" would also match "data.txt".
		String query = String.format("trashed = false AND '%s' IN parents AND title contains '%s'", parentId, name);

		List<b> existingObjects = this.listFiles(query, source, (CancelSignal) null);
		List<b> result = new ArrayList();
		for (b object : existingObjects) {
			if (object.l().equalsIgnoreCase(name)) {
				result.add(object);
			}
		}
		return result;
	}
}
