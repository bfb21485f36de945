/*
 * Backs a sticky-header grid with two sections: sites first, then recent documents. Both lists are
 * addressed by one flat position. A position below the site count is a site (view type 0), and the
 * rest index into documents (view type 1). setData stores the lists and rebuilds the section list,
 * so later changes go through updateData, which also notifies the grid. Site taps go through
 * onItemClick, while document rows get their own click listeners in onItemViewBound. Both paths
 * open content by running a ViewWebHome command on the host.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.ErrorDetails;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.ViewWebHomeCommand;
import com.lorvotor.shareplus.ui.util.Dialogs;

import java.util.ArrayList;
import java.util.List;

public final class HomeListAdapter extends StickyGridAdapter implements
		AdapterView.OnItemClickListener {

	public HomeListAdapter(List<SiteSettings> sites,
			List<ErrorDetails> documents, Context context, CommandContext host) {
		super(context);
		this.host = host;
		initHolders();
		// setData runs buildSectionTypes, which reads documents, so the documents list must not be
		// null.
		setData(sites, documents);
	}

	/**
	 * @param locked the locked to set
	 */
	public void setLocked(boolean locked) {
		// While locked, taps on document rows do nothing; site taps are not affected.
		this.locked = locked;
	}

	private boolean locked;
	private CommandContext host;

	// set new content for the grid view
	public void updateData(List<SiteSettings> sites,
			List<ErrorDetails> documents) {
		setData(sites, documents);
		notifyDataSetChanged();
	}

	private void setData(List<SiteSettings> sites, List<ErrorDetails> documents) {
		this.sites = sites;
		this.documents = documents;
		// Both lists are assigned before this call because it checks documents for emptiness.
		this.buildSectionTypes();
	}

	@Override
	// returns the item info at the specified position
	public Object getItem(int position) {
		Object item;

		// if the position is within the sites bounds, return a site
		if (position < sites.size()) {
			item = sites.get(position);
		} else {
			// normalize the index and return a document item
			int documentIndex = position - sites.size();
			// Example: with 3 sites, position 4 gives documentIndex 1, the second document.
			item = documents.get(documentIndex);
		}
		return item;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View item,
			final int position, long id) {
		// get the view web home command from the registry
		ViewWebHomeCommand cmd = (ViewWebHomeCommand) CommandRegistry
				.getInstance().create(CommandType.ViewWebHome);

		// on site item click
		if (getItemViewType(position) == 0) {
			// View type 0 means the position lies within sites, so the cast holds.
			cmd.setSite((SiteSettings) this.getItem(position));
			cmd.execute2(this.host);
		}
	}

	@Override
	// reporting item type based on position
	public int getItemViewType(int position) {
		// Same split as getItem: with 3 sites, positions 0 to 2 are type 0 and positions from 3 up
		// are type 1.
		return (position < this.sites.size()) ? 0 : 1;
	}

	@Override
	public int getCountForHeader(int position) {
		// The argument is a section index into viewTypeIds, not a row position. With 3 sites and 2
		// documents, section 0 counts 3 and section 1 counts 2; any other type id counts 0.
		int type = this.viewTypeIds.get(position);

		return type == 0 ? this.sites.size() : type == 1 ? this.documents
				.size() : 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void initHolders() {
		// One prototype per view type, keyed 0 for site rows and 1 for document rows, matching
		// getItemViewType.
		this.viewHolderPrototypes = new SparseArray<>(2);
		this.viewHolderPrototypes.put(0, new SitesItemHolder());
		this.viewHolderPrototypes.put(1, new SiteItem());
	}

	public void buildSectionTypes() {
		this.viewTypeIds = new ArrayList<>();
		// The sites section is always listed, even with no sites; the documents section is added
		// only when there is at least one document.
		this.viewTypeIds.add(0);

		if (this.documents.isEmpty() == false) {
			this.viewTypeIds.add(1);
		}
	}

	@Override
	public int getHeaderTitle(int sectionId) {
		int resType;

		switch (sectionId) {

		case 0:
			resType = R.string.sites_home_title;
			break;

		// Any section id other than 0 gets the recent documents title.
		default:
			resType = R.string.documents_recents_title;
		}

		return resType;
	}

	@Override
	protected void onItemViewBound(final int position, View row) {
		if (getItemViewType(position) == 1) {
			// Long presses on document rows are consumed and trigger nothing.
			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					return true;
				}
			});

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// locked is read at click time, so setLocked takes effect without rebinding
					// rows.
					if (!locked) {
						ErrorDetails item = (ErrorDetails) getItem(position);
						SiteLibrary page = ServiceLocator.getSyncService()
								.findSite(item.getCode());
						// A document whose code matches no known site shows an error alert with no
						// report option, and nothing is opened.
						if (page == null) {
							Context ctx = host.getContext();
							Dialogs.showErrorAlert(ctx, ctx
									.getString(R.string.cannot_access_web),
									android.R.string.ok,
									ErrorType.GENERIC_ERROR_NO_REPORT, null,
									null);
							return;
						}

						ViewWebHomeCommand cmd = (ViewWebHomeCommand) CommandRegistry
								.getInstance().create(CommandType.ViewWebHome);
						cmd.setPage(page);
						cmd.execute2(host);
					}
				}

			});
		}
	}

	// declare sites and document items
	private List<SiteSettings> sites;
	private List<ErrorDetails> documents;
}
