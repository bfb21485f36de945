/*
 * Runs one online query per site in parallel and shows each site's outcome as a section of a
 * sticky-header grid adapter. onResultsReady starts a SearchTask for every site from getSites on a
 * pool of five threads. When a task completes, onSearchFinished passes the result to handleResult,
 * which fills the section or records a SearchError in failures, and then drops the task from
 * activeTasks. clearResults cancels running tasks and saves their sites in pendingQueries so that
 * refresh can restart them; cancelSearch shuts the pool down and refresh builds a new one. A row
 * click opens a result, opens the full site search, or reports the stored failure.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ByteRange;
import com.lorvotor.shareplus.field.SearchRequest;
import com.lorvotor.shareplus.field.SearchResponse;
import com.lorvotor.shareplus.field.SearchStatus;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.NavigateToUriCommand;
import com.lorvotor.shareplus.ui.command.SearchCommand;
import com.lorvotor.shareplus.ui.model.SearchResultItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OnlineSearchPresenter extends BaseSearchPresenter<SearchResultItem> {
	/**
	 * Holds either the exception from a failed task or the message from a response whose status
	 * was an error; onResultClicked checks exception for null to decide which to show.
	 */
	private static class SearchError {
		private DataManagerException exception;;
		private String message;
	}
	
	/**
	 * Keeps the site it queries so that results, failures and the task itself can be looked up by
	 * that SiteSettings instance.
	 */
	private class SearchTask extends AsyncOperation<SearchRequest, Void, SearchResults> {
		private final SiteSettings query;
		
		public SearchTask(SiteSettings query) {
			this.query = query;
		}

		@Override
		protected SearchResults runOperation(SyncMode mode, SearchRequest... params) throws DataManagerException {
			// Asks for only three rows as a per-site preview; the "search more" row opens the full
			// search for that site.
			SearchRequest query = new SearchRequest();
			query.setSort(SiteLibrary.fromSourceItem(this.query));
			query.setQueryText(getQueryText());
			query.setRowCount(3);
			SearchResponse response = ServiceLocator.getSyncService().executeQuery(query, mode);
			return new SearchResults(response, getNavigator());
		}
		
		@Override
		protected void onDone(boolean succeeded, SearchResults result, DataManagerException error) {
			onSearchFinished(succeeded, error, result, query);
		}
	}
	
	private Context context;
	private ExecutorService executor;
	private List<SiteSettings> pendingQueries;
	private List<SearchTask> activeTasks;
	/**
	 * Keyed by site; replaced with an empty map on every onResultsReady.
	 */
	private Map<SiteSettings, SearchError> failures;

	
	public OnlineSearchPresenter(CommandContext parentCmdContext, SearchResultCallback callback,
			Context context, String queryText) {
		super(callback, parentCmdContext);
		// At most five site queries run at once; tasks for further sites wait in the pool's queue.
		executor = Executors.newFixedThreadPool(5);
		this.context = context;
		setQueryText(queryText);
	}
		
	private void handleResult(SiteSettings query, SearchResults response, boolean succeeded, DataManagerException error) {
		Resources r = context.getResources();
		if (succeeded) {
			SearchStatus status = response.getStatus();
			ByteRange range = response.getFilter();
			// A response with no results counts as success, so the site gets an empty section
			// rather than an error row.
			if (status != SearchStatus.SUCCESS
					&& status != SearchStatus.ERROR_NO_RESULTS_FOUND) {
				SearchError failure = new SearchError();
				failure.message = response.getErrorMessage(r);
				failures.put(query, failure);
				StickyHeaderGridAdapter<SearchResultItem> adapter = getAdapter();
				adapter.setSectionMessage(query, r.getString(R.string.query_server_error));
			} else {
				// The range's validity and total tell the adapter whether more results exist and
				// how many in all.
				getAdapter().setSectionResults(query, response.getItems(),
						range.isValid(), range.getTotal());
				// A site that succeeds on a rerun (see onSiteOpened) loses its old failure, so its
				// error row no longer shows a stale cause.
				if (this.failures.containsKey(query)) {
					this.failures.remove(query);
				}
			}
		} else {
			SearchError failure = new SearchError();
			failure.exception = error;
			failures.put(query, failure);
			String msg = r.getString(error.getErrorCode()
					.getTitleRes());
			getAdapter().setSectionMessage(query, msg);
		}
	}
	
	@Override
	public final void refresh() {
		// cancelSearch nulls the pool, so a refresh after cancelling needs a new one before any
		// task can run.
		if (executor == null)
			executor = Executors.newFixedThreadPool(5);
		// A new query restarts every site; otherwise only sites interrupted by clearResults are
		// resumed, and only while still searching.
		if (hasNewQuery())
			performSearch();
		else if (isActive() && isInState(SearchController.SearchState.SEARCHING)) {
			startPendingSearches();
		}
	}
	
	private void startPendingSearches() {
		this.activeTasks = new ArrayList<SearchTask>();
		setState(SearchController.SearchState.SEARCHING);
		if (pendingQueries != null) {
			for (SiteSettings query : pendingQueries) {
				SearchTask task = createTask(query);
				activeTasks.add(task);
				task.executeOn(executor, new SearchRequest[0]);
			}
			// Cleared after submission so a second resume does not rerun the same sites.
			pendingQueries.clear();
		}
	}
	
	private SearchTask createTask(SiteSettings detailsContext) {
		return new SearchTask(detailsContext);
	}
		
	@Override
	protected final void onResultsReady() {
		SharePlusApplication.getUtilsManager().sendEvent("Search", "Global Search", "Online Search");
		// Failures and sections are reset before any task starts, so no stale entry survives into
		// the new search.
		this.failures = new HashMap<SiteSettings, SearchError>();
		this.activeTasks = new ArrayList<SearchTask>();
		setState(SearchController.SearchState.SEARCHING);
		getAdapter().clearAllSections();
		for (SiteSettings context : getSites()) {
			SearchTask task = createTask(context);
			activeTasks.add(task);
			task.executeOn(executor, new SearchRequest[0]);
		}
	}
	
	private void onSearchFinished(boolean succeeded, DataManagerException error, SearchResults response, SiteSettings query) {
		handleResult(query, response, succeeded, error);
		// findTask returns null when no task matches, and removing null from the list then changes
		// nothing.
		activeTasks.remove(findTask(query));	
	}
	
	private SearchTask findTask(SiteSettings query) {
		SearchTask result = null;
		for (SearchTask task : activeTasks) {
			// Reference comparison works because each task keeps the very instance passed to
			// createTask; if one site has several tasks, the last one in the list is returned.
			if (task.query == query)
				result = task;
		}	
		return result;
	}

	@Override
	public final void onSiteOpened(SiteSettings query) {
		getAdapter().clearSectionAndNotify(query);
		SearchTask task = createTask(query);
		activeTasks.add(task);
		getAdapter().clearSectionAndNotify(query);
		task.executeOn(executor, new SearchRequest[0]);	
	}
	
	@Override
	protected final void clearResults() {
		// Each running task's site is saved in pendingQueries before the task is cancelled, so
		// startPendingSearches can rerun exactly those sites.
		if (activeTasks != null) {
			if (pendingQueries == null) {
				pendingQueries = new ArrayList<SiteSettings>();
			}
			for (SearchTask task : activeTasks) {
				pendingQueries.add(task.query);
				task.cancel();
			}
			activeTasks.clear();
		}
	}
	
	@Override
	public final void cancelSearch() {
		// Shutdown refuses new tasks; nulling the field makes refresh create a fresh pool.
		this.executor.shutdown();
		this.executor = null;
		// Only an active search has tasks worth saving to pendingQueries.
		if (isInState(SearchController.SearchState.SEARCHING)) {
			clearResults();
		}
		if (activeTasks != null) {
			activeTasks.clear();
		}
	}
	
	private void openResults(SiteSettings itemContext) {	
		SearchCommand cmd = (SearchCommand) CommandRegistry
				.getInstance().create(CommandType.Search);
		
		CommandContext context = getNavigator();
		// Opens the full search for this site from page 1 with the same query text.
		cmd.search(context, SiteLibrary.fromSourceItem(itemContext), this.getQueryText(), 1);
	}
	
	@Override
	protected final void onResultClicked(int position) {
		StickyHeaderGridAdapter<SearchResultItem> adapter = getAdapter();
		int type = adapter.getItemViewType(position);
		
		// 0: result row, 3: "search more" row, 4: error row
		if (type == 0) {
			SearchResultItem item = (SearchResultItem) adapter.getItemAt(position);
			NavigateToUriCommand cmd = (NavigateToUriCommand) CommandRegistry
					.getInstance().create(CommandType.NavigateToURIElement);
			cmd.setUri(item.getUri());
			cmd.setQuery(item.getTitle());
			cmd.execute2(getNavigator());
		} else if (type == 3) {
			SiteSettings itemContext = adapter.getSectionAt(position);
			openResults(itemContext);
		} else if (type == 4) {
			SiteSettings detailsContext = adapter.getSectionAt(position);
			// An error row exists only for a site that handleResult stored in failures, so the
			// lookup finds an entry.
			SearchError error = failures.get(detailsContext);
			SearchResultCallback host = (SearchResultCallback) getHost();
			if (error.exception != null) {
				host.onError(error.exception, detailsContext);
			} else {
				host.showMessage(ErrorType.SEARCH_RESPONSE_ERROR, error.message, detailsContext);
			}						
		}
	}


	@Override
	protected final boolean isOnlineSearch() {
		return failures != null && failures.size() > 0;
	}
}
