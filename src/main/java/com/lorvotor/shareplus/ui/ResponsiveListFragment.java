/*
 * Base for list fragments that record the screen size in dp when the view is created, and that
 * re-attach their adapter on some configuration changes while keeping the list's scroll state.
 * Subclasses build their content in createContent and must call setListView before
 * setListAdapter2, getListView or a configuration change, because each of these goes through
 * viewHolder.listView.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Configuration;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public abstract class ResponsiveListFragment<VH extends ResponsiveListFragment.ListViewHolder> extends BaseContentFragment<VH> {

    public static class ListViewHolder {
        ListView listView;
    }

    private float screenHeightDp;
    private float screenWidthDp;

    private BaseAdapter listAdapter;

    protected ResponsiveListFragment(String panelName, boolean canShowTitle, boolean showHomeUp) {
        super(panelName, canShowTitle);
    }

    protected abstract View createContent(LayoutInflater inflater, ViewGroup container);

    private void measureScreen() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();

        // Get the display from window manager and get metrics from that
        display.getMetrics(outMetrics);

        // Convert the pixel sizes to dp
        float density = getResources().getDisplayMetrics().density;

        // Pixels divided by density give dp; for example, 1080 px at density 3.0 is 360 dp.
        screenHeightDp = outMetrics.heightPixels / density;
        screenWidthDp = outMetrics.widthPixels / density;
    }

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup container) {
        measureScreen();
        return createContent(inflater, container);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The sizes are measured only in createView, so this tests the size from creation time,
        // not the new configuration. It is true when exactly one side is at least 600 dp: 360 x
        // 640 re-attaches, while 360 x 480 or 800 x 1280 does nothing.
        if ((screenHeightDp >= 600 && screenWidthDp < 600) || (screenHeightDp < 600 && screenWidthDp >= 600)) {
            // Re-attach the adapter, keeping the list's saved state
            Parcelable state = getListView().onSaveInstanceState();
            // Clearing and then setting the same adapter makes the list rebuild all of its rows;
            // the saved state is restored afterwards so the scroll position survives.
            getListView().setAdapter(null);
            getListView().setAdapter(listAdapter);
            getListView().onRestoreInstanceState(state);
        }
    }

    protected final void setListView(ListView listView) {
        this.viewHolder.listView = listView;
        // Attaches whatever adapter is stored, which is still null if setListAdapter2 has not been
        // called.
        listView.setAdapter(listAdapter);
    }

    protected final ListView getListView() {
        return this.viewHolder.listView;
    }

    protected final void setListAdapter2(BaseAdapter listAdapter) {
        this.listAdapter = listAdapter;
        // The adapter is kept in the field so later re-attachments can reuse it; this call needs
        // setListView to have run first.
        getListView().setAdapter(listAdapter);
    }

    protected final BaseAdapter getListAdapter() {
        return this.listAdapter;
    }
}
