/*
 * Static helpers over collections: a generic filter, first-match search and any-match check driven
 * by a Predicate, plus wrappers that drop hidden lists or disabled sidebar items, look up a field
 * by column name, and sort by label using the locale.
 */
package com.lorvotor.utils;

import android.text.TextUtils;

import com.lorvotor.shareplus.field.ColumnInfo;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.model.SidebarItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class CollectionUtils {

	/**
	 * Builds a new ArrayList of matches in iteration order and leaves the input unchanged; the
	 * wrappers below rely on the result being a List when they cast it.
	 */
	public static <T> Collection<T> filter(Collection<T> collection,
			Predicate<T> predicate) {
		Collection<T> filtered = new ArrayList<T>();

		for (T item : collection) {
			if (predicate.matches(item)) {
				filtered.add(item);
			}
		}

		return filtered;
	}

	/**
	 * Returns null both when nothing matches and when the first match is itself null.
	 */
	public static <T> T findFirst(Collection<T> collection,
			Predicate<T> predicate) {
		for (T item : collection) {
			if (predicate.matches(item)) {
				return item;
			}
		}

		return null;
	}

	public static <T> boolean containsMatch(Collection<T> collection,
			Predicate<T> predicate) {
		for (T item : collection) {
			if (predicate.matches(item)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes spaces and drops one leading ows_ prefix, then matches names ignoring case; for
	 * example, "ows_Due Date" becomes DueDate and finds a field named duedate. A null or empty
	 * name returns null without scanning.
	 */
	public static ListFieldDef findFieldByName(String columnName, List<ListFieldDef> allFields) {
	    if (!TextUtils.isEmpty(columnName)) {
	        columnName = columnName.replace(" ", "");
	        columnName = columnName.startsWith("ows_") ? columnName.substring("ows_".length()) : columnName;
	        for (ListFieldDef field : allFields) {
	            if (field.getName().equalsIgnoreCase(columnName)) {
	                return field;
	            }
	        }
	    }
	    return null;
	}

	public static List<SpList> filterVisible(List<SpList> result) {
		return (List<SpList>) filter(result, new Predicate<SpList>() {
			@Override
			public boolean matches(SpList spList) {
				return !spList.isHidden();
			}
		});
	}

	public static <T extends ColumnInfo> void sortByLabel(List<T> listColumnList) {
		// The Collator compares labels by the default locale's rules instead of raw char codes,
		// and the list is sorted in place.
		final Collator collator = Collator.getInstance(Locale.getDefault());
		Collections.sort(listColumnList, new Comparator<T>() {
			@Override
			public int compare(T lhs, T rhs) {
				String lhsLabel = lhs.getLabel2();
				String rhsLabel = rhs.getLabel2();

				return collator.compare(lhsLabel, rhsLabel);
			}
		});
	}

	public static List<SidebarItem> filterEnabled(List<SidebarItem> sidebarItems) {
		return (List<SidebarItem>)filter(sidebarItems, new Predicate<SidebarItem>() {
			@Override
			public boolean matches(SidebarItem item) {
				return item.isEnabled();
			}
		});
	}
}
