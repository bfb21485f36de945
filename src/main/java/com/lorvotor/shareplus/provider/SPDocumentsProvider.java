/*
 * Exposes a browsable hierarchy to the Storage Access Framework: one root, then sites, then webs
 * and lists, then folders and items. Document ids carry a type prefix plus keys, so any id can be
 * parsed back into service lookups. Child queries answer at once from what the sync service
 * already has. A background refresh is then queued through TaskQueue and reports through the
 * DocumentRequestLoader notifier, which is keyed by the children URI set on the cursor. Opening a
 * document resolves the item and uses its local copy or downloads it, then delegates to
 * DocumentFiles.
 */
package com.lorvotor.shareplus.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;

import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.FileProperties;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteContents;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.provider.Projections.StatusCursor;
import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.utils.ResourceStrings;

import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class SPDocumentsProvider extends DocumentsProvider {
	/**
	 * Id formats are "site_<int>", "web_<url>", "list_<name>", "folder_<list>_<itemId>" and
	 * "item_<list>_<itemId>", plus the fixed root id.
	 */
	private static final class DocumentIds {
		private static final String ROOT_ID = "ROOT";
		private static final String FOLDER_PREFIX = "folder_";
		private static final String ITEM_PREFIX = "item_";
		private static final String LIST_PREFIX = "list_";
		private static final String SITE_PREFIX = "site_";
		private static final String WEB_PREFIX = "web_";

		public static String folderDocumentId(FileProperties folder) {
			return FOLDER_PREFIX + folder.getListName() + '_' + folder.getItemId();
		}

		public static boolean isFolderId(String documentId) {
			return hasPrefix(FOLDER_PREFIX, documentId);
		}

		public static boolean isItemId(String documentId) {
			return hasPrefix(ITEM_PREFIX, documentId);
		}

		/**
		 * Strips the type prefix and then everything up to the first underscore, for example
		 * "folder_Docs_7" becomes "Docs_7" and then "7".
		 */
		public static String getItemKey(String documentId) {
			String itemKey = stripPrefix(isFolderId(documentId) ? FOLDER_PREFIX : ITEM_PREFIX, documentId);
			return itemKey.substring(itemKey.indexOf("_") + "_".length());
		}

		public static boolean isSiteId(String documentId) {
			return hasPrefix(SITE_PREFIX, documentId);
		}

		public static boolean isWebId(String documentId) {
			return hasPrefix(WEB_PREFIX, documentId);
		}

		public static boolean isListId(String documentId) {
			return hasPrefix(LIST_PREFIX, documentId);
		}

		public static String webDocumentId(SiteLibrary library) {
			return WEB_PREFIX + library.getUrl();
		}

		public static String listDocumentId(SpList list) {
			return LIST_PREFIX + list.getName();
		}

		public static String itemDocumentId(final FileProperties item) {
			return ITEM_PREFIX + item.getListName() + '_' + item.getItemId();
		}

		public static String siteDocumentId(final SiteSettings site) {
			return SITE_PREFIX + site.getId();
		}

		public static String getRootId() {
			return ROOT_ID;
		}

		/**
		 * A list id yields its list name, and a folder or item id yields the text before the first
		 * underscore, for example "item_Docs_42" gives "Docs". Any other id takes the item branch.
		 */
		public static String getParentKey(String documentId) {
			if (DocumentIds.isListId(documentId)) {
				return stripPrefix(LIST_PREFIX, documentId);
			}
			else if (isFolderId(documentId)) {
				String trimmed = stripPrefix(FOLDER_PREFIX, documentId);
				return trimmed.substring(0, trimmed.indexOf("_"));
			}
			else {
				String trimmed = stripPrefix(ITEM_PREFIX, documentId);
				return trimmed.substring(0, trimmed.indexOf("_"));
			}
		}

		private static boolean hasPrefix(String prefix, String str) {
			return str.startsWith(prefix);
		}

		private static String stripPrefix(String prefix, String str) {
			return str.substring(prefix.length());
		}

		public static int parseSiteId(String documentId) {
			// Throws NumberFormatException when the part after "site_" is not an integer.
			return Integer.parseInt(stripPrefix(SITE_PREFIX, documentId));
		}

		public static String extractWebKey(String documentId) {
			return stripPrefix(WEB_PREFIX, documentId);
		}
	}

	/**
	 * RowBuilder.add by name skips columns missing from the projection, so each add method can
	 * fill every column it knows about.
	 */
	private static final class DocumentCursor extends MatrixCursor {
		public DocumentCursor(String[] columnNames) {
			super(columnNames);
		}

		public void addSite(final SiteSettings site) {
			RowBuilder row = newRow();
			row.add(Document.COLUMN_DISPLAY_NAME, site.getTitle());
			row.add(Document.COLUMN_DOCUMENT_ID, DocumentIds.siteDocumentId(site));
			row.add(Document.COLUMN_FLAGS, 0);
			row.add(Document.COLUMN_ICON, R.drawable.ic_site_view);
			row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
		}

		public void addSiteContents(final Context context, final SiteContents contents) {
			// Webs are added before lists, so they come first in the listing.
			for (SiteLibrary library : contents.getViews()) {
				addWeb(library);
			}
			// only lists flagged by the service are shown
			for (SpList list : contents.getFolders()) {
				if (!list.isHidden()) {
					addList(context, list);
				}
			}
		}

		public void addWeb(final SiteLibrary library) {
			RowBuilder row = newRow();
			row.add(Document.COLUMN_DISPLAY_NAME, library.getLabel2());
			row.add(Document.COLUMN_DOCUMENT_ID, DocumentIds.webDocumentId(library));
			row.add(Document.COLUMN_FLAGS, 0);
			row.add(Document.COLUMN_ICON, R.drawable.ic_site_view);
			row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
			row.add(Root.COLUMN_SUMMARY, library.getValue());
		}

		public void addList(final Context context, final SpList list) {
			RowBuilder row = newRow();
			row.add(Document.COLUMN_DISPLAY_NAME, list.getLabel2());
			row.add(Document.COLUMN_DOCUMENT_ID, DocumentIds.listDocumentId(list));
			row.add(Document.COLUMN_ICON, IconResolver.getIconForLibrary(context, list));
			row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
			row.add(Root.COLUMN_SUMMARY, list.getValue());
		}

		public void addItem(final Context context, final FileProperties item) {
			RowBuilder row = newRow();
			boolean isFolder = item.isFolder();
			row.add(Document.COLUMN_DOCUMENT_ID, isFolder ? DocumentIds.folderDocumentId(item) : DocumentIds.itemDocumentId(item));
			String mimeType = Document.MIME_TYPE_DIR;
			if (!isFolder) {
				mimeType = DocumentFiles.getMimeType(item.getFileName());
				if (mimeType == null) {
					mimeType = "*/*";
				}
			}
			row.add(Document.COLUMN_MIME_TYPE, mimeType);
			row.add(Document.COLUMN_DISPLAY_NAME, item.isDocument() ? item.getFileName() : item.getTitle());
			row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE);
			row.add(Document.COLUMN_ICON, IconResolver.getIconForSite(context, item));
			row.add(Document.COLUMN_LAST_MODIFIED, item.getModified().getTime());
			row.add(Document.COLUMN_SUMMARY, item.getContentType());
		}
	}

	/**
	 * Tracks in-flight loads with their SyncMode so that a newer load can cancel an older one. At
	 * most two tasks run at once on the fixed pool.
	 */
	private static final class TaskQueue {
		private static final class QueueEntry {
			/**
			 * Identifies the entry for removal, since tasks may finish out of order.
			 */
			private long sequence;
			private SyncMode progress;

			public QueueEntry(long sequence, SyncMode progress) {
				this.sequence = sequence;
				this.progress = progress;
			}
		}

		private static final int MAX_ENTRY_COUNT = 2;
		private ArrayList<QueueEntry> entries = new ArrayList<TaskQueue.QueueEntry>();
		private long nextSequence = 0L;
		private ExecutorService executor = Executors.newFixedThreadPool(MAX_ENTRY_COUNT);

		public TaskQueue() {
		}

		public void enqueue(final Runnable task, SyncMode progress) {
			submit(task, progress);
		}

		/**
		 * Worked case: with [A, B] listed, submitting C cancels index 0, which is A, giving [A, B,
		 * C]; submitting D while all three remain cancels index 1, which is B.
		 */
		private synchronized void submit(final Runnable task, SyncMode progress) {
			// when the queue is full, the oldest load gets cancelled
			if (entries.size() >= MAX_ENTRY_COUNT) {
				// Cancelling only signals the SyncMode; the entry stays listed until its task
				// ends. Entries are appended in order and those before this index were cancelled
				// by earlier submits, so this is the oldest load not yet cancelled.
				QueueEntry previous = entries.get(entries.size() - MAX_ENTRY_COUNT);
				previous.progress.cancel();
			}

			final QueueEntry entry = new QueueEntry(nextSequence++, progress);
			entries.add(entry);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						task.run();
					}
					finally {
						removeEntry(entry.sequence);
					}
				}
			});
		}

		/**
		 * Shares the TaskQueue lock with submit; an unknown sequence leaves the list unchanged.
		 */
		private synchronized void removeEntry(long sequence) {
			QueueEntry entry = null;
			for (QueueEntry candidate : entries) {
				if (candidate.sequence == sequence) {
					entry = candidate;
					break;
				}
			}
			entries.remove(entry);
		}
	}

	private static final String LOG_TAG = "SPDocumentsProvider";

	/**
	 * One queue per provider instance, shared by all refreshChildren calls.
	 */
	private TaskQueue taskQueue = new TaskQueue();
	private String authority;
	private DocumentRequestLoader notifier;

	@Override
	public boolean onCreate() {
		SharePlusApplication.initialize(getContext());
		notifier = new DocumentRequestLoader(getContext());
		return true;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// super.attachInfo runs onCreate, so authority is still null during onCreate and is set
		// only afterwards. Children URIs built here must use it to match what clients observe.
		authority = info.authority;
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		MatrixCursor cursor = new MatrixCursor(Projections.rootProjection(projection));
		// The root row is added only when isNotEnterprise() is false; otherwise the cursor has no
		// rows and no root is offered.
		if (!LicenseChecker.getInstance().isNotEnterprise()){
			MatrixCursor.RowBuilder row = cursor.newRow();
			row.add(Root.COLUMN_ROOT_ID, DocumentIds.getRootId());
			row.add(Root.COLUMN_FLAGS, 0);
			row.add(Root.COLUMN_DOCUMENT_ID, DocumentIds.getRootId());
			row.add(Root.COLUMN_TITLE, getAppTitle());
			row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		SharePointItem resource = resolveItem(documentId);
		Uri contentUri;
		try {
			contentUri = SPContentProvider.getContentUri(resource);
		}
		catch (URISyntaxException e) {
			Log.e(LOG_TAG, "building content uri", e);
			throw new FileNotFoundException();
		}

		// use a local copy if there is one, otherwise download the item
		String tempFile = ServiceLocator.getSyncService().getLocalPath(contentUri);
		if (tempFile == null) {
			try {
				tempFile = ServiceLocator.getSyncService().getItemFile(resource, new SyncMode());
			}
			catch (DataManagerException e) {
				Log.e(LOG_TAG, "downloading item", e);
				throw new FileNotFoundException(e.getLocalizedMessage());
			}
		}
		return DocumentFiles.openDescriptor(tempFile, contentUri, mode);
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		Cursor result;
		// Dispatches on the id prefix; each lookup that returns null becomes
		// FileNotFoundException, and so does an id with an unknown prefix.
		if (DocumentIds.getRootId().equals(documentId)) {
			MatrixCursor cursor = new MatrixCursor(Projections.documentProjection(projection));
			MatrixCursor.RowBuilder row = cursor.newRow();
			row.add(Document.COLUMN_DISPLAY_NAME, getAppTitle());
			row.add(Document.COLUMN_DOCUMENT_ID, DocumentIds.getRootId());
			row.add(Document.COLUMN_FLAGS, 0);
			row.add(Document.COLUMN_ICON, R.drawable.ic_launcher);
			row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
			result = cursor;
		}
		else if (DocumentIds.isSiteId(documentId)) {
			SiteSettings site = ServiceLocator.getSyncService().getSite(DocumentIds.parseSiteId(documentId));
			if (site == null) {
				throw new FileNotFoundException();
			}

			DocumentCursor cursor = new DocumentCursor(Projections.documentProjection(projection));
			cursor.addSite(site);
			result = cursor;
		}
		else if (DocumentIds.isWebId(documentId)) {
			SiteLibrary library = ServiceLocator.getSyncService().getWeb(DocumentIds.extractWebKey(documentId));
			if (library == null) {
				throw new FileNotFoundException();
			}

			DocumentCursor cursor = new DocumentCursor(Projections.documentProjection(projection));
			cursor.addWeb(library);
			result = cursor;
		}
		else if (DocumentIds.isListId(documentId)) {
			SpList spList = ServiceLocator.getSyncService().getList(DocumentIds.getParentKey(documentId));
			if (spList == null) {
				throw new FileNotFoundException();
			}

			DocumentCursor cursor = new DocumentCursor(Projections.documentProjection(projection));
			cursor.addList(getContext(), spList);
			result = cursor;
		}
		else if (DocumentIds.isItemId(documentId) || DocumentIds.isFolderId(documentId)) {
			SharePointItem resource = resolveItem(documentId);
			DocumentCursor cursor = new DocumentCursor(Projections.documentProjection(projection));
			cursor.addItem(getContext(), resource.toRecord());
			result = cursor;
		}
		else {
			throw new FileNotFoundException(documentId + " not found.");
		}
		return result;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
		Cursor result;
		// The site list is returned synchronously with no loading state or background refresh.
		if (parentDocumentId.equals(DocumentIds.getRootId())) {
			// Get service and fetch sites
			result = querySites(projection);
		}
		else {
			Uri childrenUri = DocumentsContract.buildChildDocumentsUri(authority, parentDocumentId);
			// Asks the notifier about this children URI; its result decides between the loading
			// and error paths below.
			DocumentRequestLoader.LoadResult ready = notifier.request(childrenUri);
			StatusCursor cursor = queryChildren(parentDocumentId, projection);
			if (ready.isReady()) {
				cursor.setLoading();
				// Registering the children URI lets a later onResult from the background load make
				// the client query again.
				cursor.setNotificationUri(getContext().getContentResolver(), childrenUri);
				if (ready.isLoading()) {
					// A refresh is queued only when the result reports loading. Otherwise the
					// cursor still carries the loading flag, but no new task starts.
					refreshChildren(parentDocumentId);
				}
			}
			else {
				cursor.setError(ready.getMessage());
			}
			result = cursor;
		}

		return result;
	}

	private Cursor querySites(String[] projection) {
		// Add sites
		List<SiteSettings> sites = ServiceLocator.getSyncService().getSites();
		DocumentCursor cursor = new DocumentCursor(Projections.documentProjection(projection));
		for (SiteSettings site : sites) {
			cursor.addSite(site);
		}
		return cursor;
	}

	private StatusCursor queryChildren(String parentDocumentId, String[] projection) throws FileNotFoundException {
		StatusCursor result;
		if (DocumentIds.isSiteId(parentDocumentId) || DocumentIds.isWebId(parentDocumentId)) {
			result = querySiteContents(parentDocumentId, projection);
		}
		else {
			result = queryFolderItems(parentDocumentId, projection);
		}
		return result;
	}

	private void refreshChildren(final String documentId) {
		// The same SyncMode goes to the task and to the queue, so the queue can cancel this load
		// when two newer ones arrive.
		final SyncMode progress = new SyncMode();
		taskQueue.enqueue(new Runnable() {
			@Override
			public void run() {
				if (DocumentIds.isSiteId(documentId) || DocumentIds.isWebId(documentId)) {
					loadSiteOrWeb(documentId, progress);
				}
				else {
					loadListItems(documentId, progress);
				}
			}
		}, progress);
	}

	/**
	 * Site ids are first resolved to a library through resolvePath, while web ids are looked up
	 * directly. A missing library or null contents gives an empty cursor, not an error.
	 */
	private StatusCursor querySiteContents(String documentId, String[] projection) throws FileNotFoundException {
		DataManager svc = ServiceLocator.getSyncService();
		SiteLibrary library = null;
		if (DocumentIds.isSiteId(documentId)) {
			SiteSettings site = svc.getSite(DocumentIds.parseSiteId(documentId));
			if (site == null) {
				throw new FileNotFoundException();
			}

			try {
				library = svc.resolvePath(site, SyncMode.ensureCallbacks());
			}
			catch (DataManagerException e) {
				Log.e(LOG_TAG, "unable to load offline items", e);
				throw new FileNotFoundException();
			}
		}
		else {
			library = svc.getWeb(DocumentIds.extractWebKey(documentId));
		}

		if (library != null) {
			SiteContents contents = null;
			try {
				contents = svc.checkPath(library, SyncMode.ensureCallbacks());
			}
			catch (DataManagerException e) {
				Log.e(LOG_TAG, "unable to load offline items", e);
				throw new FileNotFoundException();
			}
			if (contents != null) {
				DocumentCursor cursor = new DocumentCursor(Projections.documentProjection(projection));
				cursor.addSiteContents(getContext(), contents);
				return new StatusCursor(cursor);
			}
		}
		return new StatusCursor(Projections.emptyCursor());
	}

	/**
	 * Runs on a TaskQueue thread and always ends with exactly one onResult call for the children
	 * URI, either success, an error message, or "no longer available".
	 */
	private void loadSiteOrWeb(String documentId, SyncMode progress) {
		Uri targetUri = DocumentsContract.buildChildDocumentsUri(authority, documentId);
		DataManager svc = ServiceLocator.getSyncService();
		SiteLibrary library = null;
		if (DocumentIds.isSiteId(documentId)) {
			SiteSettings site = svc.getSite(DocumentIds.parseSiteId(documentId));
			if (site != null) {
				try {
					library = svc.resolvePath(site, progress);
				}
				catch (DataManagerException e) {
					notifyError(e.getErrorCode(), targetUri);
					return;
				}
			}
		}
		else {
			library = svc.getWeb(DocumentIds.extractWebKey(documentId));
		}

		if (library == null) {
			// Reached both when the site id no longer resolves and when the web key is unknown.
			notifier.onResult(targetUri, false, getContext().getString(R.string.content_no_longer_available));
			return;
		}

		try {
			// setOffline is called before checkPath, using the same progress object the queue may
			// cancel.
			progress.setOffline();
			svc.checkPath(library, progress);
		}
		catch (DataManagerException e) {
			notifyError(e.getErrorCode(), targetUri);
			return;
		}

		notifier.onResult(targetUri, true, null);
	}

	private StatusCursor queryFolderItems(String parentDocumentId, String[] projection) throws FileNotFoundException {
		List<FileProperties> children = null;
		DataManager svc = ServiceLocator.getSyncService();
		SharePointItem parent = null;
		try {
			String parentKey = DocumentIds.getParentKey(parentDocumentId);
			// Only folder ids need the parent item; a list id passes null and is listed by its
			// name alone. A FileNotFoundException from resolveItem propagates unchanged.
			parent = DocumentIds.isFolderId(parentDocumentId) ? resolveItem(parentDocumentId) : null;
			children = svc.listChildren(parentKey, SyncMode.ensureCallbacks(), parent);
		}
		catch (DataManagerException e) {
			throw new FileNotFoundException();
		}

		DocumentCursor result = new DocumentCursor(Projections.documentProjection(projection));
		if (children != null) {
			for (FileProperties entry : children) {
				result.addItem(getContext(), entry);
			}
		}
		return new StatusCursor(result);
	}

	private void notifyError(ErrorType errorType, Uri targetUri) {
		// The message is built from the error's title and the error's own message, inserted into
		// the saf_error_message format.
		String message = ResourceStrings.getString2(R.string.saf_error_message, ResourceStrings.getString2(errorType.getTitleRes()), ResourceStrings.getErrorMessage(errorType));
		notifier.onResult(targetUri, false, message);
	}

	private void loadListItems(String documentId, SyncMode progress) {
		Uri targetUri = DocumentsContract.buildChildDocumentsUri(authority, documentId);
		SharePointItem parent = null;
		DataManager svc = ServiceLocator.getSyncService();
		try {
			parent = DocumentIds.isFolderId(documentId) ? resolveItem(documentId) : null;
			progress.setOffline();
			svc.listChildren(DocumentIds.getParentKey(documentId), progress, parent);
		}
		catch (DataManagerException e) {
			notifyError(e.getErrorCode(), targetUri);
			return;
		}
		catch (FileNotFoundException e) {
			notifyError(ErrorType.GENERIC_ERROR, targetUri);
			return;
		}

		notifier.onResult(targetUri, true, null);
	}

	private SharePointItem resolveItem(String documentId) throws FileNotFoundException {
		try {
			String parentKey = DocumentIds.getParentKey(documentId);
			String itemKey = DocumentIds.getItemKey(documentId);
			// Loads by list key and item key taken from the id. A null result and a
			// DataManagerException both surface as FileNotFoundException.
			SharePointItem item = ServiceLocator.getSyncService().loadItem(parentKey, itemKey, new SyncMode());
			if (item == null) {
				throw new FileNotFoundException();
			}
			return item;
		}
		catch (DataManagerException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			throw new FileNotFoundException();
		}
	}

	private static String getAppTitle() {
		return "SharePlus";
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// Stops the notifier after the framework shutdown, so no further results are delivered
		// from this provider.
		notifier.stop();
	}
}
