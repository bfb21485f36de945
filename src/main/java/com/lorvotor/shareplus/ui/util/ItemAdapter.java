/*
 * A ListView adapter over a List<T> that inflates and binds rows through RowItem holders. A new
 * row asks the subclass's createHolder for a holder, inflates that holder's layout and stores the
 * holder in the view's tag. A recycled row reuses the holder from its tag. Every row then gets
 * bind(items.get(position)).
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemAdapter<T> extends BaseAdapter
{
    /**
     * setItems only swaps the reference; the list redraws after notifyDataSetChanged.
     */
    protected List<T> items;
    protected final LayoutInflater inflater;
    protected final Context context;

    public ItemAdapter(List<T> items, Context context)
    {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount()
    {
        return items.size();
    }

    @Override
    public final Object getItem(int position)
    {
        // Returns the position as an Integer, not the element; use getItems().get(position) for
        // the element.
        return position;
    }

    public final List<T> getItems()
    {
        return items;
    }

    public final void setItems(List<T> items)
    {
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        int layoutId;
        RowItem<T> viewHolder;

        if (convertView == null)
        {
            // createHolder is called only for new views, so a recycled row keeps the holder type
            // it was first made with.
            viewHolder = this.createHolder(position);
            layoutId = viewHolder.getLayoutId();
            convertView = inflater.inflate(layoutId, parent, false);
            viewHolder.initView(convertView);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (RowItem<T>) convertView.getTag();
        }

        viewHolder.bind(items.get(position));

        return convertView;
    }

    public abstract RowItem<T> createHolder(int position);
}
