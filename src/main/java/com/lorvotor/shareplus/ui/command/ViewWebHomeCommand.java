/*
 * Shows the web home for a site by handing a page and the site settings to a new WebHomeFragment.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.WebHomeFragment;

/**
 * Represents the view command to open the Web Home
 */
public class ViewWebHomeCommand extends FragmentCommand {

    /**
     * Passed to the fragment as its folder and set through setPage before execute2.
     */
    private SiteLibrary page;

    /**
     * Passed to the fragment as its account. Fields that were never set reach the fragment as
     * null.
     */
    private SiteSettings site;

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getType()
     */
    @Override
    public final CommandType getType() {
        return CommandType.ViewWebHome;
    }

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#execute2(com.lorvotor.shareplus.ui.command.CommandContext)
     */
    @Override
    public final void execute2(CommandContext commandContext) {
        WebHomeFragment fragment = new WebHomeFragment();
        fragment.setFolder(this.page);
        fragment.setAccount(this.site);
        showFragment(fragment, commandContext);
    }

    public final void setSite(SiteSettings value) { this.site = value; }

    public final void setPage(SiteLibrary value) {
        this.page = value;
    }

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getTitle()
     */
    @Override
    public final String getTitle(Resources r) {
        return r.getString(R.string.view_web);
    }
}
