/*
 * Per-list statistics: title, last modification time, item, folder and error counts, default view
 * URL, image URL and a result code that starts as Unknown. The static hasLastModified lets callers
 * test a stats object that may be null in one call.
 */
package com.lorvotor.shareplus.field;

import java.util.Date;

public final class SpListStats {
    private String listTitle;
    private Date lastModified;
    private int itemCount;
    private int folderCount;
    private int errorCount;
    private String defaultViewUrl;
    private ResultCode status = ResultCode.Unknown;
    private String imageUrl;

    public SpListStats() {
    }

    public String getListTitle() {
        return listTitle;
    }

    public void setListTitle(String listTitle) {
        this.listTitle = listTitle;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getDefaultViewUrl() {
        return defaultViewUrl;
    }

    public void setDefaultViewUrl(String defaultViewUrl) {
        this.defaultViewUrl = defaultViewUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean hasLastModified() {
        return lastModified != null;
    }

    /**
     * False when stats is null or has no last-modified date.
     */
    public static boolean hasLastModified(SpListStats stats) {
        return stats != null && stats.hasLastModified();
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public void setFolderCount(int count) {
        folderCount = count;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int count) {
        this.errorCount = count;
    }

    /**
     * Items minus folders, e.g. 12 items that include 2 folders give 10 visible; the two counts
     * are set separately, and nothing keeps the difference from going negative.
     */
    public int getVisibleCount() {
        return itemCount - folderCount;
    }

    public ResultCode getStatus() {
        return status;
    }

    public void setStatus(ResultCode status) {
        this.status = status;
    }

}
