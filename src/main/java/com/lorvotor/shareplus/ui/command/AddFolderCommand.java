/*
 * Asks the user for a folder name and creates that folder on the server in the background. The
 * caller sets the parent list, the content type item, the extra name, the activity and the
 * listener, and then execute2 opens a dialog whose OK button stays disabled while the text is
 * empty. AddFolderClickListener checks the trimmed name against a set of forbidden characters. A
 * valid name starts an AddFolderTask and an invalid one shows an error dialog. The task shows a
 * progress dialog through FolderTask, and on success it disposes the listener.
 */
package com.lorvotor.shareplus.ui.command;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.Disposable;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;
import com.lorvotor.shareplus.ui.util.Dialogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddFolderCommand extends BaseCommand implements CommandTarget {

    /**
     * AddFolderTask reads its id as an argument to createFolder, so it must be set before OK is
     * pressed.
     */
    ContentType folder;

    SpList parent;

    /**
     * Set through setFileName and sent to the server next to the typed name; it is not the name
     * the user enters.
     */
    String folderName;

    /**
     * Owner of the progress and error dialogs that FolderTask and AddFolderTask show.
     */
    Activity activity;

    private AsyncOperation<String, Void, ServerResponse> asyncTask;

    /**
     * The name dialog, shared by the text watcher, the OK listener and the cancel button of the
     * error dialog, which all act on it.
     */
    CustomAlertDialogWrapper dialog;

    /**
     * AddFolderTask disposes it only when the server reports success.
     */
    Disposable listener;

    @Override
    public final String getTitle(Resources r) {
        return r.getString(R.string.add_folder);
    }

    @Override
    public final CommandType getType() {
        return CommandType.AddFolder;
    }

    @Override
    public final void execute2(CommandContext commandContext) {
        showNameDialog(commandContext.getContext());
    }

    @Override
    public final void setItem(ContentType item) {
        this.folder = item;
    }

    @Override
    public final void setFolder(SpList folder) {
        this.parent = folder;
    }

    @Override
    public final void setFileName(String name) {
        this.folderName = name;
    }

    @Override
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    public final void setListener(Disposable listener) {
        this.listener = listener;
    }

    void createFolder(String name) {
        // A new task is built on each call, so pressing OK again after a failure starts a fresh
        // operation.
        asyncTask = createTask();
        asyncTask.execute(name);
    }

    @SuppressLint("InflateParams")
    private void showNameDialog(Context context) {

        CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_item_folder_custom_dialog, null);
        TextWatcher watcher = createNameWatcher();
        EditText text = (EditText) layout.findViewById(R.id.add_folder_name_text);
        text.addTextChangedListener(watcher);

        builder.setTitleResId(R.string.add_folder_dialog_title).setCustomView(layout);
        builder.setPositiveButton(R.string.add_folder_dialog_ok, new AddFolderClickListener(this, text, context));
        builder.setNegativeButton(R.string.cancel, null);
        dialog = builder.create();
        dialog.show();
        dialog.bindPositiveButton();
        // OK starts disabled, and the watcher below enables it once the field holds at least one
        // character.
        dialog.setPositiveEnabled(false);
    }

    private TextWatcher createNameWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the dialog field when the text changes, which happens after it has been
                // assigned. Only the length is checked, so spaces alone enable OK, and isValidName
                // rejects them later.
                if (s.length() > 0) {
                    dialog.setPositiveEnabled(true);
                } else {
                    dialog.setPositiveEnabled(false);
                }

            }
        };
    }

    final boolean isValidName(String newName) {
        // Accepts one or more characters, none of which is ~ " # % & * : < > ? / { | } or a dot.
        // For example, Q1 Reports matches, while a.b and an empty string do not.
        String p = "^[^~\"#%&*:<>?/\\{|}.]+$";
        Pattern pattern = Pattern.compile(p);
        Matcher matcher = pattern.matcher(newName);
        return matcher.matches();
    }

    void showInvalidNameError(Context context) {
        CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(context);
        builder.setTitleResId(R.string.add_folder_error_dialog_title);
        builder.setMessageResId(R.string.add_folder_error_invalid_name_message);
        // Rename has no listener and does nothing to the name dialog, which is left for another
        // attempt.
        builder.setPositiveButton(R.string.add_folder_dialog_rename, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the error also closes the name dialog, so the command ends without
                // creating anything.
                AddFolderCommand.this.dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Creates the task that adds the folder.
     */
    private FolderTask<String, ServerResponse> createTask() {
        return new AddFolderTask(this);
    }

     /**
      * Inner rather than static, so it reads the command's activity. Its callbacks are final,
      * which leaves subclasses to supply the operation and the success handling.
      */
     abstract class FolderTask<Params, Result> extends AsyncOperation<Params, Void, Result> {

        private ProgressDialog progressDialog;

        @Override
        protected final void onStarted() {
            progressDialog = Dialogs.showProgress(activity, R.string.adding_folder);
        }

        @Override
        protected final void onDone(boolean success, Result result, DataManagerException error) {
            // Closes the progress dialog opened in onStarted and drops the reference before
            // delegating to AsyncOperation.
            progressDialog.dismiss();
            progressDialog = null;
            super.onDone(success, result, error);
        }

        @Override
        protected final void onFailure(DataManagerException e) {
            Dialogs.showError(activity, e, null);
        }
    }
}
