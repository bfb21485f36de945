/*
 * Callbacks for a web home screen: error dialog, message, list adapter, refresh completion and
 * load errors, plus search events.
 */
package com.lorvotor.shareplus.ui;

import android.widget.BaseAdapter;

import com.lorvotor.shareplus.api.DataManagerException;

public interface WebHomeView extends SearchController.SearchListener
{
	void showErrorDialog(DataManagerException error);

	void showMessage(String message);

	void setListAdapter(BaseAdapter adapter);

	void onRefreshComplete();

	void onLoadError(DataManagerException error);
}
