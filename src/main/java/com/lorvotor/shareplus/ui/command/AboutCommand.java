/*
 * Opens an in-app web viewer on the bundled legal notices page. The viewer's title is the app
 * label and version, or a string resource when that text is empty.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.WebViewerActivity;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.Utilities;

public class AboutCommand extends BaseCommand {
    @Override
    public final String getTitle(Resources resources) {
        return resources.getString(R.string.about);
    }

    @Override
    public final CommandType getType() {
        return CommandType.AboutSharePlus;
    }

    @Override
    public final void execute2(CommandContext commandContext) {
        Context appContext = commandContext.getContext();
        String title;
        try {
            // A NameNotFoundException is rethrown unchecked, so a failed lookup ends the command
            // instead of falling back to the default title.
            title = Utilities.getAppLabelAndVersion(appContext);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (TextUtils.isEmpty(title))
            title = ResourceStrings.getString2(R.string.about_shareplus);
        // The viewer reads the page address from the "TargetUrl" extra and its heading from the
        // "Title" extra.
        Intent intent = new Intent(appContext, WebViewerActivity.class);
        intent.putExtra("TargetUrl", getLegalNoticesUrl(appContext));
        intent.putExtra("Title", title);
        appContext.startActivity(intent);
    }

    private String getLegalNoticesUrl(Context appContext) {
        // the resource name has the form "package:type/name"; only the part after the colon is kept
        String resourceName = appContext.getResources().getResourceName(R.raw.legal_notices);
        // For a resource name like "pkg:raw/legal_notices", the kept part is "raw/legal_notices",
        // so the returned address ends in "raw/legal_notices.html".
        return "file:///android_res/" + resourceName.substring(resourceName.indexOf(":") + 1) + ".html";
    }
}
