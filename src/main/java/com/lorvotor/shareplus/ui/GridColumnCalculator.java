/*
 * Works out grid column counts from the screen size once, at construction, and then caps them by
 * the largest item count a provider reports.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;

import com.lorvotor.shareplus.R;

public final class GridColumnCalculator {

    private LargestItemCountProvider listener;
    private Resources resources;
    private int portraitColumns;
    private int landscapeColumns;

    public GridColumnCalculator(Context context, AttributeSet attributes, LargestItemCountProvider listener) {
        this.listener = listener;

        // The context must be an Activity, because the display comes from its window manager.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        this.resources = context.getResources();
        float width, height;
        // Either branch leaves width as the side that is horizontal in landscape. So
        // landscapeColumns is computed from the long side and portraitColumns from the short one.
        if (this.isLandscape()) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        else {
            width = metrics.heightPixels;
            height = metrics.widthPixels;
        }

        
        float padding = resources.getDimension(R.dimen.main_content_margin);
        float itemWidth = this.resources.getDimension(R.dimen.grid_column_width);
        // Example: a width of 1920, padding of 16 and item width of 300 give round(1888 / 300) = 6
        // columns.
        this.landscapeColumns = Math.round((width - padding * 2) / itemWidth);
        this.portraitColumns = Math.round((height - padding * 2) / itemWidth);
    }

    private boolean isLandscape() {
        return this.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public int getColumnCount() {
        int columns = this.isLandscape() ? this.landscapeColumns : this.portraitColumns;
        int listLargest = this.listener.getLargestItemCount();

        // A positive largest count below the column count wins, so 3 items on a 6-column screen
        // give 3 columns. A count of zero or less keeps the screen's column count.
        return listLargest > 0 && listLargest < columns ? listLargest : columns;
    }

    public interface LargestItemCountProvider {
        int getLargestItemCount();
    }
}
