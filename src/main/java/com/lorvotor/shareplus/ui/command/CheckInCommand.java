/*
 * Shows a check-in dialog for the item given through setItem. A custom layout is inflated into the
 * dialog and bound to a CheckInController, and pressing OK runs the controller's checkIn, while
 * cancel only closes the dialog.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.util.CheckInController;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper.CustomAlertBuilder;
import com.lorvotor.shareplus.ui.util.Dialogs;

public class CheckInCommand extends BaseCommand implements SharePointItemCommand {
    private SharePointItem item;

    @Override
    public final String getTitle(final Resources resources) {
        return resources.getString(R.string.check_in);
    }

    @Override
    public final CommandType getType() {
        return CommandType.CheckIn;
    }

    @Override
    public final void execute2(final CommandContext context) {
        showCheckInDialog(context.getContext());
    }

    @Override
    public final void setItem(final SharePointItem value) {
        this.item = value;
    }

    public final void showCheckInDialog(final Context ctx) {
        final CustomAlertBuilder dialogBuilder = new CustomAlertBuilder(ctx);
        dialogBuilder.setIconResId(R.drawable.ic_action_upload);
        dialogBuilder.setTitle(ctx.getString(R.string.checkIn));
        // A null listener means cancel only closes the dialog and starts no action.
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);

        LayoutInflater inflater2 = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog builder takes it as its custom view.
        View checkInDialog = inflater2.inflate(R.layout.check_in_dialog, null);

        dialogBuilder.setCustomView(checkInDialog);

        // The controller is built from the same inflated view the dialog shows, and it gets the
        // item that was set before execute2 ran.
        final CheckInController ch = new CheckInController(ctx, this.item, checkInDialog);

        Dialogs.showActionDialog(dialogBuilder, android.R.string.ok, new ClickAction() {
            @Override
            protected void onAction() {
                ch.checkIn();
            }
        });
    }
}
