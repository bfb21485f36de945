/*
 * Opens the search screen under the fragment tag "Search". As a site-dependent command, its
 * default run happens only when at least one site exists.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.ui.SearchFragment;

public class SearchCommand extends SiteDependentCommand {

    @Override
    public final CommandType getType() {
        return CommandType.Search;
    }

    @Override
    public final void doExecute(CommandContext commandContext) {
        // The default run passes no library, no query and fragment action 0.
        search(commandContext, null, null, 0);
    }

    /**
     * Public so other commands can open search with a library and query directly. A call here
     * bypasses the site check in execute2.
     */
    public final void search(CommandContext commandContext, SiteLibrary library, String query, int fragmentAction) {
        Fragment search = SearchFragment.newInstance(library, query, fragmentAction);
        showFragmentWithTag(search, "Search", commandContext);
    }

    @Override
    public final String getTitle(Resources resources) {
        return resources.getString(R.string.action_search);
    }
}
