/*
 * Starts a purchase of a fixed subscription product through the billing helper.
 */
package com.lorvotor.shareplus.ui.command;

import android.app.Activity;
import android.content.res.Resources;

import com.billing.BillingHelper;
import com.lorvotor.shareplus.R;

public class SubscribeCommand extends BaseCommand {

    @Override
    public final String getTitle(Resources resources) {
        return resources.getString(R.string.action_subscribe);
    }

    @Override
    public final CommandType getType() {
        return CommandType.Subscribe;
    }

    @Override
    public final void execute2(CommandContext commandContext) {
        // The command context must hold an Activity, or this cast throws a ClassCastException.
        Activity activity = (Activity) commandContext.getContext();
        // The product id is passed unchanged as a literal.
        BillingHelper.getInstance().purchaseSubscription(activity, "shareplus.subscription.pro.yearly.17_99");
    }
}
