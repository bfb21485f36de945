/*
 * Lets the user sign in to a Dropbox account again after a provider call reports that
 * authentication is needed. authenticate shows the error in a dialog, and authenticateInitialView
 * shows it inside the initial view. The continue action of either one leads to launchAddSource.
 * That method registers a one-shot result listener on the activity and starts the add-source
 * screen, and the callback is completed only when the same account comes back.
 */
package com.lorvotor.fileprovider.core.dropbox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.callbacks.AuthenticationHandler;
import com.lorvotor.fileprovider.callbacks.InitialViewAuthHandler;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.fileprovider.core.ErrorHandlerRegistry;
import com.lorvotor.fileprovider.core.SmbInputValidator;
import com.lorvotor.fileprovider.core.dropbox.ui.FPAddDropboxSourceActivityDbApp;
import com.lorvotor.fileprovider.core.dropbox.ui.FPAddDropboxSourceActivityWebView;
import com.lorvotor.fileprovider.core.dropbox.util.DropboxAppChecker;
import com.lorvotor.fileprovider.ui.FPInitialView;
import com.lorvotor.shareplus.R;
import com.lorvotor.ui.ActionItem;
import com.lorvotor.ui.ErrorInfo;
import com.lorvotor.utils.ResourceStrings;

public final class DropboxReauthHandler implements AuthenticationHandler, InitialViewAuthHandler {
  private ErrorDisplay errorDisplay;
  private DropboxSourceStore sourceStore;

  public DropboxReauthHandler(ErrorDisplay errorDisplay, DropboxSourceStore sourceStore) {
    this.errorDisplay = errorDisplay;
    this.sourceStore = sourceStore;
  }

  @Override
  public <TActivity extends Activity & ActivityResultRegistry> void authenticate(
      final TActivity act, final String path, final FPAuthenticationNeededException refreshException,
      final CompletionCallback cb) {

    // The dialog's continue button is the only path from here to re-authentication; if the user
    // never presses it, the callback is never completed.
    errorDisplay.showError(act, refreshException, R.string.$continue,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            launchAddSource(path, act, cb);
          }
        }, true);
  }

  @Override
  public <TActivity extends Activity & ActivityResultRegistry> void authenticateInitialView(
      final TActivity act, final FPInitialView view, final String path,
      final FPAuthenticationNeededException authNeededException, final CompletionCallback cb) {
    // The registry handler found for this exception supplies the icon and title; the message is
    // the exception's own localized text.
    SmbInputValidator eh = ErrorHandlerRegistry.getInstance()
        .findHandler(authNeededException);
    int iconResId = eh.getIconResId();
    String title = ResourceStrings.getString2(eh.getTitleResId(), new Object[0]);
    String content = authNeededException.getLocalizedMessage();
    ActionItem ai = new ActionItem(R.string.$continue,
        new View.OnClickListener() {
          @Override public void onClick(View v) {
            launchAddSource(path, act, cb);
          }
        });

    view.setErrorInfo(new ErrorInfo(iconResId, title, content, null, ai, null));
  }

  private <TActivity extends Activity & ActivityResultRegistry> void launchAddSource(
      String path, TActivity act, CompletionCallback cb) {
    PathUtils.PathParts parsedPath = PathUtils.parsePath(path);
    // The name part of the parsed path serves as the desired uid, and both the started screen and
    // the result listener use it.
    final String desiredUId = parsedPath.getName();
    // The listener is registered before startActivityForResult, and request code 1 links the two,
    // so changing one code means changing the other.
    ActivityResultListener listener = createResultListener(act, cb, desiredUId);
    act.addListener(listener);

    Intent intent = new Intent(act, selectAddActivity());
    intent.putExtra("DesiredUId", desiredUId);
    intent.putExtra("ExtraUIds", sourceStore.getSourceNames().toArray());
    act.startActivityForResult(intent, 1);
  }

  private <TActivity extends Activity & ActivityResultRegistry> ActivityResultListener createResultListener(
      final TActivity act, final CompletionCallback cb, final String desiredUId) {
    return new ActivityResultListener() {
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for request code 1 removes this listener, whatever its outcome, so a
        // cancelled or mismatched sign-in leaves the callback uncompleted.
        if (requestCode == 1) {
          if (resultCode == Activity.RESULT_OK) {
            String resultUId = data.getStringExtra("DesiredUId");
            // A successful sign-in to an account other than the desired uid does not complete the
            // callback.
            if (desiredUId.equals(resultUId)) {
              cb.complete();
            }
          }

          act.removeListener(this);
        }
      }
    };
  }

  private Class<?> selectAddActivity() {
    // Picks the add-source screen that uses the installed Dropbox app when it is present, and the
    // WebView sign-in screen otherwise.
    return DropboxAppChecker.isDropboxInstalled()
        ? FPAddDropboxSourceActivityDbApp.class
        : FPAddDropboxSourceActivityWebView.class;
  }
}
