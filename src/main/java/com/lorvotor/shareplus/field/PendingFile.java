/*
 * Describes a file waiting to be uploaded and converts it to and from a JSON string map, so it can
 * be stored as text. serialize and deserialize share the three keys fileName, contentUri and
 * lastModifiedDate, and dates go through DbUtils.
 */
package com.lorvotor.shareplus.field;

import android.net.Uri;

import com.lorvotor.shareplus.api.impl.json.JsonCodecs;
import com.lorvotor.shareplus.xmlparse.DbUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * File that is waiting to be uploaded.
 */
public class PendingFile {
    private String fileName;
    private Uri contentUri;
    private Date lastModified;

    public final String getFileName() {
        return fileName;
    }

    public final void setFileName(String value) {
        fileName = value;
    }

    public final Uri getContentUri() {
        return contentUri;
    }

    public final void setContentUri(Uri value) {
        contentUri = value;
    }

    public final Date getLastModified() {
        return lastModified;
    }

    public final void setLastModified(Date value) {
        lastModified = value;
    }

    public final String serialize() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("fileName", fileName);
        // contentUri must be set first, since toString is called on it directly.
        data.put("contentUri", contentUri.toString());
        data.put("lastModifiedDate", DbUtils.formatDate(lastModified));
        return JsonCodecs.mapToJson(data);
    }

    public static PendingFile deserialize(String data) {
        PendingFile f = new PendingFile();
        // A key absent from the JSON yields null from map.get, and that null is passed on to the
        // setter or parser.
        Map<String, String> map = JsonCodecs.mapFromJson(data);
        f.setFileName(map.get("fileName"));
        f.setContentUri(Uri.parse(map.get("contentUri")));
        f.setLastModified(DbUtils.parseDate(map.get("lastModifiedDate")));
        return f;
    }
}
