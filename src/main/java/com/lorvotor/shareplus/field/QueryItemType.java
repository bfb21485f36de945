package com.lorvotor.shareplus.field;

/**
 * Types of items that search can return
 */
public enum QueryItemType {
    /**
     * The result is a site.
     */
    SPQueryItemTypeWeb,

    /**
     * The result is a page library.
     */
    SPQueryItemTypeListPageLibrary,
    /**
     * The result is a page.
     */
    SPQueryItemTypeItemPage,
    /**
     * The result is a document library.
     */
    SPQueryItemTypeListDocumentLibrary,
    /**
     * The result is a document.
     */
    SPQueryItemTypeItemDocument,
    /**
     * The result is a custom list.
     */
    SPQueryItemTypeListCustom,
    /**
     * The result is a list item.
     */
    SPQueryItemTypeItemCustom,
    /**
     * The result is a links list.
     */
    SPQueryItemTypeListLinks,
    /**
     * The result is an item of a links list.
     */
    SPQueryItemTypeItemLinks,
    /**
     * The result is a task list.
     */
    SPQueryItemTypeListTasks,
    /**
     * The result is an item of a task list.
     */
    SPQueryItemTypeItemTask,
    /**
     * The result is a calendar list.
     */
    SPQueryItemTypeListEvents,
    /**
     * The result is an item of a calendar list.
     */
    SPQueryItemTypeItemEvents,
    /**
     * The result is an announcement list.
     */
    SPQueryItemTypeListAnnouncements,
    /**
     * The result is an item of an announcement list.
     */
    SPQueryItemTypeItemAnnouncements,
    /**
     * The result is a contact list.
     */
    SPQueryItemTypeListContacts,
    /**
     * The result is an item of a contact list.
     */
    SPQueryItemTypeItemContacts,
    /**
     * The result is a discussion board.
     */
    SPQueryItemTypeListDiscussionBoard,
    /**
     * The result is an item of a discussion board.
     */
    SPQueryItemTypeItemDiscussionBoard,
    /**
     * The result is an issue list.
     */
    SPQueryItemTypeListIssueTracking,
    /**
     * The result is an item of an issue list.
     */
    SPQueryItemTypeItemIssueTracking,
    /**
     * The result is a project tasks list.
     */
    SPQueryItemTypeListGanttTasks,
    /**
     * The result is an item of a project tasks list.
     */
    SPQueryItemTypeItemGanttTasks,
    /**
     * The result is a survey list.
     */
    SPQueryItemTypeListSurvey,
    /**
     * The result is an item of a survey list.
     */
    SPQueryItemTypeItemSurvey,
    /**
     * The result is a picture library.
     */
    SPQueryItemTypeListPictureLibrary,
    /**
     * The result is a picture from a picture library.
     */
    SPQueryItemTypeItemPictureLibrary,
    /**
     * The result is a web page library.
     */
    SPQueryItemTypeListWebPageLibrary,
    /**
     * The result is an item of a web page library.
     */
    SPQueryItemTypeItemWebPageLibrary,
    /**
     * The result is a form library.
     */
    SPQueryItemTypeListXMLForm,
    /**
     * The result is a form from a form library.
     */
    SPQueryItemTypeItemXMLForm,
    /**
     * The type of the result could not be determined.
     */
    SPQueryItemTypeUnknown,
    /**
     * The item is a user profile.
     */
    SPQueryItemTypePeople,

    /**
     * Blog list
     */
    SPQueryItemTypeListBlogPosts,
    /**
     * The result is an item of a blog list.
     */
    SPQueryItemTypeItemBlogPosts,
    /**
     * The result is a blog category list.
     */
    SPQueryItemTypeListBlogCategories,
    /**
     * The result is a blog comment.
     */
    SPQueryItemTypeItemBlogComments,
    /**
     * The result is a blog comment list.
     */
    SPQueryItemTypeListBlogComments,
    /**
     * The result is a blog category.
     */
    SPQueryItemTypeItemBlogCategories
}
