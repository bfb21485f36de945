/*
 * Handles OK in the add-folder name dialog: the trimmed name either starts folder creation and
 * closes the dialog, or opens the invalid-name error without closing the dialog here.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

class AddFolderClickListener implements android.content.DialogInterface.OnClickListener {
    final AddFolderCommand command;

    final EditText text;

    final Context context;

    AddFolderClickListener(AddFolderCommand addCmd, EditText txt, Context ctx) {
        command = addCmd;
        text = txt;
        context = ctx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Trimming turns an entry of only spaces into an empty string, which then fails
        // validation.
        String newName = text.getText().toString().trim();

        if (command.isValidName(newName)) {
            command.createFolder(newName);
            command.dialog.dismiss();
        } else {
            command.showInvalidNameError(context);
        }
    }
}
