/*
 * Shows a Nintex form in a web view and hands its behavior to a WebFormHandler that FormModel
 * builds from the launch arguments. The fragment feeds that handler from the options menu, from
 * the web client's page-load and request callbacks, and from a JavaScript bridge. When the form is
 * not editable, the fragment listens on the shared ObserverRegistry for edits to the same item,
 * then reloads the page and updates the title on resume. When the form is editable, back and up
 * navigation go through an unsaved-changes dialog.
 */
package com.lorvotor.shareplus.ui.nintex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.BaseWebViewerFragment;
import com.lorvotor.shareplus.ui.ConfirmCallback;
import com.lorvotor.shareplus.ui.model.form.FormArgs;
import com.lorvotor.shareplus.ui.model.form.FormModel;
import com.lorvotor.shareplus.ui.model.form.WebFormHandler;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.utils.ObserverRegistry;

import java.net.URI;
import java.util.Observable;
import java.util.Observer;

public final class NintexFormFragment extends BaseWebViewerFragment implements WebFormHandler.FormCallback {
	/**
	 * Set in onInitialize. shouldLoadDocument, the menu, navigation and web client callbacks all
	 * dereference it.
	 */
	private WebFormHandler form;

	private String pageTitle;
	private String splusId;
	private boolean formEdited;
	private Observer formEditedObserver;
	
	public NintexFormFragment() {
		super("WebNintexFormFragment", "Nintex Form", false);
	}

	/**
	 * The keys must match the ones onInitialize reads back.
	 */
	public static NintexFormFragment newInstance(URI site, String url, String splusId, String title, int action, String model) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("siteUrl", site);
		bundle.putString("targetUrl", url);
		bundle.putSerializable("splusId", splusId);
		bundle.putString("title", title);
		bundle.putInt("action", action);

		bundle.putString("model", model);
		NintexFormFragment fragment = new NintexFormFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected boolean shouldLoadDocument() {
		return form.isOnPremises();
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		String model = null;
		int action = 0;

		Bundle args = getArguments();
		if (args != null) {
			action = args.getInt("action");
			assignDocument((URI)args.getSerializable("siteUrl"));
			setUrl(args.getString("targetUrl"));

			splusId = (String)args.getSerializable("splusId");
			pageTitle = args.getString("title");
			formEdited = false;

			model = args.getString("model");
		}

		ObserverRegistry registry = ApiRegistry.getInstance().getHelper();
		// With no arguments, the form is built from a null model, action 0 and a null splusId.
		form = FormModel.createForm(new FormArgs(model, action, splusId, getDocument(), registry, this, getActivity()));

		this.setHasOptionsMenu(true);
		observeFormEdits();
		form.saveForm();
	}

	@Override
	@SuppressLint("AddJavascriptInterface")
	protected void onContentReady(Bundle savedInstanceState) {
		// The name javascriptAccessor is what NintexPopupCheck's script calls. WebView invokes
		// bridge methods on a background thread, not on the UI thread.
		getWebView().addJavascriptInterface(new NintexFormJsBridge(), "javascriptAccessor");
	}

	@Override
	public void onDestroyView() {
		getWebView().removeJavascriptInterface("javascriptAccessor");
		super.onDestroyView();
	}

	private void observeFormEdits() {
		// Only non-editable forms listen. An event whose item label equals splusId marks the page
		// for reload and takes that item's title.
		if (!form.isEditable()) {
			formEditedObserver = new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					SharePointItem formItem = (SharePointItem)data;
					if (formItem.getLabel().equals(splusId)) {
						formEdited = true;
						pageTitle = formItem.getTitle();
					}
				}
			};
			ApiRegistry.getInstance().getHelper().addObserver("SharePoint::FormEdited", formEditedObserver);
		}
	}

	@Override
	public void onDestroy() {
		if (formEditedObserver != null) {
			ApiRegistry.getInstance().getHelper().removeObserver("SharePoint::FormEdited", formEditedObserver);
			formEditedObserver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onFragmentResumed() {
		// The reload happens once per resume after an edit event, because the flag is reset right
		// after it.
		if (formEdited && getWebView() != null && getUrl() != null) {
			getWebView().loadUrl(getUrl());
			formEdited = false;
		}

		updateTitle();
	}

	private void updateTitle() {
		Activity activity = getActivity();
		if (activity != null && activity.getActionBar() != null) {
			activity.getActionBar().setTitle(pageTitle);
		}
	}

	@Override
	public boolean consumesBackPress() {
		// When the form is editable, the press is always consumed and the dialog decides.
		// Confirming steps back in web history or, when that is not possible, finishes the host.
		boolean consumed = true;
		if (form.isEditable()) {
			showUnsavedChangesDialog(new ConfirmCallback() {
				@Override
				public void onConfirm() {
					if (!goBackIfPossible()) {
						finishHost();
					}
				}
			});
		} else {
			// Returns whatever goBackIfPossible reports, so false leaves the press to the host.
			consumed = goBackIfPossible();
		}

		return consumed;
	}

	@Override
	public boolean isUpNavigationHandled() {
		// When editable, the fragment claims up navigation and finishes the host only after
		// confirmation. Otherwise it returns false, so the default up handling runs.
		if (form.isEditable()) {
			showUnsavedChangesDialog(new ConfirmCallback() {
				@Override
				public void onConfirm() {
					finishHost();
				}
			});
			return true;
		}

		return false;
	}

	private void showUnsavedChangesDialog(ConfirmCallback callback) {
		Dialogs.showConfirmation(getActivity(),
			R.string.edit_unsave_changes_dialog_title,
			R.string.edit_unsave_changes_dialog_msg,
			R.string.edit_unsave_changes_dialog_exit,
			R.string.edit_unsave_changes_dialog_continue_editing,
			callback);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.web_nintex_forms_menu, menu);

		// Exactly one of the two menu groups stays visible, chosen by whether the form is
		// editable.
		if (form.isEditable()) {
			menu.setGroupVisible(R.id.group_view_mode, false);
		} else {
			menu.setGroupVisible(R.id.group_edit_mode, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = false;

        // Done saves through the handler using the current web view, and edit_form opens the item.
        // Any other id goes to the superclass.
        if (item.getItemId() == R.id.done) {
			form.saveFormState(getWebView());
		} else if (item.getItemId() == R.id.edit_form) {
			form.openItem();
		} else {
            callSuper = true;
        }
        if (callSuper) {
            return super.onOptionsItemSelected(item);
        }
        else
            return true;
	}

	@Override
	public void onCompleted() {
		Activity activity = getActivity();
		// getActivity is null once the fragment is detached, so a late completion is ignored.
		if (activity != null) {
			activity.finish();
		}
	}

	@Override
	protected BrowserWebViewClient createWebViewClient() {
		return new NintexFormWebClient();
	}

	private class NintexFormWebClient extends BrowserWebViewClient {
		@Override
		public void onPageLoaded(WebView view, String url) {
			form.onPageFinished(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return form.interceptRequest(view, url);
		}
	}

	private class NintexFormJsBridge {
		@JavascriptInterface
		public final void booleanCallback(boolean result) {
			// Called from page script through javascriptAccessor, for example by
			// NintexPopupCheck's commit-popup test.
			form.onDialogResult(result);
		}
	}
}
