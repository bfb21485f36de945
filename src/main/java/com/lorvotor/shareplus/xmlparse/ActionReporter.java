/*
 * Turns a sync change into one analytics event. The category names the change's edit mode, the
 * action is the given name or "Primary Action", the label is a document type name, and the value
 * is a small number for the change's status. No event is sent when the type cannot be resolved.
 * Both public methods are synchronized on the reporter.
 */
package com.lorvotor.shareplus.xmlparse;

import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.contenttype.ContentTypes;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.utils.AnalyticsTracker;
import com.lorvotor.utils.SpIdentifiers;

/**
 * Sends analytics reports about performed actions.
 */
public final class ActionReporter {
	private final AnalyticsTracker tracker;

	public ActionReporter(AnalyticsTracker tracker) {
		this.tracker = tracker;
	}

	public synchronized void reportPrimaryAction(SyncChange change) {
		sendReport("Primary Action", change);
	}

	public synchronized void reportAction(SyncChange change, String actionName) {
		sendReport(actionName, change);
	}

	private void sendReport(String eventLabel, SyncChange offlineChange) {
		// The category carries the edit mode's enum constant name, so getEditMode must not return
		// null.
		String category = String.format("SyncPanel. PU Action on %s",
				offlineChange.getEditMode().name());

		String fileExtension = resolveDocumentType(offlineChange);
		if (fileExtension == null) {
			return;
		}

		ActionStatus status = ActionStatus.fromSyncStatus(offlineChange
				.getStatus());
		long value = status.getValue();

		tracker.sendEventWithValue(category, eventLabel,
				fileExtension, value);
	}

	/**
	 * Keys that are not SharePoint keys, and sync items with no download item, count as
	 * "Document"; a key with no sync item returns null, which cancels the report.
	 */
	private String resolveDocumentType(SyncChange change) {
		DataManager service;
		String key = change.getName();
		if (!SpIdentifiers.isSpKey(key)) {
			return "Document";
		}

		service = ServiceLocator.getSyncService();
		SyncItem item = service.getSyncItem(key);
		if (item == null) {
			// Nothing more we can do
			return null;
		}

		ListItemUpdate source = item.getDownloadItem();
		if (source == null) {
			return "Document";
		}

		// The update's content type id comes first. The original item's content type id is used when the
		// check below holds and an original item exists.
		String contentTypeName = source.getContentTypeId();
		if (org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) contentTypeName)) {
			SharePointItem original = source.getOriginalItem();
			if (original != null) {
				contentTypeName = original.getContentTypeId();
			}
		}

		contentTypeName = ContentTypes
				.findTypeName(contentTypeName);
		// If everything else fails we have at least something
		if (org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) contentTypeName)) {
			contentTypeName = "Document";
		}

		return contentTypeName;
	}

	/**
	 * Event values by status: Pending, WaitingFile and WaitingForRequiredFields give 1, Processing
	 * 2, Conflict 3, Error 4; null and every other status, such as Finished, give 0.
	 */
	private static enum ActionStatus {
		UNKNOWN(0),
		PENDING(1),
		PROCESSING(2),
		CONFLICT(3),
		ERROR(4);

		public long getValue() {
			return value;
		}

		public static ActionStatus fromSyncStatus(SyncStatus syncStatus) {
			if (syncStatus == null) {
				return UNKNOWN;
			}

			switch (syncStatus) {
			case Pending:
			case WaitingFile:
			case WaitingForRequiredFields:
				return PENDING;
			case Processing:
				return PROCESSING;
			case Conflict:
				return CONFLICT;
			case Error:
				return ERROR;
			default:
				return UNKNOWN;
			}
		}

		private ActionStatus(long value) {
			this.value = value;
		}

		private long value;
	}
}
