/*
 * Holds the fixed URIs and column names for this package's content authority. ItemColumns lists
 * the item cursor columns and builds per-item URIs, and SourcesTable exposes the sources URI.
 */
package com.lorvotor.fileprovider.api;

import android.net.Uri;

public final class FileProviderContract {
    private static final Uri contentUri = Uri.parse("content://com.lorvotor.fileprovider.api");

    public static final class ItemColumns {
        private static final String[] columns = new String[]{
                "itemId",
                "title",
                "mimeType",
                "isFolder",
                "modifiedDateTS",
                "size",
                "description"
        };

        public static String[] getColumns() {
            // Returns a fresh copy so that callers cannot change the shared column order.
            String[] copy = new String[columns.length];
            System.arraycopy(columns, 0, copy, 0, columns.length);
            return copy;
        }

        /**
         * For the id 42, the path becomes item/42 under the same authority as contentUri.
         * appendPath encodes reserved characters, such as a slash, so the id stays one segment.
         */
        public static Uri buildItemUri(String id) {
            return new Uri.Builder()
                    .scheme("content")
                    .authority("com.lorvotor.fileprovider.api")
                    .appendPath("item")
                    .appendPath(id)
                    .build();
        }
    }

    public static final class SourcesTable {
        public static final Uri sourcesUri =  Uri.withAppendedPath(contentUri, "sources");
    }
}
