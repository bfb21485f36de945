/*
 * Implements SharePointService as a client for the server's SOAP web services and for plain HTTP
 * file transfer. Most calls pair a ServiceRequest with a parser and pass both to executeRequest,
 * which posts a SOAP envelope to the library's URI and returns the parsed result or throws the
 * recorded error. getFolders and getFolder fan requests out over a pool of three threads, count
 * completions on a CountDownLatch and collect failures in a synchronized list; a failure that ends
 * the call also cancels the shared ServiceCallContext. File calls bypass SOAP and use GET, HEAD
 * and PUT, reading the ETag and ResourceTag headers.
 */
package com.lorvotor.shareplus.svclient.request2;

import android.text.TextUtils;
import android.util.Log;

import com.lorvotor.http.HttpUtils;
import com.lorvotor.http.soap.SoapResponseHandler;
import com.lorvotor.http.soap.SoapResponseReader;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.FieldType;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.ItemQuery;
import com.lorvotor.shareplus.field.SearchRequest;
import com.lorvotor.shareplus.field.SearchResponse;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteEntry;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.field.ViewInfo;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.SharePointService;
import com.lorvotor.shareplus.svclient.parser.CheckInFileResultParser;
import com.lorvotor.shareplus.svclient.parser.CheckOutFileResultParser;
import com.lorvotor.shareplus.svclient.parser.ContentTypeIdListParser;
import com.lorvotor.shareplus.svclient.parser.ContentTypeParser;
import com.lorvotor.shareplus.svclient.parser.ErrorCodeParser;
import com.lorvotor.shareplus.svclient.parser.ListCollectionParser;
import com.lorvotor.shareplus.svclient.parser.ListItemChangesParser;
import com.lorvotor.shareplus.svclient.parser.ListItemsParser;
import com.lorvotor.shareplus.svclient.parser.ListParser;
import com.lorvotor.shareplus.svclient.parser.SiteSearchParser;
import com.lorvotor.shareplus.svclient.parser.UndoCheckOutResultParser;
import com.lorvotor.shareplus.svclient.parser.ViewListParser;
import com.lorvotor.shareplus.svclient.parser.ViewParser;
import com.lorvotor.shareplus.svclient.parser.WebParser;
import com.lorvotor.shareplus.svclient.parser.WebUrlListParser;
import com.lorvotor.shareplus.svclient.parser.WebUrlParser;
import com.lorvotor.shareplus.svclient.request.CheckInRequest;
import com.lorvotor.shareplus.svclient.request.CheckOutRequest;
import com.lorvotor.shareplus.svclient.request.GetListContentTypeRequest;
import com.lorvotor.shareplus.svclient.request.GetListContentTypesRequest;
import com.lorvotor.shareplus.svclient.request.GetListCollectionRequest;
import com.lorvotor.shareplus.svclient.request.GetListItemChangesSinceTokenRequest;
import com.lorvotor.shareplus.svclient.request.GetListItemsRequest;
import com.lorvotor.shareplus.svclient.request.GetListRequest;
import com.lorvotor.shareplus.svclient.request.GetViewCollectionRequest;
import com.lorvotor.shareplus.svclient.request.GetViewRequest;
import com.lorvotor.shareplus.svclient.request.GetWebCollectionRequest;
import com.lorvotor.shareplus.svclient.request.GetWebRequest;
import com.lorvotor.shareplus.svclient.request.QueryBuilder;
import com.lorvotor.shareplus.svclient.request.QueryOptions;
import com.lorvotor.shareplus.svclient.request.SearchQueryRequest;
import com.lorvotor.shareplus.svclient.request.ServiceRequest;
import com.lorvotor.shareplus.svclient.request.UndoCheckOutRequest;
import com.lorvotor.shareplus.svclient.request.UpdateListItemsRequest;
import com.lorvotor.shareplus.svclient.request.ViewScope;
import com.lorvotor.shareplus.svclient.request.WebUrlFromPageUrlRequest;
import com.lorvotor.shareplus.ui.model.CacheValidator;
import com.lorvotor.shareplus.xmlparse.SoapRequests;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.ResourceStrings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;

public class SharePointServiceClient implements SharePointService {

	/**
	 * Shared HTTP client source; it is handed, with requestHandler and context, to every request
	 * object this class builds.
	 */
	private HttpClientCache connection;

	private AuthenticatorFactory requestHandler;

	private ConnectivityCheck context;

	/**
	 * Keeps the three collaborators exactly as given; no request is sent until a service method is
	 * called.
	 */
	public SharePointServiceClient(HttpClientCache connection, AuthenticatorFactory requestHandler, ConnectivityCheck context) {
		this.connection = connection;
		this.requestHandler = requestHandler;
		this.context = context;
    }

	/**
	 * Builds a SiteLibrary from the settings first, so the web request can be sent to that site's
	 * URI. The null relative URL passed to GetWebRequest asks for that web itself rather than a
	 * subweb.
	 */
	@Override
    public final SiteLibrary getPortal(final SiteSettings portalSettings, ServiceCallContext callContext) throws ServiceException {
          SiteLibrary library = SiteLibrary.fromSourceItem(portalSettings);
          return executeRequest(library, new GetWebRequest(null), new WebParser(portalSettings), callContext);
    }
    
    /**
     * Resolves a subweb relative to the given library; getFolders calls it once per subweb URL,
     * concurrently on pool threads.
     */
    @Override
    public final SiteLibrary getSubFolder(final String relativeUrl, final SiteLibrary library, final ServiceCallContext callContext) throws ServiceException {
          return executeRequest(library, new GetWebRequest(relativeUrl), new WebParser(library), callContext);
    }
    
    @Override
    public final List<SiteLibrary> getFolders(final SiteLibrary library, final ServiceCallContext callContext) throws ServiceException {
    	// A retryable failure while listing subwebs yields an empty list rather than an error; a
    	// non-retryable one is rethrown to the caller.
    	List<String> webUrls;
          try {
                webUrls = executeRequest(library, new GetWebCollectionRequest(), new WebUrlListParser(), callContext);

          } catch(ServiceException e) {
			  if(!e.isRetryable()) {
				  throw e;
			  }
              Log.d("SharePointServiceClient", "WebCollection from " + library.getUrl() + " is not accesible");
              return new ArrayList<SiteLibrary>();
          }
          // Results and errors are synchronized lists because up to three pool threads add to them
          // at once; entries appear in completion order, not in webUrls order.
          final List<SiteLibrary> libraries = Collections.synchronizedList(new ArrayList<SiteLibrary>());
          // One count per subweb URL, so the wait ends once every task has finished, whether it
          // succeeded or failed; with no subwebs the count is zero and await returns at once.
          final CountDownLatch latch = new CountDownLatch(webUrls.size());
          final ExecutorService svc = Executors.newFixedThreadPool(3);
          final List<ServiceException> errors = Collections.synchronizedList(new ArrayList<ServiceException>());
          try {
                for(final String webUrl : webUrls) {
                      svc.execute(new Runnable() {
                            @Override
                            public void run() {
                               try {
                                     SiteLibrary subLibrary = getSubFolder(webUrl, library, callContext);
                                     libraries.add(subLibrary);
                                     
                               } catch (ServiceException e) {
                                     // An inaccessible single subweb is only logged and skipped,
                                     // so the result can hold fewer entries than webUrls.
                                     if(e.isRetryable()) {
                                           Log.d("SharePointServiceClient", "Web " + webUrl + " is not accesible");
                                     } else {
                                           errors.add(e);
                                           // A non-retryable error cancels the shared context so
                                           // the other in-flight subweb requests can stop early.
                                           callContext.cancel();
                                     }
                               } finally {
                                     // Counted down in finally so a failing task still releases
                                     // the waiting thread.
                                     latch.countDown();
                               }
                            }
                      });
                }
                
                try {
                      // Waits at most 120 seconds; an interrupt is converted to a ServiceException
                      // by ExceptionMapper.
                      latch.await(120L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                      throw ExceptionMapper.fromInterrupted(e);
                }
          } finally {
                // Runs on every exit path, including the interrupt case; it stops new tasks but
                // does not wait for running ones.
                svc.shutdown();
          }
          
          // Only the first recorded error is rethrown; any others are dropped.
          if(errors.size() != 0) {
                throw errors.get(0);
          }
          // Returns a plain copy, so later changes to the synchronized list cannot reach the
          // caller.
          return new ArrayList<SiteLibrary>(libraries);
    }
    
    /**
     * Fetches one content type of the list. When the parsed type has a null or empty field list,
     * it takes the list's own fields, so callers always see the list's columns at least.
     */
    private ContentType getListItem(final SiteLibrary library, String contentTypeId, final SpList spList, final ServiceCallContext callContext) throws ServiceException {
          GetListContentTypeRequest request = new GetListContentTypeRequest(spList.getName(), contentTypeId);
          ContentType contentType = executeRequest(library, request, new ContentTypeParser(spList), callContext);
          if (contentType != null && (contentType.getFields() == null || contentType.getFields().size()==0)) {
                contentType.setFields(spList.getFields());
          }
          return (contentType);
    }
    
    /**
     * Fetches the definition of one view of the list, identified by list id and view id.
     */
    private ViewInfo getFolder(final SiteLibrary library, String viewId, final String listId, final ServiceCallContext callContext) throws ServiceException {
          return executeRequest(library, new GetViewRequest(listId, viewId), new ViewParser(), callContext);
    }
    
    /**
     * Returns the list metadata alone; getFolder starts from this call and then loads the content
     * types and views.
     */
    @Override
    public final SpList getList(final SiteLibrary library, String listId, final ServiceCallContext callContext) throws ServiceException {
          return executeRequest(library, new GetListRequest(listId), new ListParser(), callContext);
    }
    
    private void loadFolderContents(Executor executor, final SiteLibrary library, final String listId, 
          final List<String> contentTypeIds, final List<String> views,
          final ServiceCallContext callContext, final List<ServiceException> errors) throws ServiceException {
          
          // Two counts, one for each of the two loaders below, which run in parallel on the
          // caller's executor.
          final CountDownLatch latch = new CountDownLatch(2);
          Runnable contentTypeLoader = new Runnable() {
                @Override
                public void run() {
                      // Appends into the caller's list, so the caller must pass a list that is
                      // safe for concurrent use and read it only after this method returns.
                      try {
                            contentTypeIds.addAll(executeRequest(library, new GetListContentTypesRequest(listId), new ContentTypeIdListParser(), callContext));
                      } catch (ServiceException e) {
                            // Unlike getFolders, every failure here, retryable or not, is recorded
                            // and cancels the context; the caller inspects errors afterwards.
                            errors.add(e);
                            callContext.cancel();
                      } finally {
                            latch.countDown();
                      }
                }
          };
          Runnable viewLoader = new Runnable() {
                @Override
                public void run() {
                      try {
                            views.addAll(executeRequest(library, new GetViewCollectionRequest(listId), new ViewListParser(), callContext));
                      } catch (ServiceException e) {
                            errors.add(e);
                            callContext.cancel();
                      } finally {
                            latch.countDown();
                      }
                }
          };
          executor.execute(contentTypeLoader);
          executor.execute(viewLoader);
          try {
                // Returns after both loaders finish or after 120 seconds; errors are not thrown
                // here but left in the errors list for getFolder.
                latch.await(120L, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
                throw ExceptionMapper.fromInterrupted(e);
          }
    }
    
    // Puts the content types in the order of the given ids
    private List<ContentType> orderByNames(List<ContentType> array, List<String> arrayOrdered) {
          // A list of zero or one entries is returned unchanged. Otherwise each match is removed
          // from the input list, so it is consumed, and entries whose id matches no ordered id are
          // left out. Example: ids [B, A] with fetched [A, B] gives [B, A]; matching ignores case.
          if(array.size() > 1) {
                List<ContentType> result = new ArrayList<ContentType>();
                for (String arrayId:arrayOrdered) {
                      for(int i=0; i < array.size(); i++) {
                            ContentType ctype = array.get(i);
                            if(ctype.getId().equalsIgnoreCase(arrayId)){
                                  result.add(ctype);
                                  array.remove(i);
                                  break;
                            }
                      }
                }
                array = result;
          }
          return array;
    }
    
    /**
     * Loads a list in two phases sharing one pool of three threads: first the content type ids and
     * view ids, then each content type and view by id. A null list from getList is returned at
     * once without starting a pool.
     */
    @Override
    public final SpList getFolder(final SiteLibrary library, final String listId, final ServiceCallContext callContext) throws ServiceException {
          final SpList spList = getList(library, listId, callContext);
          if(spList != null) {
                final ExecutorService svc = Executors.newFixedThreadPool(3);
                final List<String> ctIds = Collections.synchronizedList(new ArrayList<String>());
                final List<String> views = Collections.synchronizedList(new ArrayList<String>());
                final List<ServiceException> errors = Collections.synchronizedList(new ArrayList<ServiceException>());
                try {
                      loadFolderContents(svc, library, listId, ctIds, views, callContext, errors);
                      // Stops before the second phase if either id load failed, so no per-item
                      // request runs on partial id lists.
                      if(errors.size() > 0) {
                            throw errors.get(0);
                      } else {
                            final List<ViewInfo> viewInfos = Collections.synchronizedList(new ArrayList<ViewInfo>());
                            final List<ContentType> contentTypes = Collections.synchronizedList(new ArrayList<ContentType>());
                            // One count per content type and per view; for example, 4 content type
                            // ids and 3 view ids give a count of 7.
                            final CountDownLatch latch = new CountDownLatch(ctIds.size() + views.size());
                            for(final String ctId : ctIds) {
                                  svc.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                              try {
                                                    ContentType ct = getListItem(library, ctId, spList, callContext);
                                                    contentTypes.add(ct);
                                              } catch (ServiceException e) {
                                                    errors.add(e);
                                                    callContext.cancel();
                                              } finally {
                                                    latch.countDown();
                                              }
                                        }
                                  });
                            }
                            for (final String viewId : views) {
                                  svc.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                              try {
                                                    ViewInfo view = getFolder(library, viewId, listId, callContext);
                                                    // Links each view back to its list before it is
                                                    // stored.
                                                    view.setSite(spList);
                                                    viewInfos.add(view);
                                              } catch (ServiceException e) {
                                                    errors.add(e);
                                                    callContext.cancel();
                                              } finally {
                                                    latch.countDown();
                                              }
                                        }
                                  });
                            }
                            
                            try {
                                  latch.await(120L, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                  throw ExceptionMapper.fromInterrupted(e);
                            }
                            
                            // The list is updated only when every request succeeded, so a failed
                            // call leaves it without content types or views.
                            if(errors.size() > 0) {
                                  throw errors.get(0);
                            } else {
                                  // Content types finish in arbitrary order, so they are re-sorted
                                  // into the server's id order; views keep their completion order.
                                  spList.setContentTypes(orderByNames(contentTypes, ctIds));
                                  spList.setViews(viewInfos);
                                  spList.setSiteLibrary(library);
                            }
                      }
                } finally {
                      // Shuts down the pool used by both phases on every exit path, including
                      // thrown errors.
                      svc.shutdown();
                }
          }
          return spList;
    }
    
    /**
     * Looks up one item by its numeric ID column; the result is null when no row matches.
     */
    @Override
    public final SharePointItem getListItem(String id, SpList list, ServiceCallContext callContext) throws ServiceException {
          QueryBuilder queryBuilder = new QueryBuilder().addCondition("ID", FieldType.Counter, id);
          return queryFirstItem(queryBuilder, list, callContext);
    }
    
    @Override
    public final SharePointItem getListInfo(String url, SpList list, ServiceCallContext callContext) throws ServiceException {
          // Strips one leading slash so the value matches the stored FileRef form; for example
          // "/Docs/a.txt" becomes "Docs/a.txt".
          if(url.startsWith("/")) {
                url = url.substring(1);
          }
          QueryBuilder queryBuilder = new QueryBuilder().addCondition("FileRef", FieldType.Text, url);
          return queryFirstItem(queryBuilder, list, callContext);
    }
    
    /**
     * Asks for at most one row, with RecursiveAll scope so items inside subfolders also match.
     * Returns the first parsed item or null when the result is empty.
     */
    private SharePointItem queryFirstItem(QueryBuilder queryBuilder, SpList list, ServiceCallContext callContext) throws ServiceException {
          GetListItemsRequest listItemsRequest = new GetListItemsRequest(list.getName(), null, 1);
          QueryOptions queryOptions = QueryOptions.createDefault().setViewScope(ViewScope.RecursiveAll);
          listItemsRequest.setQuery(queryBuilder.toCaml());
          listItemsRequest.setQueryOptions(queryOptions.toXml());
          List<SharePointItem> items = executeRequest(list.getSiteLibrary(), listItemsRequest, new ListItemsParser(list), callContext).getItems();
          return items.size() > 0 ? items.get(0) : null;
    }
    
    /**
     * Builds the query options XML for a paged item request. A non-null getQuery() value is passed
     * on as the next-position paging marker. In folder mode with a context, a Folder element
     * holding the context's server URL is appended after the options.
     */
    private String buildFolderQuery(com.lorvotor.shareplus.field.QueryOptions query, boolean inFolder) {
          QueryOptions queryOptions = QueryOptions.createDefault();
          String nextPosition = query.getQuery();
          if(nextPosition != null) {
                queryOptions.setNextPosition(nextPosition);
          }
          String queryStr = queryOptions.toXml();
          if(inFolder && query.getContext() != null) {
                queryStr += "<Folder>" + query.getContext().getServerUrl() + "</Folder>";
          }
          return queryStr;
    }
    
    /**
     * Chooses the view whose ordering drives the request: discussion boards in folder mode use the
     * folder view, and every other case uses the default view. Page size comes from the query.
     */
    private ItemGroup loadChanges(com.lorvotor.shareplus.field.QueryOptions query, ServiceCallContext callContext, boolean inFolder) throws ServiceException {
          SpList listItem = query.getList();
          boolean enumFolders = listItem.isDiscussionBoard();
          ViewInfo view;
          if(inFolder && enumFolders) {
                view = listItem.findFolderView();
          } else {
                view = listItem.findDefaultView();
          }
          // With no usable view, no request is sent and an empty group with a null second argument
          // is returned.
          if(view != null){
                QueryBuilder qBuilder = new QueryBuilder();
                qBuilder.applyOrderBy(view, false);
                GetListItemsRequest listItemsRequest = new GetListItemsRequest(listItem.getName(), null, query.getPageSize());
                listItemsRequest.setQuery(qBuilder.toCaml());
                listItemsRequest.setQueryOptions(buildFolderQuery(query, inFolder));
                return executeRequest(listItem.getSiteLibrary(), listItemsRequest, new ListItemsParser(listItem), callContext);
          } else {
                return new ItemGroup(new ArrayList<SharePointItem>(), null);
          }
    }
    
    /**
     * List-level listing: folder mode off, so no Folder element is added and the default view is
     * used.
     */
    @Override
    public final ItemGroup getSite(com.lorvotor.shareplus.field.QueryOptions query, ServiceCallContext callContext) throws ServiceException {
          return loadChanges(query, callContext, false);
    }
    
    /**
     * Same listing in folder mode, scoped to the query context's folder when one is set.
     */
    @Override
    public final ItemGroup getSiteInfo(com.lorvotor.shareplus.field.QueryOptions query, ServiceCallContext callContext) throws ServiceException {
          return loadChanges(query, callContext, true);
    }
    
    /**
     * Returns every list of the site, parsed against that site.
     */
    @Override
    public final List<SpList> getLists(final SiteLibrary site, final ServiceCallContext callContext) throws ServiceException {
          return executeRequest(site, new GetListCollectionRequest(), new ListCollectionParser(site), callContext);
    }
    
    /**
     * getFile and getFileInfo differ only in the name string passed to SearchQueryRequest; both
     * are parsed by SiteSearchParser.
     */
    @Override
    public final SearchResponse getFile(SiteLibrary site, SearchRequest search, ServiceCallContext callContext) throws ServiceException {
          return executeRequest(site, new SearchQueryRequest(search, "spsearch"), new SiteSearchParser(), callContext);
    }
    
    @Override
    public final SearchResponse getFileInfo(SiteLibrary site, SearchRequest search, ServiceCallContext callContext) throws ServiceException {
          return executeRequest(site, new SearchQueryRequest(search, "search"), new SiteSearchParser(), callContext);
    }
    
    /**
     * Asks the server which web a page URL belongs to, and returns the web URL as a string.
     */
    @Override
    public final String getPath(SiteLibrary library, String requestUrl, ServiceCallContext callContext) throws ServiceException {
          return executeRequest(library, new WebUrlFromPageUrlRequest(requestUrl), new WebUrlParser(), callContext);
    }
    
    /**
     * Single path for every SOAP call. The library's URI becomes the post target, and the response
     * handler collects either a parsed result or an error. After execute returns, the handler is
     * read; on failure its stored ServiceException is thrown as is.
     */
    private <T> T executeRequest(SiteLibrary library, ServiceRequest request, SoapResponseReader<T> reader, ServiceCallContext callContext) throws ServiceException {
          URI uri;          
          try {
                // A malformed library URL is mapped to a ServiceException before any network work
                // starts.
                uri = library.toUri();
          } catch (URISyntaxException e) {
                throw ExceptionMapper.fromException(e);
          }
          HttpPost httpPost = SoapRequests.buildSoapPost(uri, request);
          SoapResponseHandler<T> responseHandler = new SoapResponseHandler<T>(reader, library.getSourceItem(), callContext);
          SoapRequest soapRequest = new SoapRequest(httpPost, library.getSourceItem(), callContext, requestHandler, responseHandler, connection, context);
          soapRequest.execute();
          if(!responseHandler.isSuccess()) {
                throw responseHandler.getError();
          } else {
                return responseHandler.getResult();
          }
    }
    
    
    /**
     * GET download of a file to a local path, with gzip enabled. A non-empty eTag is sent as
     * If-None-Match, so the server can report no change. contentLength is passed to the request as
     * a resume offset.
     */
    @Override
    public final CacheValidator downloadFile(URI uri, String path, SiteSettings settings, ServiceCallContext callContext, int contentLength, String eTag) {
          HttpGet request = new HttpGet(uri);
          HttpUtils.disableTranslation((HttpRequestBase) request);
          HttpUtils.enableGzip(request);
          if (!org.apache.commons.lang3.StringUtils.isEmpty(eTag)) {
                request.addHeader("If-None-Match", eTag);
          }
          DownloadRequest dRequest = new DownloadRequest(request, settings, callContext, requestHandler, path, connection, context);
          dRequest.setResumeOffset(contentLength);
          return wrapResponse(dRequest);
    }
    
    /**
     * Takes only the ResourceTag from the HEAD result and throws away the ETag.
     */
    @Override
    public final String getServerVersion(URI uri, SiteSettings settings, ServiceCallContext callContext) throws ServiceException {
          UploadResult file = getDownloadUrl(uri, settings, callContext); 
          return file.getResourceTag();
    }
    
    /**
     * Sends a HEAD request and reads the validators from the response headers. Both an ETag and a
     * ResourceTag must be present, or RESPONSE_FORMAT_ERROR is thrown.
     */
    @Override
    public final UploadResult getDownloadUrl(URI uri, SiteSettings settings, ServiceCallContext callContext) throws ServiceException {     
          UploadResult uploadResult;
          HttpHead request = new HttpHead(uri);
          HttpUtils.disableTranslation(request);
          HeadRequest hRequest = new HeadRequest(request, settings, callContext, requestHandler, connection, context);
          CacheValidator response = wrapResponse(hRequest);
          uploadResult = response.getValidator();
          if (uploadResult.getETag() == null || uploadResult.getResourceTag() == null) {
                throw sneakyThrow(new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR, 
                           ResourceStrings.getString2(R.string.response_format_error)));
          }
	      return uploadResult;
    }
    
    /**
     * Runs any request type and wraps the raw response in a CacheValidator; status handling is
     * left to the request object and to CacheValidator.
     */
    private CacheValidator wrapResponse(BaseRequest hRequest)  {
          HttpResponse response = hRequest.execute();
          return new CacheValidator(response);  
    }
    
    /**
     * Copies the stream to a temp file in the app cache directory, because uploadFile sends a
     * FileEntity built from a File. The temp file is deleted in finally whether the upload
     * succeeds or fails.
     */
    @Override
    public final UploadResult uploadStream(SiteSettings settings, URI uri, String version, InputStream stream, boolean overwrite, ServiceCallContext callContext) throws ServiceException {
          File tempFile = null;
          try {
                tempFile = File.createTempFile("upload", null, AppContextHolder.getInstance().getContext().getCacheDir());
                FileUtils.copyStreamToFile(stream, tempFile.getAbsolutePath());
                return uploadFile(settings, uri, version, tempFile, overwrite, callContext);         
          } catch (IOException e) {
                // IOException from temp file creation or copying is mapped to a ServiceException;
                // errors from uploadFile itself pass through unchanged.
                throw ExceptionMapper.fromException((Exception) e);
          } finally {
                FileUtils.deleteIfExists(tempFile);
          }     
    }
    
    /**
     * Adds the PUT preconditions. A non-empty version becomes an If header in the form
     * (<version>); for example "v1" gives "(<v1>)". Without overwrite, "If-None-Match: *" makes
     * the PUT fail when the resource already exists.
     */
    private void addConditionHeaders(HttpPut request, String version, boolean overwrite) {
          if(!TextUtils.isEmpty(version)) {
                StringBuilder header = new StringBuilder();
                header.append("(<").append(version).append(">)");
                request.addHeader("If", header.toString());
          }
          if(!overwrite) {
                request.addHeader("If-None-Match", "*");
          }
          
    }
    
    // With a version two ResourceTag headers are expected and the greater one is used, without it exactly one
    private String chooseResourceTag(Header[] tagHeader, String eTag) {
		// Here an empty eTag means no version was sent. The two-header case compares values with
		// String.compareTo, so the choice is lexicographic and a tie keeps the second value.
		// Example: "5" and "7" gives "7".
		String  resourceTag;
		boolean ctagPresent = TextUtils.isEmpty(eTag);
		if(!ctagPresent && tagHeader.length == 2) {
			resourceTag = tagHeader[0].getValue();
			String resourceTagHeader = tagHeader[1].getValue();
			if(resourceTag.compareTo(resourceTagHeader) <= 0) {
				resourceTag = resourceTagHeader;
			}		
		} else if (ctagPresent && tagHeader.length == 1){
			resourceTag = tagHeader[0].getValue();
		} else {
			ServiceException ex = new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR, ResourceStrings.getString2(R.string.response_format_error));
			throw sneakyThrow(ex);
		}
		return resourceTag;
    }
    
    /**
     * PUT upload of the file, with the conditions from addConditionHeaders. The new ResourceTag
     * and the last ETag header of the response are returned together.
     */
    @Override
    public final UploadResult uploadFile(SiteSettings settings, URI uri, String eTag, File file, boolean overwrite, ServiceCallContext callContext) throws ServiceException {
          HttpPut request = new HttpPut(uri);
          addConditionHeaders(request, eTag, overwrite);
          // A null content type is passed, so the entity carries no Content-Type of its own.
          FileEntity entity = new FileEntity(file, null);
          request.setEntity(entity);
          HttpResponse response = new UploadRequest(request, settings, callContext, requestHandler, connection, context).execute();
		  Header[] tagHeader = response.getHeaders("ResourceTag");
          // Throws RESPONSE_FORMAT_ERROR when the ResourceTag headers do not fit the version rule,
          // even though the PUT has already been sent.
          String resourceTag = chooseResourceTag(tagHeader, eTag);
		  String newETag = HttpUtils.getLastHeader(response, "ETag");
          return new UploadResult(resourceTag, newETag);
    }
    
    /**
     * Updates the given fields of an existing item; the result is a ServerResponse built by
     * ErrorCodeParser.
     */
    @Override
    public final ServerResponse updateItem(SharePointItem item, Map<String, Object> fields, final ServiceCallContext callContext) throws ServiceException {
          UpdateListItemsRequest request = UpdateListItemsRequest.createWithFields(item, fields);
          return executeRequest(item.getSite().getSiteLibrary(), request, new ErrorCodeParser(), callContext);
    }
    
    /**
     * Fetches item changes since a token, with RecursiveAll scope. The entry's name value is sent
     * as the change token and its query value, when non-null, as the paging position.
     */
    @Override
    public final ItemQuery getWeb(final SiteEntry entry, final ServiceCallContext callContext) throws ServiceException {
          SpList entryList = entry.getList();
          GetListItemChangesSinceTokenRequest changesRequest = new GetListItemChangesSinceTokenRequest(entryList.getName(), null, entry.getPageSize());
          QueryOptions queryOptions = QueryOptions.createDefault().setViewScope(ViewScope.RecursiveAll);
		  String nextPosition = entry.getQuery();
		  if(nextPosition != null) {
                queryOptions.setNextPosition(nextPosition);
          }
          changesRequest.setQueryOptions(queryOptions.toXml());
          changesRequest.setChangeToken(entry.getName());
          ListItemChangesParser parser = new ListItemChangesParser(entryList);
          return executeRequest(entryList.getSiteLibrary(), changesRequest, parser, callContext);
    }
    
    /**
     * Converts the item URI to a string, mapping URISyntaxException to a ServiceException so that
     * checkIn can declare only ServiceException.
     */
    private String getItemUrl(SharePointItem item) throws ServiceException {
          try {
                return item.getUri().toString();
          } catch (URISyntaxException e) {
                throw ExceptionMapper.fromException(e);
          }
    }
    
    /**
     * Checks out the file named by ref; the boolean comes from CheckOutFileResultParser.
     */
    @Override
    public final boolean checkOut(SiteLibrary library, String ref, ServiceCallContext callContext) throws ServiceException {
		CheckOutRequest checkOutRequest = new CheckOutRequest(ref);
		CheckOutFileResultParser checkOutFileResultParser = new CheckOutFileResultParser();
		boolean isCheckOut = executeRequest(library, checkOutRequest, checkOutFileResultParser, callContext);
          return isCheckOut;
    }
    
    /**
     * Reverses a checkout of ref; the boolean comes from UndoCheckOutResultParser.
     */
    @Override
    public final boolean undoCheckOut(SiteLibrary library, String ref, ServiceCallContext callContext) throws ServiceException {
		UndoCheckOutRequest undoCheckOutRequest = new UndoCheckOutRequest(ref);
		UndoCheckOutResultParser undoCheckOutResultParser = new UndoCheckOutResultParser();
		boolean isUndoCheckOut = executeRequest(library, undoCheckOutRequest, undoCheckOutResultParser, callContext);
		return isUndoCheckOut;
    }
    
    /**
     * Checks in the item with the given comment. The item's full URI string is sent, and the
     * request goes to the site library of the item's list.
     */
    @Override
    public final boolean checkIn(SharePointItem libraryItem, String checkOutToComment, ServiceCallContext callContext) throws ServiceException {
          String serverUrl = getItemUrl(libraryItem);
		CheckInRequest checkInRequest = new CheckInRequest(serverUrl, checkOutToComment);
		CheckInFileResultParser checkInFileResultParser = new CheckInFileResultParser();
		boolean isSuccessful = executeRequest(libraryItem.getSite().getSiteLibrary(), checkInRequest, checkInFileResultParser, callContext);
		return isSuccessful;
    }
    
    
    /**
     * Builds the update request with createForList from the list, URL, fields and rootId, and
     * sends it to the list's site library.
     */
    @Override
    public final ServerResponse addItem(SpList site, String url, Map<String, Object> fields, String rootId, ServiceCallContext callContext) throws ServiceException {
          UpdateListItemsRequest request = UpdateListItemsRequest.createForList(site, url, fields, rootId);
          return executeRequest(site.getSiteLibrary(), request, new ErrorCodeParser(), callContext);
    }
    
    /**
     * Builds the update request with createForItem from the item alone, and sends it to the site
     * library of the item's list.
     */
    @Override
    public final ServerResponse getItem(SharePointItem item, ServiceCallContext callContext) throws ServiceException {
          UpdateListItemsRequest request = UpdateListItemsRequest.createForItem(item);
          return executeRequest(item.getSite().getSiteLibrary(), request, new ErrorCodeParser(), callContext);
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
          // The cast to T is unchecked and erased, so the throwable is rethrown unchanged. The
          // RuntimeException return type is never produced; it only lets callers write throw
          // sneakyThrow(...) so the compiler treats that branch as ending.
          throw (T) thrown;
    }
}
