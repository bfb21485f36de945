/*
 * Abstracts starting an activity for an intent from a context.
 */
package com.lorvotor.shareplus.intent;

import android.content.Context;
import android.content.Intent;

public interface ActivityLauncher {

    void launch(Context context, Intent intent);

}
