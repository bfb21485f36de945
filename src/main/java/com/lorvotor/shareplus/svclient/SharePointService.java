/*
 * Declares the SharePoint operations the client offers: site, web, list, folder and item lookups,
 * item create and update, check-in and check-out, file upload and download, and version and URL
 * queries. Each takes a ServiceCallContext, and every one except downloadFile declares
 * ServiceException.
 */
package com.lorvotor.shareplus.svclient;

import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.ItemQuery;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SearchRequest;
import com.lorvotor.shareplus.field.SearchResponse;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteEntry;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.ui.model.CacheValidator;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

/** Sharepoint service interface. */
public interface SharePointService {
    
    /**
     * Maps QueryOptions to an ItemGroup; getSiteInfo declares the same parameter and result types.
     */
    ItemGroup getSite(QueryOptions options, ServiceCallContext context) throws ServiceException;
    
    /**
     * Maps a SiteEntry to an ItemQuery result.
     */
    ItemQuery getWeb(SiteEntry site, ServiceCallContext context) throws ServiceException;

    /**
     * Takes an item id string within an SpList and returns a SharePointItem; getListInfo shares
     * this signature.
     */
    SharePointItem getListItem(String itemId, SpList list, ServiceCallContext context) throws ServiceException;

    /**
     * Takes a parent SiteLibrary and a title and returns an SpList, the same shape as getList.
     */
    SpList getFolder(SiteLibrary folder, String title, ServiceCallContext context) throws ServiceException;

    /**
     * Takes a SiteLibrary and a SearchRequest and returns a SearchResponse; getFileInfo has the
     * same signature.
     */
    SearchResponse getFile(SiteLibrary parent, SearchRequest request, ServiceCallContext context) throws ServiceException;

    /**
     * Returns a ServerResponse, as updateItem and addItem also do.
     */
    ServerResponse getItem(SharePointItem item, ServiceCallContext context) throws ServiceException;

    /** Updates list item. */
    ServerResponse updateItem(SharePointItem item, Map<String, Object> fields, ServiceCallContext context) throws ServiceException;

    /** Creates a list item with specified array of fields. */
    public ServerResponse addItem(SpList list, String contentTypeId, Map<String, Object> fields, String baseFolderPath, ServiceCallContext context) throws ServiceException;

    /**
     * Starts from a portal's SiteSettings and returns a SiteLibrary, the type the folder-level
     * methods take as parent.
     */
    SiteLibrary getPortal(SiteSettings entry, ServiceCallContext context) throws ServiceException;

    /**
     * Returns a child SiteLibrary by name under the given parent.
     */
    SiteLibrary getSubFolder(String name, SiteLibrary parent, ServiceCallContext context) throws ServiceException;
    
    /** Sends a file to the server. */
    UploadResult uploadFile(SiteSettings portal, URI metaUri, String path, File file, boolean overwrite, ServiceCallContext context) throws ServiceException;
    
    /** Sends a file to the server from a stream. */
    UploadResult uploadStream(SiteSettings portal, URI metaUri, String path, InputStream stream, boolean overwrite, ServiceCallContext context) throws ServiceException;

    /**
     * Unlike every other method here, this declares no checked exception. It returns a
     * CacheValidator and also receives a maxSize limit and the current cache key.
     */
    CacheValidator downloadFile(URI sourceUrl, String destFile, SiteSettings portal, ServiceCallContext context, int maxSize, String currentCacheKey);
    
    /**
     * Returns the version as a plain String for a URL on the given portal.
     */
    String getServerVersion(URI url, SiteSettings portal, ServiceCallContext context) throws ServiceException;

    /**
     * Returns the child SiteLibrary entries of parent as a List.
     */
    List<SiteLibrary> getFolders(SiteLibrary parent, ServiceCallContext context) throws ServiceException;

    /**
     * comment is passed alongside the item; the result is a plain yes or no.
     */
    boolean checkIn(SharePointItem item, String comment, ServiceCallContext context) throws ServiceException;

    ItemGroup getSiteInfo(QueryOptions qoptions, ServiceCallContext context) throws ServiceException;

    SharePointItem getListInfo(String listId, SpList list, ServiceCallContext context) throws ServiceException;

    SearchResponse getFileInfo(SiteLibrary folder, SearchRequest request, ServiceCallContext context) throws ServiceException;

    /**
     * Returns an UploadResult, the same type the two upload methods return.
     */
    UploadResult getDownloadUrl(URI location, SiteSettings portal, ServiceCallContext context) throws ServiceException;
    
    /**
     * Returns a String for an item id within the given folder.
     */
    String getPath(SiteLibrary folder, String itemId, ServiceCallContext context) throws ServiceException;

    /**
     * Returns the SpList entries of the given website SiteLibrary.
     */
    List<SpList> getLists(SiteLibrary website, ServiceCallContext context) throws ServiceException;

    /**
     * checkOut and undoCheckOut both take a path within the given SiteLibrary and report success as a
     * boolean.
     */
    boolean checkOut(SiteLibrary portal, String path, ServiceCallContext context) throws ServiceException;

    boolean undoCheckOut(SiteLibrary portal, String path, ServiceCallContext context) throws ServiceException;

    /**
     * Takes a title within a SiteLibrary and returns an SpList; getFolder declares the same
     * parameters and result.
     */
    SpList getList(SiteLibrary portal, String title, ServiceCallContext context) throws ServiceException;
}
