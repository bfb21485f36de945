/*
 * Shows a fixed two-row list for choosing where content comes from: row 0 is a title and row 1 is
 * the Office 365 entry with its icon. getView builds each row fresh from its layout, and the same
 * object serves as the list's click listener. Only taps on row 1 are passed to the
 * OnSourceSelectedListener given to the constructor.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public final class SourceSelectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	public interface OnSourceSelectedListener
	{
		void onOffice365Selected();
	}

	private LayoutInflater inflater;
	private OnSourceSelectedListener listener;
	
	public SourceSelectionAdapter(Context context, OnSourceSelectedListener listener)
	{
		this.listener = listener;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		// One title row plus one selectable source row; getView and onItemClick both rely on
		// exactly these two positions.
		return 2;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// Both positions replace convertView with a freshly inflated layout, so a recycled row is
		// never reused.
		if (position == 0)
		{
			view = createTitleView(parent);
		}
		else if(position == 1)
		{
			view = createSitesView(parent);
		}
		return view;
	}
	
    private View createTitleView(ViewGroup parent)
    {
    	View view = inflater.inflate(R.layout.title_view, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.title_text);
        textView.setText(ResourceStrings.getString2(R.string.onedrive_select_source, new Object[0]));
        return view;
    }
    
    private View createSitesView(ViewGroup parent)
    {
    	View view = inflater.inflate(R.layout.sites_item, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.sites_home_item_text);
        textView.setText(ResourceStrings.getString2(R.string.onedrive_from_office_365, new Object[0]));
        ImageView imageView = (ImageView) view.findViewById(R.id.item_icon);
        imageView.setImageResource(R.drawable.fp_365);
        return view;
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3)
	{
		// Row 0 is the title, so taps on it are ignored.
		if (position == 1) 
		{
			listener.onOffice365Selected();
		}
		
	}

}
