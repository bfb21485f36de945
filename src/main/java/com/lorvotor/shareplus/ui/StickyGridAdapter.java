/*
 * Grid adapter with section headers for the sticky-grid-headers library. viewTypeIds holds one id
 * per header, which is passed to getHeaderTitle. viewHolderPrototypes maps each item view type to
 * a RowItem. getView copies the matching prototype for each new view, inflates its layout, binds
 * the item and stores the holder as the tag.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvotor.shareplus.ui.util.RowItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public abstract class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
	protected SparseArray<RowItem<?>> viewHolderPrototypes = new SparseArray<RowItem<?>>();
	protected List<Integer> viewTypeIds = new ArrayList<Integer>();
	private final LayoutInflater inflater;

	public StickyGridAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	abstract public int getHeaderTitle(int sectionId);

	@Override
	public final int getViewTypeCount() {
		// The number of view types equals the number of registered prototypes.
		return viewHolderPrototypes.size();
	}
	
	@Override
	public final int getCount() {
		int count = 0;
		// Total rows are the sum over headers; for example, sections of 3 and 4 items give 7.
		for (int i = 0; i < getNumHeaders(); i++) count += getCountForHeader(i);
		return count;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		RowItem holder;
		if (convertView == null) {
			try {
				RowItem proto = getPrototype(position);
				holder = proto.duplicateTyped();

			} catch (CloneNotSupportedException ex) {
				Log.d("MVSGridAdapter", "Unable to clone view holder prototype.", ex);
				// If the prototype can't be copied, no view is returned for this position.
				return null;
			}

			convertView = inflater.inflate(holder.getLayoutId(), parent, false);
			holder.initView(convertView);
		} else {
			holder = (RowItem) convertView.getTag();
		}

		holder.bind(getItem(position));
		// The tag is set on every bind, so views recycled later carry their holder.
		convertView.setTag(holder);

		// Hook for subclasses after binding; it does nothing here.
		onItemViewBound(position, convertView);
		return convertView;
	}

	@Override
	public final int getNumHeaders() {
		return viewTypeIds.size();
	}

	public final RowItem<?> getPrototype(int position) {
		return viewHolderPrototypes.get(getItemViewType(position));
	}

	protected void onItemViewBound(int position, View convertView) {
	}

	@Override
	public final View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Each header takes its title from getHeaderTitle, called with the id stored for that
		// header position.
		return RowViewFactory.obtainViewWithId(inflater, position, convertView, parent,
				getHeaderTitle(viewTypeIds.get(position)));
	}

}
