/*
 * Describes one document by its Uri together with an index, SyncStatus, title, message and count.
 * Identity rests on the Uri alone: equals compares Uris and hashCode hashes the Uri, so two
 * references to one Uri are the same entry in sets and maps whatever their status. The display
 * name, relative path and server url are derived from the Uri on each call.
 */
package com.lorvotor.shareplus.field;

import android.net.Uri;

import com.lorvotor.shareplus.api.impl.CacheManager;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.UriUtils;

public final class DocumentReference {
    private int index;
    private Uri uri;
    private SyncStatus status;
    private String title;
    private String message;
	private int count;

    public DocumentReference() {
    }

    /**
     * Copies index, Uri, status, title and message; count stays zero in the copy.
     */
    public DocumentReference(DocumentReference original) {
        this.index = original.index;
        this.uri = original.uri;
        this.status = original.status;
        this.title = original.title;
        this.message = original.message;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof DocumentReference)) {
            DocumentReference dr = (DocumentReference) obj;
            // False when the other reference has no Uri, so two references with null Uris are
            // never equal.
            return dr.getUri() != null && dr.getUri().equals(this.getUri());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return getUri().hashCode();
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int newIndex) {
        this.index = newIndex;
    }

    public Uri getUri() {
        return this.uri;
    }

    public void setUri(String newUri) {
        this.uri = Uri.parse(newUri);
    }

    public SyncStatus getStatus() {
        return this.status;
    }

    public void setStatus(SyncStatus newStatus) {
        this.status = newStatus;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String newTitle) {
        this.title = newTitle;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String newMessage) {
        this.message = newMessage;
    }

	public String getDisplayName() {
		// Takes the last path segment of the Uri and reduces it to a base name with
		// PathUtils.getFileBaseName; returns null when no segment is found.
		String fn = UriUtils.getLastPathSegment(getUri().toString());
		if(fn == null)
			return null;

		return PathUtils.getFileBaseName(fn);
	}

	public String getRelativePath() {
		// The relative path and the server url both come from CacheManager reading the same Uri.
		return CacheManager.getItemIdOf(this.uri);
	}

	public String getServerUrl() {
		return CacheManager.getListNameOf(this.uri);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int value) {
		this.count = value;
	}
}
