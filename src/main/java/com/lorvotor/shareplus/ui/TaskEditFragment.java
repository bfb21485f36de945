/*
 * Edits a task item identified by a list name and an item id, loading it into a
 * TaskCompletionModel. The ids come from the newInstance arguments, are saved in
 * onSaveInstanceState and are read back in readArguments. The complete_task action is shown only
 * when the model's isNintexList is true. It opens a popup of the model's allowed values, and
 * picking one completes the task and navigates back.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.TaskCompletionModel;

public class TaskEditFragment extends EditItemDetailFragment {
	public TaskEditFragment() {
		// Set in the constructor so getModel's cast always finds a TaskCompletionModel.
		this.model = new TaskCompletionModel(this);
	}
	
	private TaskCompletionModel getModel() {
		return (TaskCompletionModel)this.model;
	}

	/**
	 * Returns a new instance of this fragment with the given parameters.
	 * @param listName the list name
	 * @param itemId the item ID
	 */
	public static TaskEditFragment newInstance(String listName, String itemId) {
		TaskEditFragment fragment = new TaskEditFragment();
		
		Bundle args = new Bundle();
		args.putString("ListName", listName);
		args.putString("ItemID", itemId);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	protected final void readArguments(Bundle args) {
		// A saved-state bundle takes precedence over the fragment arguments, so the ids survive
		// recreation.
		if (args != null) {
			this.listName = args.getString("ListName");
			this.itemId = args.getString("ItemID");
		} else {
			this.listName = this.getArguments().getString("ListName");
			this.itemId = this.getArguments().getString("ItemID");
		}
	}
	
	private String listName;
	private String itemId;
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("ListName", this.listName);
		outState.putString("ItemID", this.itemId);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    inflater.inflate(R.menu.edit_item, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		// The action stays hidden unless isNintexList is true.
		menu.findItem(R.id.complete_task).setVisible(this.getModel().isNintexList());
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.complete_task) {
			this.showCompleteMenu();
        }

        // Every item is reported as handled, including items other than complete_task.
        return true;
	}

	private void showCompleteMenu() {
		Activity activity = this.getActivity();

		if (activity != null) {
			// The popup is anchored to the action bar view of complete_task.
			View anchor = activity.findViewById(R.id.complete_task);
			PopupMenu menu = new PopupMenu(activity, anchor);

			// One popup entry is added per allowed value, and each entry's listener captures its
			// own name.
			for (final String name : this.getModel().getAllowedValues()) {
				MenuItem item = menu.getMenu().add(name);
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						TaskEditFragment.this.selectListItem(name);
						return true;
					}
				});
			}

			menu.show();
		}
	}
	
	private void selectListItem(String value) {
		// Completes the task with the chosen value, then leaves the screen through
		// handleBackPress.
		this.getModel().complete(value);
		this.handleBackPress();
	}

	@Override
	protected final void setupViews() {
		// Uses the ids set by readArguments.
		this.getModel().startLoad(this.listName, this.itemId);
	}

	@Override
	protected final boolean hasPendingEdits() {
		return false;
	}
}
