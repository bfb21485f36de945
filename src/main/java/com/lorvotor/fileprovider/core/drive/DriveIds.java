/*
 * Static helpers for composite Drive item ids: a source segment followed by a file id segment,
 * joined and split by PathUtils.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.fileprovider.core.PathUtils;

public final class DriveIds {
    public static String toSourceId(String itemId) {
        String[] pathItems = PathUtils.splitPath(itemId);
        String sourceId = pathItems[0];
        // Example: an id whose first segment is abc gives GoogleDrive_abc.
        return "GoogleDrive_" + sourceId;
    }

    public static String getItemId(String itemId) {
        String[] pathItems = PathUtils.splitPath(itemId);
        // Only the second segment is returned, so the id must contain at least two segments.
        return pathItems[1];
    }

    public static String buildId(String sourceId, String itemId) {
        return PathUtils.joinPath(sourceId, itemId);
    }

    public static String buildRootId(String sourceName) {
        return buildId(sourceName, "fp_root");
    }

    public static boolean isRootId(String itemId) {
        // Takes a bare file id, not a composite one.
        return itemId.equals("fp_root");
    }
}
