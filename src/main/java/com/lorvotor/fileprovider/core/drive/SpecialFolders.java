/*
 * Lists the special folders, maps them by id, and checks whether an id is an allowed name.
 */
package com.lorvotor.fileprovider.core.drive;

import java.util.List;
import java.util.Map;

public interface SpecialFolders {
    List<SpecialFolder> getSpecialFolders();

    boolean isAllowedName(String name);

    Map<String, SpecialFolder> getSpecialFolderMap();

    boolean isAllowedRootName(String name);
}
