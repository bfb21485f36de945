package com.lorvotor.shareplus.ui.model.form;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Callbacks for a form shown in a web view. FormModel supplies the shared add and edit flow.
 */
public interface WebFormHandler
{
  void saveForm();

  boolean isOnPremises();

  void saveFormState(WebView webView);

  WebResourceResponse interceptRequest(WebView webView, String uri);

  void onDialogResult(boolean updated);

  void onPageFinished(WebView webView, String url);

  /**
   * Checks if the form is in add or edit mode.
   *
   * @return true, if editable.
   */
  boolean isEditable();

  /**
   * Loads the form's item and opens it.
   */
  void openItem();

  interface FormCallback
  {
    /**
     * Runs once a form is added or its item is loaded for editing.
     */
    void onCompleted();
  }
}
