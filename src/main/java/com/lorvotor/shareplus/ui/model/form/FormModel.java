/*
 * Shared base for web form handlers: subclasses register a factory under a form type name, and
 * createForm looks that name up in a static map and instantiates the handler from FormArgs. Each
 * instance keeps its mode, item URI, observer registry, callback and context. showForm either
 * publishes a form-added event or loads the item in the background and publishes a form-edited
 * event, then completes the callback. openItem loads the same item and opens it through the app
 * preferences, with a progress dialog shown for the length of each load.
 */
package com.lorvotor.shareplus.ui.model.form;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.utils.ObserverRegistry;
import com.lorvotor.utils.SpIdentifiers;

import java.util.HashMap;

public abstract class FormModel implements WebFormHandler
{
  /**
   * getFormTypeName gives the key under which the factory is stored, and createForm later calls
   * instantiate on the factory found under that key.
   */
  public interface FormTypeFactory
  {
    String getFormTypeName();

    WebFormHandler instantiate(FormArgs args);
  }

  /**
   * Static and shared by all forms, so a type must be registered before createForm is asked for
   * it.
   */
  private static HashMap<String, FormTypeFactory> formTypes = new HashMap<>();


  private final int mode;
  private final String itemUri;
  private final ObserverRegistry tracker;
  private final FormCallback callback;
  private final Context context;

  protected FormModel(int mode, String itemUri, ObserverRegistry tracker, FormCallback callback, Context context)
  {
    this.mode = mode;
    this.itemUri = itemUri;
    this.tracker = tracker;
    this.callback = callback;
    this.context = context;
  }

  @Override
  public final boolean isEditable()
  {
    // Only modes 0 and 1 count as editable; any other mode is read-only here, yet showForm still
    // loads the item for it.
    return mode == 0 || mode == 1;
  }

  // Mode 0 adds a new item; any other mode edits the existing one.
  protected final void showForm()
  {
    if (mode == 0)
    {
      notifyFormAdded();
    }
    else
    {
      loadItemForEdit(itemUri);
    }
  }

  private void notifyFormAdded()
  {
    // The add event has no payload, and the callback runs at once with no background work.
    tracker.publish("SharePoint::FormAdded", null);
    callback.onCompleted();
  }

  private void loadItemForEdit(final String uri)
  {
    new AsyncOperation<Void, Void, SharePointItem>()
    {
      private ProgressDialog dialog;

      @Override
      protected void onStarted()
      {
        // The dialog created here is dismissed in both onSuccess and onFailure.
        dialog = Dialogs.showProgress(context, R.string.loading, (DialogInterface.OnCancelListener)null);
      }

      @Override
      protected SharePointItem runOperation(SyncMode syncMode, Void... params) throws DataManagerException
      {
        // Always loads with an offline sync mode, whatever syncMode runOperation receives.
        return ServiceLocator.getSyncService().loadItem(
          SpIdentifiers.getSecondSegment(uri), SpIdentifiers.getThirdSegment(uri), SyncMode.createOffline()
        );
      }

      @Override
      protected void onSuccess(SharePointItem result)
      {
        dialog.dismiss();
        // A null item only closes the dialog: no event is published and the callback does not run.
        if (result != null)
        {
          // The loaded item is the event payload, and it is published before the callback
          // completes.
          tracker.publish("SharePoint::FormEdited", result);
          callback.onCompleted();
        }
      }

      @Override
      protected void onFailure(DataManagerException exception)
      {
        // A failed load closes the dialog and shows the error; the callback never runs on this path.
        dialog.dismiss();
        Dialogs.showError(context, exception, null);
      }
    }.executeOn(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public final void openItem()
  {
    new AsyncOperation<Void, Void, SharePointItem>()
    {
      private ProgressDialog dialog;

      @Override
      protected void onStarted()
      {
        dialog = Dialogs.showProgress(context, R.string.loading, (DialogInterface.OnCancelListener)null);
      }

      @Override
      protected SharePointItem runOperation(SyncMode syncMode, Void... params) throws DataManagerException
      {
        // The second and third segments of the item URI identify the item to load.
        return ServiceLocator.getSyncService().loadItem(
          SpIdentifiers.getSecondSegment(itemUri), SpIdentifiers.getThirdSegment(itemUri), SyncMode.createOffline()
        );
      }

      @Override
      protected void onSuccess(SharePointItem result)
      {
        dialog.dismiss();
        if (result != null)
        {
          // A null result does nothing here, and failures show an error dialog, as in the edit
          // load.
          AppServices.getInstance().getPreferences().openItem(context, result);
        }
      }

      @Override
      protected void onFailure(DataManagerException exception)
      {
        dialog.dismiss();
        Dialogs.showError(context, exception, null);
      }
    }.executeOn(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static WebFormHandler createForm(FormArgs args)
  {
    // An unregistered form type gives a null factory, and the next call then throws a
    // NullPointerException.
    FormTypeFactory factory = formTypes.get(args.getFormType());
    return factory.instantiate(args);
  }

  public static void registerFormType(FormTypeFactory factory)
  {
    // Registering a second factory under the same name replaces the first.
    formTypes.put(factory.getFormTypeName(), factory);
  }

  /**
   * Prepares the loaded page; both subclasses call this from onPageFinished.
   */
  protected abstract void bindWebView(WebView webView);
}
