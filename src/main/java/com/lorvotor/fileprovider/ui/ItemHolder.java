/*
 * Binds one row of a file provider list from a Cursor. createView resolves the column indexes by
 * name, caches the row's views and stores the holder as the view's tag; bind then reads the
 * current cursor row through those cached indexes, so createView must run on a cursor with the
 * same columns before any bind. Each row shows an icon from the registry mapper and a title, shows
 * size and modified date only for files, and has an overflow button that reports the row's item to
 * the listener when the provider is enabled for it.
 */
package com.lorvotor.fileprovider.ui;

import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.database.CursorHelper;
import com.lorvotor.fileprovider.api.CursorMapper;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.core.CursorItemMapper;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.IconSubicon;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.DateHelper;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.Utilities;

public final class ItemHolder {

	/**
	 * Filled by createView and read on every bind; getColumnIndex gives -1 for a column the cursor
	 * lacks.
	 */
	private int titleColumn, isFolderColumn, modifiedDateColumn, sizeColumn, itemIdColumn;

	private ImageView overflowButton;
	private TextView titleView;
	private TextView descriptionView;
	private TextView updatedDateView;
	private IconSubicon iconView;

	/**
	 * Taken from the registry singleton when the holder is constructed.
	 */
	private CursorMapper mapper = FileProviderRegistry.getInstance().getMapper();
	private OnOverflowClickListener listener;

	public ItemHolder(OnOverflowClickListener listener) {
		this.listener = listener;
	}

	public View createView(LayoutInflater inflater, ViewGroup parent, Cursor cursor) {
		titleColumn = cursor.getColumnIndex("title");
		isFolderColumn = cursor.getColumnIndex("isFolder");
		modifiedDateColumn = cursor.getColumnIndex("modifiedDateTS");
		sizeColumn = cursor.getColumnIndex("size");
		itemIdColumn = cursor.getColumnIndex("itemId");

		View view = inflater.inflate(R.layout.fp_item_cell, parent, false);
		// The tag lets ItemsAdapter.bindView get this holder back from a recycled row view.
		view.setTag(this);
		iconView = (IconSubicon) view.findViewById(R.id.fp_item_icon);
		titleView = (TextView) view.findViewById(R.id.fp_item_title);
		descriptionView = (TextView) view.findViewById(R.id.fp_item_description);
		updatedDateView = (TextView) view.findViewById(R.id.fp_item_updated_date);
		overflowButton = (ImageView) view.findViewById(R.id.overflow_button);
		return view;
	}

	public void bind(Cursor cursor) {
		bindIcon(cursor);
		bindTitle(cursor);
		bindDetails(cursor);
		bindOverflow(cursor);
	}

	private void bindIcon(Cursor cursor) {
		int iconId = mapper.getIconResource(cursor);
		iconView.setIconResource(iconId);
	}

	private void bindTitle(Cursor cursor) {
		String title = cursor.getString(titleColumn);
		titleView.setText(title);
	}

	private void bindDetails(Cursor cursor) {
		boolean isFolder = CursorHelper.getBoolean(cursor, isFolderColumn);

		bindSize(cursor, isFolder);
		bindUpdated(cursor, isFolder);
	}

	private void bindSize(Cursor cursor, boolean isFolder) {
		Long size = CursorHelper.getLong(cursor, sizeColumn);
		// Folders, and files whose size is null, hide the description. The other branch sets
		// VISIBLE again because a recycled view may have been hidden for an earlier row.
		if (isFolder || size == null) {
			descriptionView.setVisibility(View.GONE);
		} else {
			Resources resources = AppContextHolder.getInstance().getContext().getResources();
			String fileSize = Utilities.formatFileSize(resources, size);
			// The formatted size, for example a string produced by formatFileSize for 2048 bytes,
			// is inserted into the file_size_info resource format.
			String fileSizeInfo = ResourceStrings.getString2(R.string.file_size_info, new Object[]{fileSize});
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(fileSizeInfo);
		}
	}

	private void bindUpdated(Cursor cursor, boolean isFolder) {
		if (isFolder) {
			// Folders clear the date text rather than hide the view, so the view keeps its space.
			updatedDateView.setText(null);
		} else {
			String updated = DateHelper.formatMediumDate(CursorHelper.getDate(cursor, modifiedDateColumn), false);
			updatedDateView.setText(updated);
		}
	}

	private void bindOverflow(final Cursor cursor) {
		// The id and FPItem are read now and captured by the click listener, because the cursor
		// will have moved to other rows by the time the user clicks.
		final String itemId = cursor.getString(itemIdColumn);
		final FPItem item = CursorItemMapper.itemFromCursor(cursor);

		// If the provider is missing, the exception is logged and the button is hidden.
		try {
			boolean enabled = FileProviderRegistry.getInstance().getProvider().isProviderEnabled(itemId);
			if (enabled) {
				// Views are recycled, so the button may have been hidden for another item
				overflowButton.setVisibility(View.VISIBLE);
				overflowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onOverflowClick(item, v);
					}
				});
			} else {
				// INVISIBLE keeps the button's space in the row, unlike the GONE used for the
				// description.
				overflowButton.setVisibility(View.INVISIBLE);
			}
		} catch (FPProviderNotFoundException e) {
			Log.w("FPItemHolder", e);
			// A provider lookup failure is treated like a disabled provider.
			overflowButton.setVisibility(View.INVISIBLE);
		}
	}

	public interface OnOverflowClickListener {
		void onOverflowClick(FPItem item, View anchor);
	}

}
