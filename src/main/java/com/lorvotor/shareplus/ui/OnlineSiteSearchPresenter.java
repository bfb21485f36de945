/*
 * Searches one site online and pages further results into a single list. onResultsReady sends the
 * first request through searchTask, and its onDone reaches onSearchDone, which stores the outcome,
 * switches to RESULTS and calls showResults to build or update a SearchResultsAdapter. When the
 * adapter signals through onOperationFinished, startFetch requests the next page from the end of
 * the last range. The fetch task then appends those items to the stored results. state2 tracks
 * this paging fetch apart from the search state, moving between NotStarted, InProgress, Retry,
 * Paused, Failed and Done.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;

import com.lorvotor.license.LicenseChecker;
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
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.NavigateToUriCommand;
import com.lorvotor.shareplus.ui.model.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

public final class OnlineSiteSearchPresenter extends SiteSearchController implements ProcessingListener {
	/**
	 * Fetches the first page; clearResults cancels it and sets it to null, and refresh treats null
	 * while searching as a search to restart.
	 */
	private AsyncOperation<SearchRequest, Void, SearchResults> searchTask;
	/**
	 * Fetches following pages; only one is kept at a time.
	 */
	private AsyncOperation<SearchRequest, Void, SearchResults> fetchTask;

	private SearchResultsAdapter resultsAdapter;
	private SearchResults results;
	/**
	 * Outcome of the last first-page search; isOnlineSearch reports its inverse.
	 */
	private boolean succeeded;
	private DataManagerException error;
	/**
	 * Set by a failed page fetch and cleared by a successful fetch or a new search; while set,
	 * showResults shows the items with an error row.
	 */
	private ErrorType errorCode;
	private TransferState state2 = TransferState.NotStarted;
	
	public OnlineSiteSearchPresenter(CommandContext parentCmdContext,
			WebHomeView view, SiteLibrary detailsContext) {
		super(view, parentCmdContext, detailsContext);
	}
	
	public OnlineSiteSearchPresenter(CommandContext parentCmdContext,
			WebHomeView view, SiteLibrary detailsContext, String queryText) {
		this(parentCmdContext, view, detailsContext);
		setQueryText(queryText);
	}
		
	private void showResults() {
		WebHomeView view = (WebHomeView)getHost();
		if (!succeeded) {
			view.onLoadError(error);
		} else {		
			Context c = getNavigator().getContext();
			SearchStatus status = results.getStatus();
			// More pages are offered only when the response range is valid and the license is not
			// free.
			boolean hasMore = results.getFilter().isValid() && !LicenseChecker.getInstance().isFree();
			if (status == SearchStatus.SUCCESS) {
				// The adapter is created once and reused; later calls only replace its items.
				if (resultsAdapter == null) {
					resultsAdapter = new SearchResultsAdapter(results.getItems(), c, this, hasMore);
				} 
				if (errorCode == null) {
					resultsAdapter.setItems(results.getItems(), hasMore);
					// A fetch that was cancelled mid-run (Paused) is restarted here once results
					// are shown again.
					if(hasMore && state2== TransferState.Paused) {
						state2 = TransferState.InProgress;
						startFetch();
					}
				} else {
					resultsAdapter.setItemsWithError(results.getItems(), errorCode);
				}
				view.setListAdapter(resultsAdapter);
			} else {
				String statusString = results
						.getErrorMessage(c.getResources());
				view.showMessage(statusString);
			}
		}		
	}
	
	@Override
	public void refresh() {
		if (hasNewQuery()) {
			performSearch();
		} else if (isInState(SearchController.SearchState.RESULTS)) {
			showResults();
		} else if (isInState(SearchController.SearchState.SEARCHING) && searchTask == null) {
			onResultsReady();
		}
	}
	
	private AsyncOperation<SearchRequest, Void, SearchResults> createFetchTask() {
		final WebHomeView view = (WebHomeView) getHost();
		return new AsyncOperation<SearchRequest, Void, SearchResults>() {
			@Override
			protected SearchResults runOperation(SyncMode mode, SearchRequest... params)
					throws DataManagerException {
				SearchResponse response = ServiceLocator.getSyncService().executeQuery(
						params[0], mode);
				SearchResults result = new SearchResults(response, getNavigator());
				return result;
			}
			
			@Override
			protected void onSuccess(SearchResults result) {
				OnlineSiteSearchPresenter.this.state2 = TransferState.Done;
				OnlineSiteSearchPresenter.this.errorCode = null;
				// Reads the previously stored results, appends the new page, and stores the
				// combined list under the new response so its range drives the next startFetch.
				// For example, 10 stored items plus a 10-item page give 20 items, with the range
				// taken from the second page.
				List<SearchResultItem> items = results.getItems();
				items.addAll(result.getItems());
				result.setItems(items);
				results = result;
				showResults();
			}
			
			@Override
			protected void onFailure(DataManagerException error) {
				// The error dialog appears only on a retry; a first failure only shows the error
				// row in the adapter.
				if (state2 == TransferState.Retry) {
					view.showErrorDialog(error);
				}
				state2 = TransferState.Failed;
				errorCode = error.getErrorCode();
				// The adapter exists here because startFetch is reached only from showResults
				// after it is built, or from the adapter's own callback.
				resultsAdapter.showError(errorCode);
			}
			
			@Override
			protected void onCancelledCallback() {
				// A running fetch that is cancelled becomes Paused so showResults can resume it
				// later.
				if (state2 == TransferState.InProgress || state2 == TransferState.Retry) {
					state2 = TransferState.Paused;
				} 
			}					
		};
	}
	
	private AsyncOperation<SearchRequest, Void, SearchResults> createSearchTask() {
		return new AsyncOperation<SearchRequest, Void, SearchResults>() {
			@Override
			protected SearchResults runOperation(SyncMode mode, SearchRequest... params)
					throws DataManagerException {
				SearchRequest query = params[0];
				// Free licenses get only the row count from the search_preview_row_limit resource.
				if (LicenseChecker.getInstance().isFree()) {
					query.setRowCount(getNavigator().getContext().getResources().getInteger(R.integer.search_preview_row_limit));
				}
				SearchResponse response = ServiceLocator.getSyncService().executeQuery(
						params[0], mode);
				return new SearchResults(response, getNavigator());
			}
			
			@Override
			protected void onDone(boolean succeeded, SearchResults result, DataManagerException ex) {
				// A paused fetch is abandoned once a new first search completes, and errorCode is
				// cleared so the fresh results show without an error row.
				if (state2 == TransferState.Paused) {
					state2 = TransferState.Done;
				} 
				errorCode = null;
				onSearchDone(succeeded, ex, result);
			}
		};
	}
	
	private void startFetch() {
		ByteRange range = results.getFilter();
		SearchRequest query = new SearchRequest();
		query.setSort(getSite());
		query.setQueryText(getQueryText());
		// The next page starts where the previous range ended.
		query.setStartRow(range.getEnd());
		
		fetchTask = createFetchTask();
		fetchTask.execute(query);
	}
		
	@Override
	protected void onResultsReady() {
		SharePlusApplication.getUtilsManager().sendEvent("Search", "Search Within Site", "Online Search");
		// Cancelling a running fetch moves it to Paused through onCancelledCallback, and the new
		// search's onDone then marks it Done.
		if (state2 == TransferState.InProgress || state2 == TransferState.Retry) {
			fetchTask.cancel();
		}
		setState(SearchController.SearchState.SEARCHING);
		SearchRequest query = new SearchRequest();
		query.setSort(getSite());
		query.setQueryText(getQueryText());
		searchTask = createSearchTask();
		searchTask.execute(query);
	}
	
	private void onSearchDone(boolean succeeded, DataManagerException error, SearchResults results) {
		this.succeeded = succeeded;
		this.error = error;
		// The state is set to RESULTS before showResults, so a later refresh re-shows these
		// results instead of searching again.
		setState(SearchController.SearchState.RESULTS);
		this.results = results;
		showResults();
	}
	
	@Override
	public void cancelSearch() {
		clearResults();
		if (isInState(SearchController.SearchState.SEARCHING)) {
			setState(SearchController.SearchState.INITIAL);
		}
		// Any running or paused fetch is marked Done so that showResults will not resume it.
		if (state2 == TransferState.InProgress || state2 == TransferState.Retry) {
			state2 = TransferState.Done;
		} else if (state2 == TransferState.Paused) {
			state2 = TransferState.Done;
		}
		
	}
	
	@Override
	protected void clearResults() {
		if (searchTask != null) {
			searchTask.cancel();
			searchTask = null;
		}
		if (fetchTask != null) {
			fetchTask.cancel();
			fetchTask = null;
		}
	}

	@Override
	public void onOperationFinished() {
		// Repeated signals are ignored while a fetch runs or is paused. Failed becomes Retry, so
		// the next failure shows a dialog, and NotStarted or Done becomes InProgress for the next
		// page.
		if (state2 == TransferState.InProgress || state2 == TransferState.Retry
				|| state2 == TransferState.Paused) {
			//do nothing
		} else {
			if (state2 == TransferState.Failed) {
				state2 = TransferState.Retry;
			} else {
				state2 =  TransferState.InProgress;
			}
			startFetch();
		}
	}

	@Override
	protected void onResultClicked(int position) {
		// Positions past the last item belong to the load-more row.
		if (position < results.getItems().size()) {
			SearchResultItem item = results.getItems().get(position);
			NavigateToUriCommand cmd = (NavigateToUriCommand) CommandRegistry
					.getInstance().create(CommandType.NavigateToURIElement);
			cmd.setUri(item.getUri());
			cmd.setQuery(item.getTitle());
			cmd.execute2(getNavigator());
		} else {
			//load more row clicked
			((WebHomeView)getHost()).onRefreshComplete();
		}
		
	}

	@Override
	protected void resetResults() {
		results = null;
		if (resultsAdapter != null) {
			// The adapter is emptied and offers no more pages until new results arrive.
			resultsAdapter.setItems(new ArrayList<SearchResultItem>(), false);
		}
	}

	@Override
	protected boolean isOnlineSearch() {
		return !succeeded;
	}
}
