/*
 * A sticky-header grid whose column count comes from GridColumnCalculator on every measure pass,
 * with this view as the provider of the largest item count under any header. It can also show an
 * initial placeholder in the empty-view slot. When the adapter first reports a data change, the
 * regular empty view takes its place.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public final class BetterColumnsStickyGridView extends StickyGridHeadersGridView
	implements GridColumnCalculator.LargestItemCountProvider
{
	private GridColumnCalculator columnsHelper;		
	
	private View emptyView;
	private View initialView;
	
	public BetterColumnsStickyGridView(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);					
		
		this.columnsHelper = new GridColumnCalculator(pContext, pAttrs, this);
	}	

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec)
	{
		// Set before super.onMeasure so that this pass measures with the new count.
		int columnCount = columnsHelper.getColumnCount();
		setNumColumns(columnCount);
		
		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
	}

	@Override
	public int getLargestItemCount()
	{		
		// Returns -1 when mAdapter or its wrapped adapter is null. Otherwise it returns the largest of
		// getCountForHeader(i) over i from 0 up to getNumHeaders(), or 0 when that is 0.
		int result = -1;
		com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter state;
		int sectionCount;
		
		if (this.mAdapter != null)
		{
			state = this.mAdapter.getWrappedAdapter();
			if (state != null)
			{
				result = 0;
				sectionCount = state.getNumHeaders();				
				for (int i = 0; i < sectionCount; i++)
				{
					int count = state.getCountForHeader(i);
					if (count > result)
					{
						result = count;
					}
				}				
			}
		}
		return result;
	}
	
	@Override
	public void setEmptyView(View pEmptyView)
	{
		// While an initial view is set, the empty view is only stored; restoreEmptyView installs
		// it later.
		if (initialView == null)
		{
			super.setEmptyView(pEmptyView);
		}
		this.emptyView = pEmptyView;
	}
	
	public void setInitialView(View pInitialView)
	{
		super.setEmptyView(pInitialView);		
		this.initialView = pInitialView;
	}
	
	private void restoreEmptyView()
	{
		if (this.emptyView != null)
		{
			super.setEmptyView(this.emptyView);
		}
	}
	
	@Override
	public void setAdapter(ListAdapter pAdapter)
	{
		super.setAdapter(pAdapter);
		
		// The first onChanged swaps the initial view for the stored empty view, and later calls
		// reinstall the same view.
		pAdapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				restoreEmptyView();
			}			
		});
	}
}
