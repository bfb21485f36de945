/*
 * Lookup table from string keys to icon resource ids. addIcons merges new entries in, later values
 * overwriting earlier ones for the same key, and findIcon returns null for an unknown key.
 */
package com.lorvotor.shareplus.recentdocs;

import java.util.HashMap;
import java.util.Map;

public final class ExtensionIconMap {
    private HashMap<String, Integer> iconsByExtension = new HashMap<String, Integer>();

    public void addIcons(Map<String, Integer> icons) {
        this.iconsByExtension.putAll(icons);
    }

    public Integer findIcon(String extension) {
        return iconsByExtension.get(extension);
    }
}
