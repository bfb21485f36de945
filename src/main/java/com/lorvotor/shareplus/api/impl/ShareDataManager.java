/*
 * Implements the app's data-manager API over SharePoint by pairing a remote service client with a
 * local data store, so callers can read sites, webs, lists and items either online, from cache
 * only, or cache-first, as the SyncMode chooses. Most reads share one shape: non-online modes
 * check the store first, offline mode returns null on a miss, and otherwise the service is called
 * and its result is saved back into the store. URL lookup in fetchLookup walks from the site to
 * its root web, then to the web and list the address names, and finally to an item by id or by
 * path. Caught service and store failures are rethrown as DataManagerException. Account, site,
 * sync-queue, check-in/out, favourite and search calls mostly delegate to the store, the sync
 * manager, the HTTP client cache and the observer registry held in fields.
 */
package com.lorvotor.shareplus.api.impl;

import com.lorvotor.shareplus.api.ItemSetCallback;
import com.lorvotor.shareplus.field.ErrorDetails;
import com.lorvotor.shareplus.loader.CursorPair;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.http.soap.ServiceMovedException;
import com.lorvotor.http.soap.ServiceNotFoundException;
import com.lorvotor.http.soap.ServiceTemporarilyMovedException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.DataService;
import com.lorvotor.shareplus.api.LifecycleListener;
import com.lorvotor.shareplus.api.LookupResult;
import com.lorvotor.shareplus.api.ShareManager;
import com.lorvotor.shareplus.api.SyncListItem;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ProgressCallback;
import com.lorvotor.shareplus.api.QueryListener;
import com.lorvotor.shareplus.api.ItemObserver;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListStats;
import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.SearchRequest;
import com.lorvotor.shareplus.field.SearchResponse;
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteContents;
import com.lorvotor.shareplus.field.SiteEntry;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ColumnInfo;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.FileProperties;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.ModelObjectType;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.SharePointService;
import com.lorvotor.shareplus.svclient.request2.ExceptionMapper;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.ObserverRegistry;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.SpIdentifiers;
import com.lorvotor.utils.UriUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This manager is used to access SharePoint service API in an offline capable manner.
 */
public final class ShareDataManager implements DataManager {
    /**
     * Local store behind every cache read and write here: sites, accounts, webs, lists, items,
     * pending updates and favourites.
     */
    private DataService dataService;
    /**
     * Remote client; each ServiceException it raises is caught at the call site and rethrown as
     * DataManagerException.
     */
    private SharePointService serviceClient;
    /**
     * Read only by getItemUri, where UriHelper builds an item's content uri from it.
     */
    private CacheStore cacheStore;
    /**
     * Sync engine; sync control, record retry and cancel, listeners, file transfer and the queue
     * bookkeeping after check-in or check-out all pass through it.
     */
    private ShareManager syncManager;
    /**
     * Per-site HTTP clients keyed by site id; entries are removed when a site is deleted or when
     * an account they use is updated or released.
     */
    private HttpClientCache httpClientCache;
    /**
     * Encodes the alias kept in an account's author field from the account's sort order and a
     * password.
     */
    private ReferenceCodec aliasCodec;
    /**
     * Receives the item-edited notification posted by notifyItemEdited, and is used nowhere else
     * here.
     */
    private ObserverRegistry observerRegistry;

    /**
     * Provides access to data and settings required for performing SharePoint operations.
     * @param store             the data store to use
     * @param client            the SharePoint service client to use
     * @param urlBuilder        the cache store used to build item uris
     * @param manager           the sync manager to use
     * @param notifier          the HTTP client cache
     * @param resolver          the codec that derives account aliases
     * @param listenerRegistry  the registry notified of edited items
     */
    public ShareDataManager(DataService store, SharePointService client,
                            CacheStore urlBuilder, ShareManager manager,
                            HttpClientCache notifier,
                            ReferenceCodec resolver, ObserverRegistry listenerRegistry)
    {
        // The constructor only stores its arguments; nothing reaches the store or the service
        // until a method runs.
        dataService = store;
        serviceClient = client;
        cacheStore = urlBuilder;
        syncManager = manager;
        httpClientCache = notifier;
        aliasCodec = resolver;
        observerRegistry = listenerRegistry;
    }

    /**
     * Checks credentials for the given site.
     * Handles redirection from HTTP to HTTPS
     *
     * @param site the site settings
     * @param syncMode how the data should be fetched (see {@link SyncMode} for modes available)
     * @throws DataManagerException if the credentials could not be verified
     */
    @Override
    public void verifyCredentials(SiteSettings site, SyncMode syncMode) throws DataManagerException
    {
        // Only a ServiceMovedException cause on a URL starting with "http:" triggers a single
        // retry; every other failure, and any failure of the retry, reaches the caller.
        try
        {
            verifyCredentialsImpl(site, syncMode);
        }
        catch (DataManagerException ex)
        {
            // Handle HTTP and HTTPS redirection errors
            String originalUrl = site.getSiteUrl();
            if (ex.getCause() instanceof ServiceMovedException && originalUrl.startsWith("http:"))
            {
                String httpsUrl = originalUrl.replaceFirst("http", "https");
                site.setSiteUrl(httpsUrl);
                verifyCredentialsImpl(site, syncMode);
            }
            else
            {
                throw ex;
            }
        }
    }

    /**
     * Checks credentials for the given site.
     * @param originalSite the site settings
     * @param syncMode how the data should be fetched (see {@link SyncMode} for modes available)
     * @throws DataManagerException if the credentials could not be verified
     */
    private void verifyCredentialsImpl(SiteSettings originalSite, SyncMode syncMode) throws DataManagerException
    {
        // The service receives a new SiteSettings built from the caller's, and id -1 is set on
        // that new object, not on originalSite. The web getPortal returns is discarded; only
        // whether it throws matters.
        SiteSettings site = new SiteSettings(originalSite);
        site.setId(-1);

        try
        {
            serviceClient.getPortal(site, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
    }

    @Override
    public SiteLibrary resolvePath(SiteSettings site, SyncMode syncMode) throws DataManagerException
    {
        // A cached root web is returned in any non-online mode. On a cache miss, offline mode
        // returns null, while a mode that is neither online nor offline falls through to the
        // service. Online mode always asks the service.
        if(!syncMode.isOnline())
        {
            // Check for cached web
            SiteLibrary cachedWeb = dataService.getSiteRootWeb(site);
            if(cachedWeb != null)
            {
                return cachedWeb;
            }
            else if(syncMode.isOffline())
            {
                return null;
            }
        }

        SiteLibrary web;
        try
        {
            web = serviceClient.getPortal(site, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }

        try
        {
            // Each web fetched from the service is saved as the site's root web before it is
            // returned; a store failure here fails the whole call as GENERIC_ERROR even though the
            // fetch worked.
            dataService.saveRootWeb(web, site);
        }
        catch (DataAdapterException e)
        {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
        }

        return web;
    }

    @Override
    public SearchResponse executeQuery(SearchRequest request, SyncMode syncMode) throws DataManagerException
    {
        // getSort holds the web to search. When it is null, the first primary site's root web is
        // resolved and written back into the request, so later use of the same request skips this
        // step; with no sites at all the call fails with query_no_sites.
        SiteLibrary web = request.getSort();

        // Get the first site if there is none
        if(web == null)
        {
            List<SiteSettings> sites = getSites();
            if(sites != null && sites.size() > 0)
            {
                web = resolvePath(sites.get(0), syncMode);
                request.setSort(web);
            }
            else
                throw new DataManagerException(ErrorType.GENERIC_ERROR,
                        ResourceStrings.getString2(R.string.query_no_sites, new Object[0]));
        }

        SearchResponse response;
        // Two specific service failures are retried once through getFile in queryWithFallback; any
        // other ServiceException is wrapped and thrown.
        try
        {
            response = serviceClient.getFileInfo(web, request, syncMode);
        }
        catch (ServiceTemporarilyMovedException | ServiceNotFoundException ex)
        {
            // Fall back to the alternate search on these errors
            response = queryWithFallback(web, request, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }

        return response;
    }

    /**
     * A failure here is wrapped and thrown; there is no further fallback after getFile.
     */
    private SearchResponse queryWithFallback(SiteLibrary web, SearchRequest request, SyncMode syncMode) throws DataManagerException
    {
        try
        {
            return serviceClient.getFile(web, request, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
    }

    /**
     * Compares listTitle case-insensitively with each list's getLabel2 and returns the first
     * match, or null when none matches or the list is empty. listTitle must not be null.
     */
    private SpList findListByTitle(List<SpList> lists, String listTitle)
    {
        for (SpList list : lists)
        {
            if(listTitle.equalsIgnoreCase(list.getLabel2()))
            {
                return list;
            }
        }

        return null;
    }

    /**
     * Builds a stub SiteLibrary holding only the address and owning site, asks getSubFolder for
     * the full web at that address, and saves a non-null result as an island web of the site. A
     * null service result is returned as null and nothing is saved.
     */
    private SiteLibrary findOrCreateWeb(SiteSettings site, String addressFull, SyncMode syncMode) throws DataManagerException
    {
        SiteLibrary addressWeb = null;

        SiteLibrary w = new SiteLibrary();
        w.setUrl(addressFull);
        w.setSourceItem(site);
        SiteLibrary createdWeb;
        try
        {
            createdWeb = serviceClient.getSubFolder(null, w, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }

        if(createdWeb != null)
        {
            addressWeb = createdWeb;
            
            try
            {
                dataService.saveIslandWeb(addressWeb, site);
            }
            catch (DataAdapterException e)
            {
                throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
            }
        }
        return addressWeb;
    }

    /**
     * Asks the service which web URL the full address belongs to; fetchLookup lower-cases this
     * result and strips its scheme before comparing it.
     */
    private String resolveWebUrl(SiteLibrary web, String addressFull, SyncMode syncMode) throws DataManagerException
    {
        try
        {
            return serviceClient.getPath(web, addressFull, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
    }

    /**
     * The site URL with its trailing slash trimmed is compared case-insensitively with the
     * address's web URL. When they match, the given web is reused with no service call; otherwise
     * the web at addressWebUrl is fetched and saved through findOrCreateWeb.
     */
    private SiteLibrary selectWeb(SiteSettings site, String addressWebUrl, SiteLibrary web, SyncMode syncMode) throws DataManagerException
    {
        SiteLibrary resultWeb = web;
        if(!UriUtils.trimTrailingSlash(site.getSiteUrl()).equalsIgnoreCase(addressWebUrl))
        {
            resultWeb = findOrCreateWeb(site, addressWebUrl, syncMode);
        }

        return resultWeb;
    }

    /**
     * Segments come from splitRelativePath, which throws unless at least one segment lies past the
     * web, so path.get(0) always exists. The last segment of addressFull's site URL becomes the
     * file name only when UriUtils.isAspxPage accepts it.
     */
    private ParsedPath parseSharePointPath(String webPath, String sourcePath, String addressFull) throws DataManagerException
    {
        boolean rootList = true;
        List<String> path = new ArrayList<>(Arrays.asList(splitRelativePath(webPath, sourcePath)));

        String itemName = null;
        String dcHome = UriUtils.getSiteUrl(addressFull, false);

        String lastPath = dcHome.substring(dcHome.lastIndexOf("/") + 1, dcHome.length());
        if (UriUtils.isAspxPage(lastPath))
        {
            itemName = lastPath;
        }

        // A leading exact "lists" is dropped and marks the list as not a root list; a lone "lists"
        // throws invalid_sharepoint_url. For web "h/sites/a" and source "h/sites/a/lists/tasks/x"
        // the segments [lists, tasks, x] give rootList false, list name "tasks" and path [tasks,
        // x], with the list name left in path for the caller to remove.
        String listKeyword = path.get(0);
        if ("lists".equals(listKeyword))
        {
            if (path.size() > 1)
            {
                rootList = false;
                path.remove(0);
                listKeyword = path.get(0);
            }
            else
            {
                throw new DataManagerException(ErrorType.GENERIC_ERROR,
                        ResourceStrings.getString2(R.string.invalid_sharepoint_url, new Object[0]));
            }
        }
        return new ParsedPath(path, rootList, listKeyword, itemName);
    }

    /**
     * The list is fetched again from the service, which also refreshes its store copy, before the
     * item is loaded by id; a null list gives a null item without a second call.
     */
    private SharePointItem getItemInList(String id, SpList list, SyncMode syncMode) throws DataManagerException
    {
        SpList matchingList = fetchListFromService(list, syncMode);

        return matchingList == null ? null
                : loadListItem(id, matchingList, syncMode);
    }

    /**
     * Extracts a SharePoint item from the {@code path} arguments.
     *
     * @param path  The path to extract item names from.
     * @param list  The containing list.
     * @return The requested item, {@code null} if none or the list could not be found.
     * @throws DataManagerException if the list or the item could not be loaded
     */
    private SharePointItem getItemFromPath(ParsedPath path, SpList list, SyncMode syncMode) throws DataManagerException {
        // Refreshes the list from the service first and returns null if the service has no such
        // list.
        SpList matchingList = fetchListFromService(list, syncMode);
        if (matchingList == null)
        {
            return null;
        }

        // Adding mutates the ParsedPath's own list, so the file name becomes the last segment of
        // the item URL built below.
        if (path.getFileName() != null)
        {
            path.getPath().add(path.getFileName());
        }
        // The web URL comes from the list argument (through getSiteUrl with true) and is joined
        // with the path segments by getItemByUrl; the refreshed matchingList is what the service
        // lookup uses.
        return getItemByUrl(UriUtils.getSiteUrl(list.getRelativeWebUrl(), true), matchingList, path.getPath(), syncMode);
    }

    private SharePointItem getItemByUrl(String webUrl, SpList cachedList, List<String> itemUrlPathParts, SyncMode syncMode) throws DataManagerException
    {
        String itemUrlPath = PathUtils.joinPathList(webUrl, itemUrlPathParts);
        // Everything from the first '?' on is dropped, so "/sites/a/Docs/f.docx?web=1" is looked
        // up as "/sites/a/Docs/f.docx"; a path with no '?' is used as joined.
        String[] split = itemUrlPath.split("\\?");

        String itemUrl = itemUrlPath;
        if (split.length > 1)
        {
            itemUrl = split[0];
        }

        try
        {
            return serviceClient.getListInfo(itemUrl, cachedList, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
    }

    /**
     * Returns null when the lookup may go on; any non-null result ends fetchLookup. A missing site
     * gives SITE_NOT_FOUND, and an address carrying an accountname query key gives
     * UNKNOWN_OBJECT_TYPE before any service call.
     */
    private LookupResult validateSite(SiteSettings site, Map<String, String> queryMap)
    {
        if(site == null)
        {
            return new LookupResult(LookupResult.ResultStatus.SITE_NOT_FOUND,
                    ResourceStrings.getString2(R.string.invalid_portal, new Object[0]));
        }

        if(queryMap.containsKey("accountname"))
        {
            return new LookupResult(LookupResult.ResultStatus.UNKNOWN_OBJECT_TYPE,
                    ResourceStrings.getString2(R.string.resolve_unknown_object, new Object[0]));
        }

        return null;
    }

    private LookupResult resolveObjectPath(SiteLibrary siteWeb, String idValue, ParsedPath parsedResult, SyncMode syncMode, ModelObjectType expectedObject) throws DataManagerException
    {
        // Lists always come from loadLists, which calls the service and saves them whatever the
        // sync mode; only visible lists are then matched against the parsed list name.
        LookupResult result = null;

        // Check for list
        List<SpList> lists = loadLists(siteWeb, syncMode);
        SpList list = findListByTitle(CollectionUtils.filterVisible(lists), parsedResult.getListName());

        // Return immediately if we could not match list by title
        if(list == null)
        {
            result = new LookupResult(LookupResult.ResultStatus.NOT_FOUND);
        }
        else
        {
            // Branch order: an id query value wins and loads that single item by id; otherwise the
            // list itself is the answer when a list is expected, or when no segments remain past
            // the list name and the address is not a root-list aspx page; otherwise the remaining
            // segments name an item.
            if(!TextUtils.isEmpty(idValue))    // Id is present: single item
            {
                SharePointItem item = getItemInList(idValue, list, syncMode);
                result = resultOrNotFound(expectedObject, ModelObjectType.MODEL_OBJECT_ITEM, item);
            }
            else if(expectedObject == ModelObjectType.MODEL_OBJECT_LIST ||
                    (parsedResult.getPath().size() == 0 && !(parsedResult.isRootList() && parsedResult.getFileName() != null)))
            {
                result = resultOrNotFound(expectedObject, ModelObjectType.MODEL_OBJECT_LIST, list);
            }
            else if(expectedObject == ModelObjectType.MODEL_OBJECT_LIST)
            {
                result = new LookupResult(LookupResult.ResultStatus.NOT_FOUND);
            }
            else
            {
                // The item can be null here, when the service no longer has the list or
                // getListInfo returns null, and it is wrapped exactly as returned.
                SharePointItem item = getItemFromPath(parsedResult, list, syncMode);
                result = new LookupResult(item);
            }
        }

        return result;
    }

    /**
     * Both paths are split on "/" and the first N segments of sourcePath are dropped, N being
     * webPath's segment count; sourcePath is assumed to begin with webPath and that is not
     * checked. For "h/sites/a" and "h/sites/a/docs/f" the result is [docs, f]. When nothing
     * remains the URL is rejected as invalid_sharepoint_url, so any returned array is non-empty.
     */
    private String[] splitRelativePath(String webPath, String sourcePath) throws DataManagerException {
        int webPathLength = webPath.split("/").length;
        String[] relativePathArray = sourcePath.split("/");
        if (webPathLength < relativePathArray.length) {
            return Arrays.copyOfRange(relativePathArray, webPathLength, relativePathArray.length);
        } else {
            throw new DataManagerException(ErrorType.GENERIC_ERROR,
                    ResourceStrings.getString2(R.string.invalid_sharepoint_url, new Object[0]));
        }
    }

    /**
     * True when the page address equals the web URL, or when the lower-cased, scheme-stripped
     * address has exactly one segment past the web and that segment is an aspx page:
     * "h/sites/a/default.aspx" against web "h/sites/a" gives [default.aspx]. Two or more extra
     * segments give false; a path with none makes splitRelativePath throw.
     */
    private boolean isSameFolderPath(String pageAddrFull, String addressWebUrl, String addressFull) throws DataManagerException {
        if(!pageAddrFull.equals(addressWebUrl))
        {
            String addressLowerCase = addressFull.toLowerCase(Locale.getDefault());
            String relativeUrl = UriUtils.stripScheme(addressLowerCase);

            if(UriUtils.hasPath(relativeUrl))
            {
                String[] relativePathArray = splitRelativePath(addressWebUrl, relativeUrl);
                if(relativePathArray.length == 1)
                {
                    String folderName = relativePathArray[0];
                    return UriUtils.isAspxPage(folderName);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * MODEL_OBJECT_UNKNOWN accepts whatever was found; any other expectation must equal the found
     * type, or the result is NOT_FOUND even though the object exists.
     */
    private LookupResult resultOrNotFound(ModelObjectType desired, ModelObjectType actual, ColumnInfo info)
    {
        if (desired == ModelObjectType.MODEL_OBJECT_UNKNOWN || desired == actual)
        {
            return new LookupResult(info);
        }
        return new LookupResult(LookupResult.ResultStatus.NOT_FOUND);
    }

    @Override
    public LookupResult fetchLookup(URI addressFull, SyncMode syncMode, ModelObjectType expectedObject) throws DataManagerException
    {
        // Resolution runs from coarse to fine: the stored site for the URI, its root web, the web
        // URL the service reports for the address, then web, list and item. The address denotes
        // the root web only when the root web's site URL, the page address and the lower-cased,
        // scheme-stripped web URL all agree.
        LookupResult result = null;

        SiteSettings site = dataService.findSiteForUri(addressFull);
        Map<String, String> queryMap = UriUtils.parseQueryParams(addressFull);

        result = validateSite(site, queryMap);
        if(result == null)
        {
            SiteLibrary siteWeb = resolvePath(site, syncMode);

            String addressWebUrl = resolveWebUrl(siteWeb, addressFull.toString(), syncMode);
            String encodedLowerCasePortal = UriUtils.stripScheme(addressWebUrl.toLowerCase(Locale.getDefault()));
            String pageAddrFull = UriUtils.getSiteUrl(addressFull.toString(), true);

            if(UriUtils.getSiteUrl(siteWeb.getUrl(), true).equals(pageAddrFull) && pageAddrFull.equals(encodedLowerCasePortal))
            {
                result = resultOrNotFound(expectedObject, ModelObjectType.MODEL_OBJECT_WEB, siteWeb);
            }
            else
            {
                // Outside the root web, selectWeb supplies the web the address belongs to. A
                // caller expecting a web stops here, as does an address that is that web's own
                // page or a single aspx page inside it.
                SiteLibrary networkProfile = selectWeb(site, addressWebUrl, siteWeb, syncMode);
                if(expectedObject == ModelObjectType.MODEL_OBJECT_WEB || isSameFolderPath(pageAddrFull, encodedLowerCasePortal, addressFull.toString()))
                {
                    result = resultOrNotFound(expectedObject, ModelObjectType.MODEL_OBJECT_WEB, networkProfile);
                }
                else if(expectedObject == ModelObjectType.MODEL_OBJECT_WEB)
                {
                    result = new LookupResult(LookupResult.ResultStatus.NOT_FOUND);
                }
                else
                {
                    // pageAddrFull is split against the lower-cased web path, so the segments
                    // start at the list name or at "lists".
                    ParsedPath parsedResult = parseSharePointPath(encodedLowerCasePortal, pageAddrFull, addressFull.toString());

                    // remove the list name part
                    parsedResult.getPath().remove(0);

                    // The list name stays available through getListName after its segment is
                    // removed. The item id is read from the "id" query key as parseQueryParams
                    // returned it; without one, the remaining path decides.
                    String id = queryMap.get("id");
                    result = resolveObjectPath(networkProfile, id, parsedResult, syncMode, expectedObject);
                }
            }
        }
        return result;
    }

    /**
     * The request's list is replaced by its resolved form before any query, so both the store and
     * the service see the loaded list; a list that cannot be resolved gives null.
     */
    private ItemGroup loadDataSet(QueryOptions request, SyncMode syncMode) throws DataManagerException
    {
        SpList list = resolveList(request.getList(), syncMode);
        if (list == null)
        {
            return null;
        }
        request.setList(list);

        ItemGroup result;
        // In every non-online mode the store is queried first and a hit is returned; a miss falls
        // through to the service, offline mode included. Store errors use the offline_data_error
        // message.
        if(!syncMode.isOnline())
        {
            try {
                result = dataService.queryItems(request);
            } catch (DataAdapterException e) {
                throw new DataManagerException(ErrorType.GENERIC_ERROR,
                        ResourceStrings.getString2(R.string.offline_data_error, new Object[0]), e);
            }
            if(result != null)
            {
                return result;
            }
        }

        try
        {
            // A request without a context goes to getSite and one with a context to getSiteInfo,
            // the same split listChildren makes on whether it has a parent folder.
            if(request.getContext() == null)
            {
                result =  serviceClient.getSite(request, syncMode);
            }
            else
            {
                result = serviceClient.getSiteInfo(request, syncMode);
            }
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }

        return result;
    }

    @Override
    public ItemGroup fetchDetails(QueryOptions request, SyncMode syncMode) throws DataManagerException
    {
        ItemGroup result = loadDataSet(request, syncMode);
        if(result == null)
        {
            return null;
        }

        // Pending local edits for the list are overlaid on the fetched page: each SyncItem is
        // keyed by getTitle and matched against an item's getUrl. A match with a download item
        // replaces the row in place, so result.getItems() must allow set; a match without one
        // keeps the server row.
        Map<String, SyncItem> edits = new HashMap<>();
        List<SyncItem> items = dataService.getPendingUpdates(request.getList());
        if(items != null)
        {
            for (SyncItem syncItem : items)
            {
                edits.put(syncItem.getTitle(), syncItem);
            }
        }

        // Each match leaves the map and the loop stops once it is empty. For edits keyed "/a/x"
        // and "/a/y" and items x, z, y: x is replaced, z has no edit, y is replaced, and nothing
        // after y is scanned. Two pending edits with the same title keep only the later one.
        for (int i = 0; edits.size() > 0 && i < result.getItems().size(); i++)
        {
            SharePointItem spItem = (SharePointItem) result.getItems().get(i);

            SyncItem syncItem = edits.get(spItem.getUrl());
            if(syncItem != null)
            {
                if(syncItem.getDownloadItem() != null)
                {
                    result.getItems().set(i, syncItem.getDownloadItem().getItem());
                }
                edits.remove(spItem.getUrl());
            }
        }

        return result;
    }

    @Override
    public List<FileProperties> listChildren(String webUrl, SyncMode syncMode, SharePointItem parentFolder) throws DataManagerException
    {
        if(webUrl==null)
        {
            return null;
        }

        // Non-online modes try cached folders first, and only offline mode stops with null on a
        // miss. The service path needs the list stored under this web URL and returns null when
        // the store does not have it.
        if(!syncMode.isOnline())
        {
            List<FileProperties> cachedFolders = dataService.getCachedItems(webUrl, parentFolder);
            if(cachedFolders != null)
            {
                return cachedFolders;
            }
        }

        // At this point we tried loading from cache and didn't find cached folders
        if(syncMode.isOffline())
        {
            return null;
        }

        SpList cachedList = dataService.findSite(webUrl);
        if(cachedList == null)
        {
            return null;
        }

        SpList resolvedList = resolveList(cachedList, syncMode);
        if(resolvedList == null)
        {
            return null;
        }

        ItemGroup itemGroup;
        try
        {
            // Without a parent folder the query covers the whole list; with one, the query is
            // built on parentFolder.
            itemGroup = parentFolder == null
                    ? serviceClient.getSite(QueryOptions.Builder.create(resolvedList, null).build(), syncMode)
                    : serviceClient.getSiteInfo(QueryOptions.Builder.create(resolvedList, parentFolder).build(), syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }

        List<SharePointItem> folders = itemGroup.getItems();

        // The fetched items are saved under the store's cachedList and the parent folder, not
        // under resolvedList, before each is turned into a FileProperties record.
        dataService.saveListItems(cachedList, folders, parentFolder);

        List<FileProperties> result = new ArrayList<FileProperties>();
        for (SharePointItem folder : folders)
        {
            result.add(folder.toRecord());
        }

        return result;
    }

    @Override
    public SharePointItem findCachedItem(String listUrl, String itemId, SyncMode syncMode)
    {
        // Reads the store only: an unknown list URL gives null, otherwise the store's
        // findCachedItem result is returned; no service call is made.
        SpList list = dataService.findSite(listUrl);
        return list == null ? null : dataService.findCachedItem(list, itemId);
    }

    private SharePointItem loadListItem(String itemUrl, SpList cachedList, SyncMode syncMode) throws DataManagerException
    {
        try
        {
            return serviceClient.getListItem(itemUrl, cachedList, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
    }

    @Override
    public void updateItemSection(SharePointItem item)
    {
        // Null items and items that are not documents are ignored.
        if(item != null && item.isDocumentType())
        {
            // Only documents that belong to a list are kept as recent documents.
            if(item.getSite() != null)
            {
                dataService.addToItemCache(item);
            }
        }
    }

    @Override
    public Cursor getCacheCursor()
    {
        return dataService.getItemCacheCursor();
    }

    @Override
    public SharePointItem loadItem(String listUrl, String itemId, SyncMode syncMode) throws DataManagerException
    {
        // The list must already be stored under listUrl, otherwise null; it is then resolved for
        // the sync mode and the item fetched through findItem, from the store first when not
        // online.
        SpList list = dataService.findSite(listUrl);
        if(list == null)
        {
            return null;
        }

        SpList resolvedList = resolveList(list, syncMode);

        return findItem(resolvedList, itemId, syncMode);
    }

    @Override
    public SharePointItem findItemByPath(SiteLibrary web, String itemKey, String uriWithItemKey, SyncMode syncMode) throws DataManagerException {
        // Non-online modes look for the list in the store by itemKey. Online, or on a miss, the
        // service returns a lazy list that resolveListFromWeb turns into a full one through
        // fetchLookup. resolveList then applies the sync mode again before the item is found by
        // uriWithItemKey.
        SpList list = null;

        try {
            if (!syncMode.isOnline()) {
                list = getList(itemKey);
            }
            if (list == null) // Sync list instance from server
            {
                list = serviceClient.getList(web, itemKey, syncMode);
                list = resolveListFromWeb(list, web, syncMode);
            }
            list = resolveList(list, syncMode);

            return findItem(list, uriWithItemKey, syncMode);
        } catch (ServiceException ex) {
            throw new DataManagerException(ex);
        }
    }

    @Override
    public SpList resolveList(SpList list, SyncMode syncMode) throws DataManagerException
    {
        // When not online, a list already marked loaded is returned as is, then a loaded copy from
        // the store matched by web and name; an unloaded or missing copy falls through to the
        // service. Online mode always refetches. list must not be null.
        if (!syncMode.isOnline())
        {
            if(list.isLoaded())
            {
                return list;
            }
            
            SpList fullList = dataService.findList(list.getSiteLibrary(), list.getName());
            if(fullList != null && fullList.isLoaded())
            {
                return fullList;
            }
        }
        
        return fetchListFromService(list, syncMode);
    }

    private SpList fetchListFromService(SpList list, SyncMode syncMode) throws DataManagerException
    {
        // Each non-null list from the service refreshes the store copy before it is returned; a
        // null from the service returns null and leaves the store untouched.
        SpList fullList;
        try
        {
            fullList = serviceClient.getFolder(list.getSiteLibrary(), list.getName(), syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
        if(fullList == null)
        {
            return null;
        }

        dataService.refreshList(fullList);
        return fullList;
    }

    @Override
    public List<ItemFields> getAccounts()
    {
        return dataService.getAccounts();
    }

    @Override
    public ItemFields getAccount(int id)
    {
        return dataService.getAccount(id);
    }

    @Override
    public ItemFields getAccountByName(String username)
    {
        return dataService.getAccountByAlias(username);
    }

    @Override
    public ItemFields getDefaultAccount()
    {
        return dataService.getDefaultAccount();
    }

    @Override
    public void saveAccount(ItemFields account, String password)
    {
        // getSortOrder is read only after this first save, and the second save stores the encoded
        // alias in the author field. A null password is encoded as the empty string.
        dataService.saveAccount(account);
        
        if(password == null)
            password = "";
        
        String alias = aliasCodec.encode(account.getSortOrder(), password);
        account.setAuthor(alias);
        
        dataService.saveAccount(account);
    }

    @Override
    public void updateAccount(ItemFields account, String password) throws DataManagerException
    {
        Context context = AppContextHolder.getInstance().getContext();

        // A null account, or one whose sort order is not positive, is rejected with
        // account_update_failed. A null password keeps the stored alias; otherwise the alias is
        // encoded again. After saving, the HTTP clients of primary sites using this account are
        // dropped.
        if(account != null && account.getSortOrder() > 0)
        {
            if(password != null)
            {
                String alias = aliasCodec.encode(account.getSortOrder(), password);
                account.setAuthor(alias);
            }

            dataService.saveAccount(account);
            notifySitesOfAccount(account.getSortOrder());
        }
        else
        {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, context.getString(R.string.account_update_failed));
        }
    }

    @Override
    public void markAccountValidated(int id)
    {
        // Only the validated flag is set and saved; the account row stays. Unknown ids are ignored.
        ItemFields account = dataService.getAccount(id);
        if(account != null)
        {
            account.setHidden(true);
            dataService.saveAccount(account);
        }
    }

    @Override
    public void releaseAccount(ItemFields account)
    {
        // The HTTP clients of the sites using the account are dropped.
        if(account != null)
            notifySitesOfAccount(account.getSortOrder());
    }

    private void notifySitesOfAccount(int accountId)
    {
        // Only primary sites are scanned; accounts match by sort order, and each matching site's
        // client is removed by the site's id.
        List<SiteSettings> sites = dataService.getPrimarySites();

        for (SiteSettings site : sites)
        {
            ItemFields account = site.getAccount();
            if(account != null && account.getSortOrder() == accountId)
            {
                httpClientCache.removeClient(site.getId());
            }
        }
    }

    @Override
    public void addSite(SiteSettings site)
    {
        dataService.addSite(site);
    }

    @Override
    public void updateSite(SiteSettings site)
    {
        dataService.updateSite(site);
    }

    @Override
    public void removeSite(int siteId)
    {
        // Remove site and caches, remove api-client from cache
        SiteSettings site = getSite(siteId);
        if(site != null)
        {
            // The root web and its lists are read before deleteSite, so the recent-document
            // entries keyed by each list name with an empty item part can still be removed after
            // the delete. An unknown site id does nothing.
            SiteLibrary rootWeb = dataService.getSiteRootWeb(site);
            List<SpList> lists = rootWeb != null ? dataService.getListsForWeb(rootWeb) : null;
            dataService.deleteSite(siteId);

            // Invalidate site in HTTP cache
            httpClientCache.removeClient(siteId);
            
            // With no cached root web, lists is null and no recent-document entries are removed.
            for (SpList list : lists != null ? lists : new ArrayList<SpList>())
                com.lorvotor.shareplus.recentdocs.AppServices.getInstance().getRecentDocuments().delete(SpIdentifiers.toItemKey(list.getName(), ""));
        }
    }

    @Override
    public List<SiteSettings> getSites()
    {
        return dataService.getPrimarySites();
    }

    @Override
    public List<SiteSettings> getAllSites()
    {
        return dataService.getAllSites();
    }

    @Override
    public List<SiteSettings> getAllResources()
    {
        return dataService.getSecondarySites();
    }

    @Override
    public SiteSettings getSite(int siteId)
    {
        return dataService.getSite(siteId);
    }

    @Override
    public SiteSettings findSite(URI siteUrl)
    {
        return dataService.findSiteForUri(siteUrl);
    }

    /**
     * Always calls the service whatever the mode, sorts the webs by label and saves them as
     * children of web before returning them; a store failure fails the call as GENERIC_ERROR.
     */
    public List<SiteLibrary> loadSubWebs(SiteLibrary web, SyncMode syncMode) throws DataManagerException
    {
        List<SiteLibrary> webs;
        try
        {
            webs = serviceClient.getFolders(web, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
        CollectionUtils.sortByLabel(webs);

        try
        {
            dataService.saveWebs(web, webs);
            return webs;
        }
        catch (DataAdapterException e)
        {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
        }
    }

    public List<SpList> loadLists(SiteLibrary web, SyncMode syncMode) throws DataManagerException
    {
        // Like loadSubWebs this always calls the service; after saving, each list takes its sync
        // stats from the store by name.
        List<SpList> lists;
        try
        {
            lists = serviceClient.getLists(web, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
        CollectionUtils.sortByLabel(lists);
        try
        {
            dataService.saveWebLists(web, lists);
            for (SpList spList : lists)
            {
                spList.setStats(dataService.getListSyncState(spList.getName()));
            }
            return lists;
        }
        catch (DataAdapterException e)
        {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
        }
    }

    @Override
    public SpList getList(String listUrl)
    {
        return dataService.findSite(listUrl);
    }

    @Override
    public SiteContents checkPath(SiteLibrary web, SyncMode syncMode) throws DataManagerException
    {
        SiteContents result = null;
        
        List<SiteLibrary> webs = null;
        List<SpList> webLists = null;
        
        // Online mode reloads webs and lists from the service. Other modes read webs and lists
        // from the store separately: offline returns null if either is missing, while other modes
        // fill only the missing part from the service, for example cached webs with freshly loaded
        // lists.
        if(syncMode.isOnline())
        {
            webs = loadSubWebs(web, syncMode);
            webLists = loadLists(web, syncMode);
        }
        else
        {
            webs = dataService.getChildWebs(web);
            if (webs == null)
            {
                if (syncMode.isOffline())
                {
                    return null; // Return no results when only cache is requested
                }
                webs = loadSubWebs(web, syncMode);
            }

            webLists = dataService.getListsForWeb(web);
            if (webLists == null)
            {
                if (syncMode.isOffline())
                {
                    return null; // Return no results when only cache is requested
                }
                webLists = loadLists(web, syncMode);
            }
        }
        
        // Hidden lists are dropped, and both results are sorted by label here whatever their
        // source, so cached and fetched data come back in the same order.
        List<SpList> lists = CollectionUtils.filterVisible(webLists);
        
        CollectionUtils.sortByLabel(webs);
        CollectionUtils.sortByLabel(lists);

        result = new SiteContents(webs, lists);
        return result;
    }

    @Override
    public void clearWeb(SiteLibrary web)
    {
        dataService.deleteWebCacheItems(web);
    }

    @Override
    public SiteLibrary getWeb(String webUrl)
    {
        return dataService.getWebByUrl(webUrl);
    }

    @Override
    public SiteLibrary findSite(String webGuid)
    {
        return dataService.getRootWebByGuid(webGuid);
    }
    
    public String getItemFileWithRetry(SharePointItem item, SyncMode syncMode, int retryCount) throws DataManagerException
    {
        // The sync manager returns the local document path; getItemFile calls this with a retry
        // count of 0.
        return syncManager.getDocumentPath(item, syncMode, retryCount);
    }

    @Override
    public String getItemFile(SharePointItem item, SyncMode syncMode) throws DataManagerException
    {
        return getItemFileWithRetry(item, syncMode, 0);
    }

    @Override
    public String getLocalPath(Uri uri)
    {
        return dataService.getDocumentFilePath(uri);
    }

    @Override
    public void downloadToFile(Uri itemUri, File file) throws DataManagerException {
        // Both this and copyToFile call uploadFile; the final flag, true here and false there, is
        // their only difference.
        syncManager.uploadFile(itemUri, file, true);
    }

    @Override
    public void copyToFile(Uri itemUri, File file) throws DataManagerException
    {
        syncManager.uploadFile(itemUri, file, false);
    }

    @Override
    public Uri getItemUri(SharePointItem item) throws URISyntaxException
    {
        return UriHelper.buildUri(cacheStore, item);
    }

    @Override
    public void setUpSync()
    {
        // The sync request goes through SyncSetup, not through the sync manager held in this
        // class.
        com.lorvotor.shareplus.logic.sync.SyncSetup.requestSync();
    }

    @Override
    public void startSync() {
        syncManager.awaitSync();
    }

    @Override
    public void stopSync() {
        syncManager.endBatch();
    }

    @Override
    public boolean isSyncRunning() {
        return syncManager.isBatchRunning();
    }

    @Override
    public boolean isSyncIdle() {
        // Idle means the sync manager reports no pending tasks; isSyncRunning asks separately
        // about a running batch.
        return !syncManager.hasPendingTasks();
    }

    @Override
    public boolean isSiteSyncing(String siteId) {
        // Site ids here, list URLs in isListSyncing and file paths in isQueued are all checked
        // with the same isTracked call.
        return syncManager.isTracked(siteId);
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        syncManager.addSyncListener(listener);
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        syncManager.removeSyncListener(listener);
    }

    @Override
    public ListItemUpdate getListItemUpdate(String serverRelativeUrl, SpList list) {
        return dataService.getItemUpdate(serverRelativeUrl, list);
    }

    @Override
    public SyncItem getSyncItem(String changeKey)
    {
        SyncItem item = null;
        
        // Decodes the keys getChangeKey builds: an add-action key carries the numeric local id in
        // its third segment, any other key an item id or file URL. Whatever the store returns,
        // null included, goes back to the caller.
        if(SpIdentifiers.isAddAction(changeKey))
        {
            int itemId = SpIdentifiers.getThirdSegmentAsInt(changeKey);
            item = dataService.getPendingUpdate(itemId);
        }
        else
        {
            String itemIdOrFileUrl = SpIdentifiers.getThirdSegment(changeKey);
            item = dataService.getPendingUpdateByKey(itemIdOrFileUrl);
        }
        
        return item;
    }

    public List<SyncItem> getSyncItems() {
        return dataService.getAllPendingUpdates();
    }

    private List<SyncChange> toSyncChanges(List<SyncItem> syncItems)
    {
        List<SyncChange> res = new ArrayList<>();

        for (SyncItem syncItem : syncItems)
        {
            // Items waiting for required fields are left out; items with a null status are kept.
            // The test reduces to status != WaitingForRequiredFields.
            SyncStatus err = syncItem.getStatus();
            if((err == null) || (err != SyncStatus.WaitingForRequiredFields))
            {
                SyncChange change = toSyncChange(syncItem);
                res.add(change);
            }
        }
        return res;
    }

    private SyncChange toSyncChange(SyncItem syncItem)
    {
        SyncChange change = new SyncChange();

        change.setName(getChangeKey(syncItem));

        change.setEditMode(syncItem.getEditMode()); // Insert or Update
        change.setStatus(syncItem.getStatus());  // Local change date
        change.setErrorMessage(syncItem.getErrorMessage()); // Error message if present

        // The display name is used for the change when set, otherwise the title.
        String prettyTitle = syncItem.getDisplayName();
        if(prettyTitle != null)
        {
            change.setLocalPath(prettyTitle);
        }
        else
        {
            change.setLocalPath(syncItem.getTitle());
        }

        // The change's retry-count field is filled from getIconRes with the application context.
        change.setRetryCount(syncItem.getIconRes(AppContextHolder.getInstance().getContext()));

        return change;
    }

    private String getChangeKey(SyncItem syncItem)
    {
        // The keys built here are the ones getSyncItem decodes, so the two methods must change
        // together.
        String itemId;
        if(syncItem.getEditMode() == EditMode.Add)
        {
            // Added items are keyed by their local id
            itemId = SpIdentifiers.toAddItemKey(syncItem.getLocalId());
        }
        else
        {
            // Other items are keyed by their list and item key
            itemId = SpIdentifiers.toItemKey(syncItem.getRemoteUrl(), syncItem.getTitle());
        }
        return itemId;
    }

    @Override
    public List<SyncChange> getSyncChanges()
    {
        List<SyncItem> syncItems = getSyncItems();

        return toSyncChanges(syncItems);
    }

    @Override
    public List<SyncItem> getListSyncItems(SpList metadata) {
        return dataService.getPendingUpdates(metadata);
    }

    @Override
    public void addQueryListener(QueryListener itemFilter) {
        syncManager.registerStatusListener(itemFilter);
    }

    @Override
    public void removeQueryListener(QueryListener itemFilter) {
        syncManager.unregisterStatusListener(itemFilter);
    }

    @Override
    public boolean retrySyncItem(String changeKey) {
        SyncItem syncSet = getSyncItem(changeKey);
        return syncManager.retryRecord(syncSet);
    }


    @Override
    public boolean discardSyncItem(String changeKey) {
        SyncItem syncSet = getSyncItem(changeKey);
        // A key that matches no sync item reports false without calling the sync manager. The
        // retry, restore, can-discard and cancel paths pass the lookup result through as is.
        return syncSet == null ? false : syncManager.cancelRecord(syncSet);
    }

    @Override
    public boolean canDiscardSyncItem(String changeKey) {
        // Whether a change can be discarded is the sync manager's isRecordLocked answer for it.
        SyncItem syncSet = getSyncItem(changeKey);
        return syncManager.isRecordLocked(syncSet);
    }

    @Override
    public boolean restoreSyncItem(String changeKey) {
        SyncItem syncSet = getSyncItem(changeKey);
        return syncManager.restoreRecord(syncSet);
    }

    @Override
    public boolean isListSyncing(String listUrl) {
        return syncManager.isTracked(listUrl);
    }

    @Override
    public boolean syncList(SpList list) {
        // The list's name is passed to the sync manager's deleteItem and its answer returned.
        return syncManager.deleteItem(list.getName());
    }

    @Override
    public void removeItem(SpList list) {
        syncManager.deleteItemRecord(list);
    }

    @Override
    public SpListStats getListStats(String listUrl) {
        return dataService.getListSyncState(listUrl);
    }

    @Override
    public void addProgressCallback(ProgressCallback callback)
    {
        syncManager.addItemListener(callback);
    }

    @Override
    public void removeProgressCallback(ProgressCallback callback)
    {
        syncManager.removeItemListener(callback);
    }

    private boolean checkWebExists(SiteLibrary web, String webAddress, SyncMode syncMode)
            throws DataManagerException
    {
        try
        {
            // Calls the service's checkOut for the item URL; checkOutItem relies on this.
            return serviceClient.checkOut(web, webAddress, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
    }

    private boolean checkWebWritable(SiteLibrary siteWeb, String serverWebUrl, SyncMode syncMode) throws DataManagerException
    {
        try
        {
            // Calls the service's undoCheckOut for the item URL; discardCheckOut relies on this.
            return serviceClient.undoCheckOut(siteWeb, serverWebUrl, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
    }

    @Override
    public boolean checkInItem(SharePointItem sharePointItem, String csvNode, boolean force, SyncMode syncMode) throws DataManagerException
    {
        // A check-in the service reports as failed returns false with no notification and no queue
        // change. A DataManagerException from checkOutItem passes through unchanged; only
        // ServiceException is wrapped here.
        try
        {
            boolean result = serviceClient.checkIn(sharePointItem, csvNode, syncMode);
            if(result)
            {
                // When forced, the item is dropped from the sync queue first, and the result
                // becomes the outcome of checking it out again. That check-out posts the edited notification
                // itself when it succeeds. When not forced, the item is reloaded and announced
                // before it leaves the queue.
                if(force)
                {
                    removeItemFromSync(sharePointItem);
                    result = checkOutItem(sharePointItem, syncMode);
                }
                else
                {
                    notifyItemEdited(sharePointItem, syncMode, true);
                    removeItemFromSync(sharePointItem);
                }
            }
            return result;
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
    }

    @Override
    public boolean checkOutItem(SharePointItem sharePointItem, SyncMode syncMode)
        throws DataManagerException
    {
        // The item's full URI string names it to the service; on success the server copy is
        // reloaded and announced, then removeItemFromSync runs for its list.
        String serverWebUrl = getItemServerUrl(sharePointItem);
        boolean result = checkWebExists(sharePointItem.getSite().getSiteLibrary(), serverWebUrl, syncMode);
        if(result)
        {
            notifyItemEdited(sharePointItem, syncMode, true);
            removeItemFromSync(sharePointItem);
        }
        return result;
    }

    private String getItemServerUrl(SharePointItem sharePointItem) throws DataManagerException
    {
        // A malformed item URI is mapped through ExceptionMapper into a DataManagerException
        // instead of escaping as URISyntaxException.
        String webAddress;
        try
        {
            webAddress = sharePointItem.getUri().toString();
        }
        catch (URISyntaxException ex)
        {
            throw new DataManagerException(ExceptionMapper.fromException(ex));
        }
        return webAddress;
    }

    private void removeItemFromSync(SharePointItem sharePointItem) {
        // The item's list name serves as the list URL, and ensureItemSynced is called only when
        // the store holds sync stats for that list.
        String listUrl = sharePointItem.getSite().getName();
        SpListStats listStats = getListStats(listUrl);
        if(listStats != null) {
            syncManager.ensureItemSynced(listUrl);
        }
    }

    @Override
    public boolean discardCheckOut(SharePointItem sharePointItem, SyncMode syncMode) throws DataManagerException
    {
        // Same sequence as checkOutItem, with undoCheckOut reached through checkWebWritable.
        String serverWebUrl = getItemServerUrl(sharePointItem);
        boolean result = checkWebWritable(sharePointItem.getSite().getSiteLibrary(), serverWebUrl, syncMode);
        if(result)
        {
            notifyItemEdited(sharePointItem, syncMode, true);
            removeItemFromSync(sharePointItem);
        }
        return result;
    }

    @Override
    public void saveItemFields(SharePointItem sharePointItem, Map<String, Object> detectedValues) throws DataManagerException {
        syncManager.applyDocumentChange(sharePointItem, detectedValues);
    }

    @Override
    public boolean isItemPending(int itemId) {
        return syncManager.cancelRecordById(itemId);
    }

    private void notifyItemEdited(SharePointItem sharePointItem, SyncMode syncMode, boolean loadFields)
            throws DataManagerException
    {
        // All three callers in this class pass true, so observers receive a freshly loaded item.
        // The reload uses getItemId and the item's own list from getSite.
        String itemId = sharePointItem.getItemId();

        // With loadFields the item is reloaded from the service by its id, so observers receive
        // the server's current fields. If the reload returns null, nothing is posted.
        if(loadFields)
        {
            sharePointItem = loadListItem(itemId, sharePointItem.getSite(), syncMode);
        }

        if(sharePointItem != null)
        {
            observerRegistry.publish("SharePoint::ItemEdited", sharePointItem);
        }
    }

    @Override
    public List<SyncListItem> getSyncListItems() {
        return syncManager.getItems();
    }

    @Override
    public Collection<SharePointItem> getItems(QueryListener filter) {
        // The collection returned by registering the filter is passed back as is; clearItems
        // unregisters the same filter.
        return syncManager.registerStatusListener(filter);
    }

    @Override
    public void clearItems(QueryListener filter)
    {
        syncManager.unregisterStatusListener(filter);
    }

    @Override
    public void addItemObserver(ItemObserver listener) {
        syncManager.addItemCacheListener(listener);
    }

    @Override
    public void removeItemObserver(ItemObserver listener) {
        syncManager.removeItemCacheListener(listener);
    }

    @Override
    public SharePointItem findItem(SpList list, String itemUrl, SyncMode syncMode) throws DataManagerException {
        SharePointItem cachedItem = null;
        // Non-online modes try the store first; a miss, or online mode, loads from the service, so
        // offline mode can also reach the network here.
        if (!syncMode.isOnline()) {
            cachedItem = dataService.getCacheItem(list, itemUrl);
        }

        try {
            return cachedItem == null ? serviceClient.getListItem(itemUrl, list, syncMode) : cachedItem;
        } catch (ServiceException ex) {
            throw new DataManagerException(ex);
        }
    }

    @Override
    public ListItemUpdate loadListItemUpdate(String listUrl, String changeKey, SyncMode syncMode) throws DataManagerException {
        ListItemUpdate result = null;

        // Null when the list is not stored. Otherwise the store's update for changeKey is used,
        // getOrCreateItemUpdate possibly making one; only when it returns null is the item found
        // and wrapped in a new ListItemUpdate with a null second argument.
        SpList list = dataService.findSite(listUrl);
        if (list != null) {
            SpList resolvedList = resolveList(list, syncMode);

            ListItemUpdate cachedItem;
            try {
                cachedItem = dataService.getOrCreateItemUpdate(changeKey, resolvedList);
            } catch (DataAdapterException e) {
                throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
            }
            if (cachedItem != null) {
                result = cachedItem;
            } else {
                SharePointItem item = findItem(resolvedList, changeKey, syncMode);
                if (item != null) {
                    result = new ListItemUpdate(item, null);
                }
            }
        }
        return result;
    }

    @Override
    public ServerResponse deleteServerItem(SharePointItem sharePointItem, SyncMode syncMode)
            throws DataManagerException
    {
        try
        {
            // Sends the item to the service's getItem and returns the server response; failures
            // are wrapped.
            return serviceClient.getItem(sharePointItem, syncMode);
        }
        catch (ServiceException ex)
        {
            throw new DataManagerException(ex);
        }
    }

    @Override
    public void removeFromSyncQueue(String filePath) {
        syncManager.ensureItemSynced(filePath);
    }

    @Override
    public boolean isQueued(String filePath) {
        return syncManager.isTracked(filePath);
    }

    @Override
    public boolean hasListStats(String itemUrl) {
        return getListStats(itemUrl) != null;
    }

    @Override
    public ServerResponse createFolder(SpList list, String itemUrl, String fileName, String uniqueName, SyncMode syncMode) throws DataManagerException {
        // FSObjType "1" marks the new entry as a folder in SharePoint's item model, and BaseName
        // gives it uniqueName; fileName and itemUrl go to addItem as separate arguments.
        Map<String, Object> itemProperties = new HashMap<String, Object>();
        itemProperties.put("FSObjType", "1");
        itemProperties.put("BaseName", uniqueName);

        try {
            return serviceClient.addItem(list, fileName, itemProperties, itemUrl, syncMode);
        } catch (ServiceException ex) {
            throw new DataManagerException(ex);
        }
    }


    @Override
    public SyncItem copyItem(String url, String fileName, String uniqueName, Map<String, Object> copiedFields) {
        SyncItem copiedItem = syncManager.createRecord(url, fileName, uniqueName, copiedFields);
        // After the sync record is created, the cached contents of the destination list's web are
        // cleared when the store knows that list; an unknown URL skips the clearing.
        SpList list = dataService.findSite(url);
        if (list != null) {
            clearWeb(list.getSiteLibrary());
        }
        return copiedItem;
    }

    @Override
    public void updateSyncFields(int syncId, Map<String, Object> copiedFields) {
        syncManager.onRemoteChange(syncId, copiedFields);
    }

    @Override
    public SyncItem moveItem(SpList list, String fileName, String fullPath, String uniqueName, ContentType contentType) throws DataManagerException {
        // Unlike copyItem, the web cache is cleared without a lookup, so list must be non-null.
        SyncItem movedItem = syncManager.createItemRecord(list, fileName, fullPath, uniqueName, contentType);
        clearWeb(list.getSiteLibrary());
        return movedItem;
    }

    @Override
    public void deleteItem(int itemId) {
        // Deletes the stored item update with this id; the sync manager is not called.
        dataService.deleteItemUpdate(itemId);
    }

    @Override
    public void syncLists(List<SpList> lists) {
        syncManager.refreshStatuses(lists);
    }

    @Override
    public void removeAccount(ItemFields account) {
        dataService.deleteAccount(account);
    }

    @Override
    public ItemTally getTally(String siteId) {
        return dataService.getItemTally(siteId);
    }

    @Override
    public void cancelSyncItem(String changeKey) throws DataManagerException {
        SyncItem changeSet = getSyncItem(changeKey);
        // The looked-up change, null included, is passed to submitRecord.
        syncManager.submitRecord(changeSet);
    }

    @Override
    public SharePointItem getCachedItem(String listUrl, String itemUrl, SpList list) {
        // A cached item is returned only when the list's sync state has a last-modified value;
        // otherwise null, without reading any item.
        return SpListStats.hasLastModified(dataService.getListSyncState(list.getName()))
                ? dataService.findItem(listUrl, itemUrl, list) : null;
    }

    @Override
    public void downloadItemToFile(SharePointItem sharePointItem, String destFileName) throws DataManagerException {
        try {
            // The item's content uri comes from getItemUri; an invalid one becomes GENERIC_ERROR
            // before downloadToFile is reached.
            Uri uri = getItemUri(sharePointItem);
            downloadToFile(uri, new File(destFileName));
        } catch (URISyntaxException e) {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
        }
    }

    @Override
    public ListItemUpdate getListItemUpdateById(int itemId) throws DataManagerException {
        // Store errors are wrapped as GENERIC_ERROR carrying the store's message; the favourite
        // methods below follow the same rule.
        try {
            return dataService.loadItemUpdate(itemId);
        } catch (DataAdapterException e) {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
        }
    }


    @Override
    public void saveFavorite(FavoriteItem item) throws DataManagerException {
        try {
            dataService.addFavorite(item);
        } catch (DataAdapterException e) {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void removeFavoritesUnder(String prefix) throws DataManagerException {
        try {
            dataService.removeFavoritesByPrefix(prefix);
        } catch (DataAdapterException e) {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void removeFavorite(String serverRelativeUrl) throws DataManagerException {
        try {
            dataService.removeFavorite(serverRelativeUrl);
        } catch (DataAdapterException e) {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean isFavorite(String key) {
        return dataService.isFavorite(key);
    }

    @Override
    public CursorPair getFavorites() {
        return dataService.getFavorites();
    }

    @Override
    public void addObservedWeb(SiteLibrary web) {
        dataService.addObservedWeb(web);
    }

    @Override
    public List<ErrorDetails> getErrorDetails(int count) {
        return dataService.getErrorDetails(count);
    }

    @Override
    public void addDocumentListener(ItemSetCallback listener) {
        syncManager.addDocumentListener(listener);
    }

    @Override
    public void removeDocumentListener(ItemSetCallback listener) {
        syncManager.removeDocumentListener(listener);
    }

    @Override
    public ColumnInfo lookupByKey(String key, SyncMode mode) throws DataManagerException {
        ColumnInfo result = null;
        // Item keys go through loadItem, which may call the service; web and list keys are read
        // from the store only. A key of none of these three kinds returns null.
        if (SpIdentifiers.isItemKey(key)) {
            result = loadItem(SpIdentifiers.getSecondSegment(key), SpIdentifiers.getThirdSegment(key), mode);
        } else if (SpIdentifiers.isWebKey(key)) {
            result = getWeb(SpIdentifiers.getSecondSegmentOfWeb(key));
        } else if (SpIdentifiers.isListKey(key)) {
            result = getList(SpIdentifiers.getSecondSegmentOfList(key));
        }

        return result;
    }

    @Override
    public Cursor searchItems(SiteLibrary site, String fragment, int limit) {
        // Both searches run against the store only, with limit passed through unchanged.
        return dataService.searchWeb(site, fragment, limit);
    }

    @Override
    public SectionCache searchSites(List<SiteSettings> sites, String fragment, int limit) {
        return dataService.searchSites(sites, fragment, limit);
    }

    /**
     * Resolves a list for use in further sync-preferable modes
     *
     * @param lazy a lazy list
     * @param web a web in which the lazy list resides
     * @param syncMode how the data should be fetched (see {@link SyncMode} for modes available)
     * @return a resolved list
     */
    private SpList resolveListFromWeb(SpList lazy, SiteLibrary web, SyncMode syncMode) throws DataManagerException
    {
        // The list's relative web URL is appended to the host root of web's URL to form an
        // absolute address, which fetchLookup resolves expecting a list. Any status other than
        // FOUND throws OBJECT_NOT_FOUND.
        String originalAddress = web.getUrl();
        String rootUrl = UriUtils.getHostRoot(originalAddress);
        String relativePath = lazy.getRelativeWebUrl();

        URI listUri;
        try
        {
            listUri = UriUtils.appendPath(URI.create(rootUrl), relativePath);
        }
        catch (URISyntaxException e)
        {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage());
        }

        LookupResult lookupResult = fetchLookup(listUri, syncMode, ModelObjectType.MODEL_OBJECT_LIST);
        if(lookupResult.getStatus() != LookupResult.ResultStatus.FOUND)
        {
            throw new DataManagerException(ErrorType.OBJECT_NOT_FOUND,
                    ResourceStrings.getString2(R.string.object_not_found, new Object[0]));
        }

        SpList resolved = (SpList) lookupResult.getItem();
        return resolved;
    }


    /**
     * Holds one parsed address. The fields are final, but path is the live list built by
     * parseSharePointPath: fetchLookup removes the list segment and getItemFromPath adds the file
     * name, so each sees the other's change. rootList is false once a "lists" segment was dropped.
     */
    private static final class ParsedPath {
        private final List<String> path;
        private final boolean rootList;
        private final String listName;
        private final String fileName;

        ParsedPath(List<String> path, boolean rootList, String listName, String fileName) {
            this.path = path;
            this.rootList = rootList;
            this.listName = listName;
            this.fileName = fileName;
        }

        List<String> getPath() {
            return path;
        }

        boolean isRootList() {
            return rootList;
        }

        String getListName() {
            return listName;
        }

        String getFileName() {
            return fileName;
        }
    }
}
