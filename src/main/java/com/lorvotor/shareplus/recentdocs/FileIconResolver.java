/*
 * Picks a drawable resource id for a file, returned either as an int or as its resource entry
 * name. A MIME type is tried first, through the ExtensionIconMap and then the platform
 * MIME-to-extension table. Only if that yields 0 does a folder get the folder icon, or a file get
 * an icon chosen by the extension of its name.
 */
package com.lorvotor.shareplus.recentdocs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.SettingResolver;
import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.utils.PathUtils;

public final class FileIconResolver implements SettingResolver {

    private final Context context;
    private final ExtensionIconMap icons;

    public FileIconResolver(Context context, ExtensionIconMap icons) {
        this.context = context;
        this.icons = icons;
    }

    /**
     * Example: application/pdf absent from the map becomes pdf through MimeTypeMap and is looked
     * up via IconResolver. A null or empty mimeType goes straight to the folder and extension
     * checks.
     */
    @Override
    public int resolveInt(String mimeType, boolean isFolder, String fileName) {
        int res = 0;
        if (!TextUtils.isEmpty(mimeType)) {
            res = iconForFileType(mimeType);
            if (res != 0) {
                return res;
            }
        }
        if (isFolder) {
            res = R.drawable.ic_item_folder;
        } else {
            String ext = PathUtils.getFileExtension(fileName);
            res = iconForExtension(ext);
        }

        return res;
    }

    /**
     * Returns only the entry part of the name, for instance ic_item_folder for
     * R.drawable.ic_item_folder.
     */
    @Override
    public String resolveString(String mimeType, boolean isFolder, String fileName) {
        int res = resolveInt(mimeType, isFolder, fileName);
        Resources resources = context.getResources();
        return resources.getResourceEntryName(res);
    }

    private int iconForExtension(String extension) {
        return IconResolver.getIconForExtension(context, extension);
    }

    private int iconForFileType(String ext) {
        int res = lookupMappedIcon(ext);
        return res == 0 ? iconForMimeType(ext) : res;
    }

    /**
     * The key passed here is the MIME type string, and 0 signals no match.
     */
    private int lookupMappedIcon(String ext) {
        Integer res = icons.findIcon(ext);
        return res == null ? 0 : res;
    }

    private int iconForMimeType(String type) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        return ext == null ? 0 : iconForExtension(ext);
    }
}
