/*
 * Setters through which a command receives the item, parent folder, file name and activity it will
 * act on.
 */
package com.lorvotor.shareplus.ui.command;

import android.app.Activity;

import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SpList;

public interface CommandTarget extends Command {

    void setItem(ContentType item);

    void setFolder(SpList folder);

    void setFileName(String name);

    void setActivity(Activity activity);
}
