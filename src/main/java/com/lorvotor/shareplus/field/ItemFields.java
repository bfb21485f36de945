/*
 * Mutable holder for one item's display fields (title, path, sort order, kind, author, and hidden,
 * locked and pinned flags), each with a plain getter and setter.
 */
package com.lorvotor.shareplus.field;

public final class ItemFields {
	private String title;
	private String path;
	/**
	 * Defaults to 0, and the flags default to false, until set; the class does not order or
	 * validate these values.
	 */
	private int sortOrder;
	private String kind;
	private String author;
	private boolean isHidden;
	private boolean isLocked;
	private boolean isPinned;

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Stores its argument as the title, which getTitle returns unchanged.
	 */
	public void setTitle(String name) {
		this.title = name;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public boolean isPinned() {
		return isPinned;
	}

	public void setPinned(boolean isPinned) {
		this.isPinned = isPinned;
	}
}
