/*
 * Builds the sidebar's entries. getRecentItems returns a single synchronization row with a
 * rotating icon, and getItems joins the social, discover and content groups in that order, each
 * starting with a header row. Row commands come from CommandRegistry, and those built by
 * findAction are fragment commands flagged for the back stack. The search and home rows read their
 * enabled state from configuration flags at build time, so a changed setting shows only on the
 * next call.
 */
package com.lorvotor.shareplus.ui.sidebar;

import android.content.res.Resources;

import com.lorvotor.config.ConfigHolder;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.config.features.HomeManagementSettings;
import com.lorvotor.shareplus.ui.ItemSource;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.FragmentCommand;
import com.lorvotor.shareplus.ui.model.SidebarItem;
import com.lorvotor.shareplus.ui.model.SidebarItemType;

import java.util.ArrayList;
import java.util.List;

public class SidebarItemsProvider implements ItemSource {
	private Resources resources;
	
	public SidebarItemsProvider(Resources res) {
		resources = res;
	}

	@Override
	public final List<SidebarItem> getRecentItems() {
		List<SidebarItem> recent = new ArrayList<SidebarItem>();
		// synchronization item with rotating icon
		SidebarItem openItem = new SidebarItem(
			SidebarItemType.Row,
			R.drawable.ic_sidebar_sync,
			resources.getString(R.string.synchronization),
			CommandRegistry.getInstance().create(CommandType.OpenSynchronization),
			false, true, R.anim.sync_rotation);
		// The synchronization command is created directly rather than through findAction, so no
		// back stack flag is set on it.
		recent.add(openItem);
		return recent;
	}
	
	@Override
	public final List<SidebarItem> getItems() {
		List<SidebarItem> items = new ArrayList<SidebarItem>();
		// The order of these calls sets the sidebar order: social, discover, then content.
		items.addAll(getSocialItems());
		items.addAll(getDiscoverItems());
		items.addAll(getContentItems());
		return items;
	}
	
	private FragmentCommand findAction(CommandType action) {
		// The cast requires every command type passed here to produce a FragmentCommand; any other
		// type throws ClassCastException.
		FragmentCommand command = (FragmentCommand) CommandRegistry.getInstance().create(action);
		// Every screen command built here is flagged for the back stack.
		command.setAddToBackStack(true);
		return command;
	}
	
	private List<SidebarItem> getSocialItems() {
		List<SidebarItem> items = new ArrayList<SidebarItem>();

		// header
		String header = resources.getString(R.string.social_header);
		// The social group has only this header, built disabled and without a command.
		SidebarItem headerItem = new SidebarItem(SidebarItemType.Header, header, true, false);
		items.add(headerItem);
		
        return items;
	}
	
	private List<SidebarItem> getDiscoverItems() {
		List<SidebarItem> items = new ArrayList<SidebarItem>();

		// header
		String header = resources.getString(R.string.discover_header);
		SidebarItem headerItem = new SidebarItem(SidebarItemType.Header, header, true, true);
		items.add(headerItem);
		
		// search
        SidebarItem searchItem = new SidebarItem(
        	SidebarItemType.Row,
			R.drawable.ic_sidebar_search,
			resources.getString(R.string.action_search),
			findAction(CommandType.Search),
			false,
			ConfigHolder.getInstance().getCacheConfig().isEnabled()); // visible only if search available
		// The enabled state comes from the cache configuration flag, read at build time.
		items.add(searchItem);
		
		// favorites
		SidebarItem favItem = new SidebarItem(
			SidebarItemType.Row,
			R.drawable.ic_sidebar_favorites,
			resources.getString(R.string.action_favorites),
			findAction(CommandType.ViewFavorites), false, true);
		items.add(favItem);

		return items;
	}
		
	private List<SidebarItem> getContentItems() {
		List<SidebarItem> items = new ArrayList<SidebarItem>();
		
		// header
		String header = resources.getString(R.string.content_header);
		SidebarItem headerItem = new SidebarItem(SidebarItemType.Header, header, true, true);
		items.add(headerItem);
		
		// sites
        SidebarItem sitesItem = new SidebarItem(
        	SidebarItemType.Row,
			R.drawable.ic_sidebar_sites,
			resources.getString(R.string.action_sites),
			findAction(CommandType.ViewSitesHub),
			true, true);
		// Sites and documents pass true as the header argument but use the Row type, so isHeader
		// returns false for them.
		items.add(sitesItem);
		
		// documents
        SidebarItem docsItem = new SidebarItem(
        	SidebarItemType.Row,
			R.drawable.ic_sidebar_documents,
			resources.getString(R.string.action_documents),
			findAction(CommandType.ViewDocuments),
			true, true);
		items.add(docsItem);
		
		// link home
        HomeManagementSettings homeSettings = ConfigHolder.getInstance().getUploadConfig();
        // The home link is enabled from the HomeManagementSettings that getUploadConfig returns.
        SidebarItem homeLinkItem = new SidebarItem(
        	SidebarItemType.Row,
			R.drawable.ic_sidebar_home,
			resources.getString(R.string.corporate_home),
			findAction(CommandType.ViewHome),
			false, homeSettings.isEnabled());
		items.add(homeLinkItem);
		
		return items;
	}
}
