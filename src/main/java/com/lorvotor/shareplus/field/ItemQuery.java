/*
 * Read-only bundle of items, group values, title, subtitle and two flags. It is assembled through
 * the nested builder, whose build call passes the builder's current fields straight to the
 * constructor.
 */
package com.lorvotor.shareplus.field;

import java.util.List;

public class ItemQuery {

	private List<SharePointItem> items;
	private List<ValueHolder> groups;
	private String title;
	private String subtitle;
	private boolean showHidden;
	private boolean sorted;

	/**
	 * Keeps the given list references as they are, so later changes to those lists show through
	 * getItems and getGroups.
	 */
	public ItemQuery(List<SharePointItem> items, List<ValueHolder> groups, String title, String subtitle, boolean showHidden, boolean sorted) {
		this.items = items;
		this.groups = groups;
		this.title = title;
		this.subtitle = subtitle;
		this.showHidden = showHidden;
		this.sorted = sorted;
	}

	public final List<SharePointItem> getItems() {
		return items;
	}

	public final List<ValueHolder> getGroups() {
		return groups;
	}

	public final String getTitle() {
		return title;
	}

	public final String getSubtitle() {
		return subtitle;
	}

	public final boolean isShowHidden() {
		return showHidden;
	}

	public final boolean isSorted() {
		return sorted;
	}

	/**
	 * Fluent builder: each setter stores one field and returns the same builder, so calls chain in
	 * any order and a later call for the same field overwrites the earlier one.
	 */
	public static class ItemQueryBuilder {
		private List<SharePointItem> items;
		private List<ValueHolder> groups;
		private String title;
		private String subtitle;
		private boolean showHidden;
		private boolean sorted;

		public static ItemQueryBuilder create() {
			return new ItemQueryBuilder();
		}

		public final ItemQueryBuilder setItems(List<SharePointItem> items) {
			this.items = items;
			return this;
		}
		public final ItemQueryBuilder setGroups(List<ValueHolder> groups) {
			this.groups = groups;
			return this;
		}
		public final ItemQueryBuilder setSubtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}
		public final ItemQueryBuilder setTitle(String title) {
			this.title = title;
			return this;
		}
		public final ItemQueryBuilder setSorted(boolean sorted) {
			this.sorted = sorted;
			return this;
		}
		public final ItemQueryBuilder setShowHidden(boolean showHidden) {
			this.showHidden = showHidden;
			return this;
		}

		/**
		 * Fields never set reach the query as null or false; each call yields a new query that
		 * shares the same lists.
		 */
		public final ItemQuery build() {
			return new ItemQuery(items, groups, title, subtitle, showHidden, sorted);
		}
	}
}
