/*
 * Web form handler for the onPremises form type. On each finished page it asks the page to load a
 * script from a fixed path, and interceptRequest answers requests for that path with the bundled
 * NintexFormsOnPremises.js asset. A page whose URL path holds the form token, or a true dialog
 * result, ends the form through showForm when the mode is editable. Any other page gets a
 * commit-popup check.
 */
package com.lorvotor.shareplus.ui.model.form;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorvotor.shareplus.ui.nintex.NintexPopupCheck;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.utils.WebViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public final class OnPremisesFormModel extends FormModel
{
  public static final FormTypeFactory FACTORY = new FormTypeFactory()
  {
    @Override
    public WebFormHandler instantiate(FormArgs args)
    {
      return new OnPremisesFormModel(args);
    }

    @Override
    public String getFormTypeName()
    {
      return "onPremises";
    }
  };

  /**
   * Private, so instances come only from FACTORY through createForm.
   */
  private OnPremisesFormModel(FormArgs args)
  {
    super(args.getMode(), args.getItemUri(), args.getTracker(), args.getCallback(), args.getContext());
  }

  @Override
  public boolean isOnPremises()
  {
    return true;
  }

  /**
   * Does nothing for this form type; saving runs through the page script called in saveFormState.
   */
  @Override
  public void saveForm()
  {
  }

  @Override
  public void saveFormState(WebView webView)
  {
    WebViewUtils.loadJavascript(webView, "SPlus.Nintex.Utils.save();");
  }

  @Override
  protected void bindWebView(WebView webView)
  {
    WebViewUtils.loadScriptUrl(webView, "/forms.example/NintexFormsOnPremises.js");
  }

  @Override
  public WebResourceResponse interceptRequest(WebView webView, String uri)
  {
    WebResourceResponse response = null;
    // Only the fixed script path is served locally; any other URI returns null, so the WebView
    // fetches it as usual.
    if (uri.endsWith("/forms.example/NintexFormsOnPremises.js"))
    {
      InputStream input;
      try
      {
        input = webView.getContext().getAssets().open("NintexFormsOnPremises.js");
      }
      catch (IOException e)
      {
        // A missing asset is logged and null is returned, so the WebView requests the path from
        // the server.
        ExceptionLogger.logError("NintexOnPremisesFormModel", e);
        return response;
      }

      response = new WebResourceResponse("text/javascript", "utf-8", input);
    }

    return response;
  }

  @Override
  public void onDialogResult(boolean updated)
  {
    if (updated)
    {
      showFormIfEditable();
    }
  }

  private void showFormIfEditable()
  {
    // In read-only modes the token page and the dialog result are ignored.
    if (isEditable())
    {
      showForm();
    }
  }

  @Override
  public void onPageFinished(WebView webView, String url)
  {
    bindWebView(webView);

    // A path carrying the form token finishes the form.
    URL form = null;
    try
    {
      form = new URL(url);
    }
    catch (MalformedURLException e)
    {
      // A malformed URL is logged and leaves form null, which falls through to the commit-popup
      // check.
      ExceptionLogger.logError("NintexOnPremisesFormModel", e);
    }
    if (form != null && form.getPath().contains("com.lorvotor.shareplus.onPremisesNintexFormToken"))
    {
      showFormIfEditable();
    }
    else
    {
      NintexPopupCheck.checkCommitPopup(webView);
    }
  }
}
