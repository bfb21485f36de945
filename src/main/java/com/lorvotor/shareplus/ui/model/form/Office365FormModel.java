/*
 * Web form handler for the office365 form type. It registers through FACTORY and keeps the site
 * settings from FormArgs. On each finished page it hides the page chrome and, when the form is
 * editable, runs a script whose boolean result goes to a JavaScript bridge. A true dialog result
 * runs showForm again, which publishes the add or edit event and completes the callback.
 */
package com.lorvotor.shareplus.ui.model.form;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.auth2.WebAuthListener;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.nintex.NintexScripts;
import com.lorvotor.shareplus.webauth.LoginListener;
import com.lorvotor.utils.WebViewUtils;

public class Office365FormModel extends FormModel
{
  /**
   * Pass FACTORY to FormModel.registerFormType so that createForm can map "office365" to this
   * class.
   */
  public static final FormTypeFactory FACTORY = new FormTypeFactory()
  {
    @Override
    public WebFormHandler instantiate(FormArgs args)
    {
      return new Office365FormModel(args);
    }

    @Override
    public String getFormTypeName()
    {
      return "office365";
    }
  };

  private final SiteSettings item;

  public Office365FormModel(FormArgs args)
  {
    super(args.getMode(), args.getItemUri(), args.getTracker(), args.getCallback(), args.getContext());

    item = args.getItem();
  }

  @Override
  public final void saveForm()
  {
    // Without site settings, saving does nothing.
    if (item != null)
    {
      saveItem(item);
    }
  }

  @Override
  public final boolean isOnPremises()
  {
    return false;
  }

  private static void saveItem(SiteSettings item)
  {
    // A login is requested only when the authenticator is a LoginListener; any other result is
    // dropped.
    WebAuthListener listener = ServiceLocator.getSvcCache().createAuthenticator(item);
    if (listener instanceof LoginListener)
    {
      ((LoginListener)listener).onLoginRequired(item);
    }
  }

  @Override
  public final void saveFormState(WebView webView)
  {
    NintexScripts.clickSaveButton(webView);
  }

  @Override
  public final WebResourceResponse interceptRequest(WebView webView, String uri)
  {
    // No requests are intercepted, so the WebView loads every resource itself.
    return null;
  }

  @Override
  public final void onDialogResult(boolean updated)
  {
    closeIfSaved(updated);
  }

  private void closeIfSaved(boolean saved)
  {
    // An unsaved result leaves the form as it is; a saved one goes through showForm, where the
    // mode picks the add event or the item reload.
    if (saved)
    {
      showForm();
    }
  }

  @Override
  protected final void bindWebView(WebView webView)
  {
    NintexScripts.hideChrome(webView);
  }

  @Override
  public final void onPageFinished(WebView webView, String url)
  {
    bindWebView(webView);

    if (isEditable())
    {
      // The result goes to window.javascriptAccessor.booleanCallback and is true when either the
      // indexOf test or the regex search finds a match in the page body.
      WebViewUtils.loadJavascript(webView,
        "window.javascriptAccessor.booleanCallback(document.body.innerHTML.indexOf(\"" +
        "" +
        "" +
        "{target.postMessage(\'CloseDialog\', \'*\');}else {target.postMessage(\'NavigateParent=\' + source, \'*\');}" +
        "</script>\") " +
        ">= 0 || document.body.innerHTML.search(/target\\.postMessage\\(\\\'CloseDialog\\\'\\,\\ \\\'\\*\\\'\\)\\;\\s*\\<\\/script\\>/) >= 0)");
    }
  }
}
