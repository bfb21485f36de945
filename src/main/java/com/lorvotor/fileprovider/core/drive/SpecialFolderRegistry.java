/*
 * Fixed registry of three virtual Drive folders. Each folder pairs an id with a Drive query
 * string, a title resource and a custom mime type. The list and the id map are built once in the
 * static block and shared by every instance. The two name checks use the map to keep these ids,
 * and the root markers, from being treated as ordinary items.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.shareplus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SpecialFolderRegistry implements SpecialFolders {
    private static final List<SpecialFolder> folderList;
    private static final Map<String, SpecialFolder> folderMap;

    static {
        List<SpecialFolder> folders = new ArrayList<>();
        folders.add(new SpecialFolder("fp_sharedWithMe", "sharedWithMe = true", R.string.fp_SharedWithMeFolder, "application/vnd.lorvotor-file-providers.sharedWithMeFolder"));
        folders.add(new SpecialFolder("fp_starred", "starred = true", R.string.fp_StarredFolder, "application/vnd.lorvotor-file-providers.starredFolder"));
        folders.add(new SpecialFolder("fp_trash", "trashed = true", R.string.fp_TrashFolder, "application/vnd.lorvotor-file-providers.trashFolder"));
        Map<String, SpecialFolder> map = new HashMap<>();
        for (SpecialFolder folder : folders) {
            // Ids are distinct, so each folder gets its own map entry.
            map.put(folder.getId(), folder);
        }

        // Both views are unmodifiable, so callers cannot change the shared registry.
        folderList = Collections.unmodifiableList(folders);
        folderMap = Collections.unmodifiableMap(map);
    }

    @Override
    public List<SpecialFolder> getSpecialFolders() {
        return folderList;
    }

    @Override
    public Map<String, SpecialFolder> getSpecialFolderMap() {
        return folderMap;
    }

    @Override
    public boolean isAllowedName(String itemId) {
        return !DriveIds.isRootId(itemId) && !this.getSpecialFolderMap().containsKey(itemId);
    }

    @Override
    public boolean isAllowedRootName(String itemId) {
        // Example: root passes isAllowedName but fails here, while fp_trash fails both checks.
        return !DriveIds.isRootId(itemId) && !"root".equals(itemId) && !this.getSpecialFolderMap().containsKey(itemId);
    }
}
