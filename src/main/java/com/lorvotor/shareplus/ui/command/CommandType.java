package com.lorvotor.shareplus.ui.command;

/**
 * Represents the platform command types.
 */
public enum CommandType {
    /**
     * None is the key CommandRegistry.create falls back to for types without a registered command.
     * SplusUriView, SplusUriViewDocument, SplusUriSearch and None itself have no entry in the
     * registry map. create therefore resolves them through this fallback. Each new constant needs
     * a registry entry to map to its own command.
     */
    None,
    /**
     * Home screen command.
     */
    ViewHome,
    /**
     * Team Sites/Hub screen command.
     */
    ViewSitesHub,
    /**
     * Site home command.
     */
    ViewWebHome,
    /**
     * View list/library items command.
     */
    ViewList,
    /**
     * View Documents
     */
    ViewDocuments,
    /**
     * Search action command.
     */
    Search,
    /**
     * Item detail command.
     */
    ViewItemDetail,
    /**
     * Check-in item command.
     */
    CheckIn,
    /**
     * Check-out item command.
     */
    CheckOut,
    /**
     * Discard check-out command.
     */
    DiscardCheckOut,
    /**
     * Edit item command.
     */
    EditItem,
    /**
     * Edit recently created item command.
     */
    EditRecentlyCreatedItem,
    /**
     * View document command.
     */
    ViewDocument,
    /**
     * View document synchronization options.
     */
    ViewDocumentSync,
    /**
     * View web content (e.g. pages, wiki pages etc.).
     */
    ViewWebContent,
    /**
     * Add site command.
     */
    AddSite,
    /**
     * Open synchronization settings.
     */
    OpenSynchronization,
    /**
     * Navigate to URI element.
     */
    NavigateToURIElement,
    /**
     * Open about view.
     */
    AboutSharePlus,

    /**
     * Invoke SPLUS URI file click implicit URI action.
     */
    SplusUri,
    /**
     * Open view document from SPLUS URI.
     */
    SplusUriView,
    /**
     * Open view document from SPLUS URI.
     */
    SplusUriViewDocument,
    /**
     * Invoke search from SPLUS URI.
     */
    SplusUriSearch,
    /**
     * Report an issue.
     */
    ReportIssue,
    /**
     * Delete item.
     */
    DeleteItem,
    /**
     * Subscribe to list notitifications.
     */
    Subscribe,
    /**
     * Notify list for changes.
     */
    KeepOnDevice,
    /**
     * Stop notifying list for changes.
     */
    RemoveFromDevice,

    /**
     * Add item to list.
     */
    AddItem,
    /**
     * Replace document in library.
     */
    ReplaceDocument,
    /**
     * Send feedback report.
     */
    SendFeedback,
    /**
     * View favorites.
     */
    ViewFavorites,
    /**
     * Add OneDrive for business account.
     */
    AddOneDriveForBusiness,
    /**
     * Delete OneDrive for Business account.
     */
    DeleteOneDriveForBusiness,
    /**
     * Open my site. OneDrive only.
     **/
    OpenMySite,
    /**
     * Navigate to a given item.
     */
    NavigateItem,

    /**
     * Create new folder
     */
    AddFolder, EditNintexTask, NintexLearnMore, OpenMSOfficeOnline
}
