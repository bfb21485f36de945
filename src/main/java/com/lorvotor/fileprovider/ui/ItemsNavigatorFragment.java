/*
 * Shows the contents of one file provider folder as a list. A single loader with id 1 produces a
 * CursorResult, which either swaps a cursor into the ItemsAdapter or goes to error handling: in
 * place in the FPInitialView while it is visible, otherwise through the registry's dialog error
 * handler. The loading flag is shared by the loader callbacks, refresh and menu preparation; it
 * blocks overlapping reloads and disables refresh, and each change to it invalidates the options
 * menu. newInstance must be used so that folder and title are set before the view, menu and loader
 * code read them.
 */
package com.lorvotor.fileprovider.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.billing.BillingHelper;
import com.billing.PurchaseListener;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.CursorSource;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.CursorItemMapper;
import com.lorvotor.fileprovider.core.InitialViewRouter;
import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.ui.BaseContentFragment;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.SubscriptionPanelView;
import com.lorvotor.ui.CustomListView;
import com.lorvotor.utils.AsyncLoader;

public final class ItemsNavigatorFragment
		extends BaseContentFragment<ItemsNavigatorFragment.ViewHolder>
		implements LoaderManager.LoaderCallbacks<CursorResult>, AdapterView.OnItemClickListener, PurchaseListener
		, CompletionCallback, ItemHolder.OnOverflowClickListener {

	/**
	 * Read by the loader, the menus and the favorite actions; it stays null when the fragment is
	 * built through the public constructor alone.
	 */
	private FPItem folder;
	/**
	 * True from loader creation or refresh until a result arrives or the load is cancelled.
	 */
	private boolean loading;
	/**
	 * Kept so that refresh can reload the same loader instance.
	 */
	private FileCursorLoader loader;
	private ItemsAdapter adapter;
	/**
	 * Non-null only while a popup is open; its dismiss listener clears it.
	 */
	private PopupMenu popupMenu;

	private String title;

	public static ItemsNavigatorFragment newInstance(FPItem folder) {
		ItemsNavigatorFragment fragment = new ItemsNavigatorFragment();
		fragment.folder = folder;
		fragment.title = folder.getLabel2();
		return fragment;
	}

	public ItemsNavigatorFragment() {
		super("", true, true);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View fragment = inflater.inflate(R.layout.fp_items_navigation_fragment, container, false);

		LinearLayout emptyView = (LinearLayout) fragment.findViewById(R.id.fp_no_items_layout);
		FPInitialView initialView = (FPInitialView) fragment.findViewById(R.id.fp_initial_view);
		CustomListView listView = (CustomListView) fragment.findViewById(R.id.fp_items_navigation_list);
		listView.setInitialView(initialView);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);

		ProgressBar progressBar = (ProgressBar) fragment.findViewById(R.id.refresh_progress);

		viewHolder = new ViewHolder();
		viewHolder.listView = listView;
		viewHolder.initialView = initialView;
		viewHolder.progressBar = progressBar;
		// The initial view shows loading until the first result decides between the list and an
		// error.
		viewHolder.initialView.showLoading();
		viewHolder.bannerPanel = (SubscriptionPanelView) fragment.findViewById(R.id.subscription_panel);
		viewHolder.bannerPanel.setupBannerAction(getController());
		
		// The billing listener is added only for non-enterprise licenses; onDestroyViewCleanup
		// removes it under the same condition, so adding and removing stay paired.
		if (LicenseChecker.getInstance().isNotEnterprise()) {
			BillingHelper.getInstance().addListener(this);
		}
		// The adapter is still null here on first creation, so the banner starts hidden until a
		// load fills the list.
		updateBanner();

		return fragment;
	}

	@Override
	protected void onCreateMenuItems(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.fp_items_navigation_menu, menu);

		// The add action is dropped until a cursor has loaded. onPrepareOptionsMenu then only enables or
		// hides it.
		if (!hasCursor()){
			menu.removeItem(R.id.action_add_item);
		}
	}

	private boolean hasCursor() {
		return adapter != null && adapter.getCursor() != null;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.action_refresh);
		if (refreshItem != null) {
			// Refresh stays disabled while a load is running, matching the guard in refresh.
			refreshItem.setEnabled(!loading);
		}
		MenuItem addItem = menu.findItem(R.id.action_add_item);
		if (addItem != null) {
			boolean enabled;

			try {
				enabled = FileProviderRegistry.getInstance().getProvider().isProviderInstalled(folder.getId());
			} catch (FPProviderNotFoundException e) {
				// A provider lookup failure disables and hides the add action rather than
				// propagating.
				Log.w("FPItemsNavigatorFgmnt", e);
				enabled = false;
			}
			addItem.setEnabled(enabled);
			addItem.setVisible(enabled);
		}

		MenuItem addFavorites = menu.findItem(R.id.action_favorite_add);
		MenuItem removeFavorites = menu.findItem(R.id.action_favorite_remove);

		boolean enabled;
		try {
			enabled = FileProviderRegistry.getInstance().getProvider().isProviderEnabled(folder.getId());
		} catch (FPProviderNotFoundException e) {
			Log.w("FPItemsNavigatorFgmnt", e);
			enabled = false;
		}

		// Both favorite actions are hidden when the provider is not enabled; otherwise exactly one
		// shows. For example, a favorite folder with an enabled provider shows only remove.
		if (addFavorites != null && removeFavorites != null) {
			boolean isFavorite = ServiceLocator.getSyncService().isFavorite(folder.getId());
			addFavorites.setVisible(!isFavorite && enabled);
			removeFavorites.setVisible(isFavorite && enabled);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_refresh) {
			refresh();
		} else if (itemId == R.id.action_add_item) {
			showAddItemDialog();
		} else if (itemId == R.id.action_favorite_add) {
			addFavorite(folder);
		} else if (itemId == R.id.action_favorite_remove) {
			removeFavorite(folder);
		}

		// Every selection, handled or not, is also passed on to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onFirstCreate() {
		adapter = new ItemsAdapter(getActivity(), this);
		viewHolder.listView.setAdapter(adapter);
		// Id 1 must match isCurrentLoader, or every result would be ignored.
		getLoaderManager().initLoader(1, null, this);
		super.onFirstCreate();
	}

	@Override
	protected String getScreenTitle() {
		return title;
	}

	@Override
	protected void onDestroyViewCleanup() {
		if (LicenseChecker.getInstance().isNotEnterprise()) {
			BillingHelper.getInstance().removeListener(this);
		}
	}

	@Override
	public Loader<CursorResult> onCreateLoader(int id, Bundle args) {
		loading = true;
		CursorSource query = FileProviderRegistry.getInstance().getQuery();
		loader = new FileCursorLoader(getActivity(), folder.getId(), query);
		loader.setCancelCallback(new AsyncLoader.CancelCallback() {
			@Override
			public void onCancel() {
				// Cancellation can arrive after the view is gone, so the view and the menu are
				// touched only while the view holder exists; the flag is reset in every case.
				if (viewHolder != null) {
					viewHolder.progressBar.setVisibility(View.GONE);
					invalidateMenu();
				}
				loading = false;
			}
		});

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<CursorResult> loader, CursorResult data) {
		// Results from a loader with any other id are ignored.
		if (isCurrentLoader(loader)) {
			showResult(data);
			viewHolder.progressBar.setVisibility(View.GONE);
			loading = false;
			invalidateMenu();
			updateBanner();
		}
	}

	private void showResult(CursorResult result) {
		if (result == null) {
			// A null result is treated as a cancelled load: nothing is shown, but the caller still
			// hides the progress bar and clears loading.
			Log.i("FPItemsNavigatorFgmnt", "FPItemsNavigatorResult is null. Is the loader canceled?");
		} else {
			FPException error = result.getError();
			if (error != null) {
				handleError(error);
			} else {
				adapter.swapCursor(result.getCursor());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<CursorResult> loader) {
		if (isCurrentLoader(loader)) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		if (cursor != null) {
			FPItem item = CursorItemMapper.itemFromCursor(cursor);

			AppServices.getInstance().getNavigator().routeElement(item, currentActivity()).execute2(getController());
		}
	}

	private boolean isCurrentLoader(Loader<CursorResult> loader) {
		return loader.getId() == 1;
	}

	private void handleError(FPException error) {
		// When the initial view is showing, the error replaces it in place; otherwise it is shown
		// as a dialog whose retry refreshes.
		if (isErrorVisible()) {
			if (error instanceof FPAuthenticationNeededException) {
				handleAuthError((FPAuthenticationNeededException)error);
			} else {
				showErrorView(error);
			}
		} else {
			CoreRegistry.getInstance().getDialogUi().handle(error, currentActivity(), folder.getId()
					, new ErrorHandler.RetryCallback() {
						@Override
						public void onRetry() {
							refresh();
						}
					}
			);
		}
	}

	private void showErrorView(FPException exception) {
		viewHolder.initialView.showException(exception, new ClickAction() {
			@Override
			protected void onAction() {
				refresh();
			}
		});
	}

	private <TActivity extends Activity & ActivityResultRegistry> void handleAuthError(FPAuthenticationNeededException exception) {
		TActivity activity = currentActivity();

		InitialViewRouter initialViewRouter = FileProviderRegistry.getInstance().getCoreComponent();

		try {
			// This fragment is passed as the CompletionCallback, so complete() refreshes once
			// authentication finishes.
			initialViewRouter.showInitialView(activity, viewHolder.initialView, folder.getId(), exception, this);
		} catch (FPProviderNotFoundException e) {
			// If the router's provider is missing, that exception is shown in place of the
			// original one.
			showErrorView(e);
		}
	}

	private <TActivity extends Activity & ActivityResultRegistry> TActivity currentActivity() {
		@SuppressWarnings("unchecked")
		TActivity activity = (TActivity)getActivity();
		return activity;
	}

	private void refresh() {
		// A refresh during a running load, or without a view, is dropped.
		if (!loading && viewHolder != null) {
			loader.reload();
			loading = true;
			invalidateMenu();
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			// An error shown in place switches back to its loading state while the reload runs.
			if (isErrorVisible()) {
				viewHolder.initialView.showLoading();
			}
		}
	}

	private void invalidateMenu() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
	}

	private boolean isErrorVisible() {
		return viewHolder.initialView.getVisibility() == View.VISIBLE;
	}

	@Override
	public void complete() {
		refresh();
	}

	private void showAddItemDialog() {
		new UploadController<>(folder.getId(), getResultHandler(), currentActivity()).execute2(getController());
	}

	private void updateBanner() {
		// For example, a free license with 3 rows shows the banner; a free license with no adapter
		// or no rows, and any paid license, hides it.
		int visibility = LicenseChecker.getInstance().isFree() && adapter != null && adapter.getCount() > 0 ? View.VISIBLE : View.GONE;
		viewHolder.bannerPanel.setVisibility(visibility);
	}

	@Override
	public void onPurchased() {
		LicenseChecker.getInstance().setForcedFree(true);
		// Restarting under the same id 1 keeps the new results passing isCurrentLoader, and
		// onCreateLoader sets loading again.
		getLoaderManager().restartLoader(1, null, this);
		updateBanner();
	}

	private void dismissPopup() {
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup is anchored to a row view, so it is closed when the configuration changes.
		dismissPopup();
	}

	@Override
	public void onOverflowClick(final FPItem item, View v) {
		popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Any item other than add counts as remove; the menu keeps only one of the two.
				if (menuItem.getItemId() == R.id.action_favorite_add) {
					addFavorite(item);
				} else {
					removeFavorite(item);
				}
				return true;
			}
		});
		popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu popupMenu) {
				// Clearing the field lets dismissPopup skip a popup that has already closed.
				ItemsNavigatorFragment.this.popupMenu = null;
			}
		});
		popupMenu.inflate(R.menu.fp_items);
		Menu menu = popupMenu.getMenu();
		// Exactly one favorite action remains, chosen by the item's current favorite state.
		if (ServiceLocator.getSyncService().isFavorite(item.getId())) {
			menu.removeItem(R.id.action_favorite_add);
		} else {
			menu.removeItem(R.id.action_favorite_remove);
		}
		popupMenu.show();
	}

	private void addFavorite(FPItem item) {
		CoreRegistry.getInstance().getDataHandler().begin(item, getContext());
	}

	private void removeFavorite(FPItem item) {
		CoreRegistry.getInstance().getDataHandler().end(item, getContext());
	}

	public static class ViewHolder {
		private CustomListView listView;
		private FPInitialView initialView;
		private ProgressBar progressBar;
		private SubscriptionPanelView bannerPanel;
	}
}
