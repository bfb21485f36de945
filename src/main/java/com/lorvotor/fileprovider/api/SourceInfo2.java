/*
 * A value object that pairs a key, title and path with a SourceInfo type. Every field is set once
 * in the constructor, and every getter is final.
 */
package com.lorvotor.fileprovider.api;

public class SourceInfo2 {

    private String key;
    private String title;
    private SourceInfo type;
    private String path;

    public SourceInfo2(String key, String title, SourceInfo type, String path) {
        this.key = key;
        this.title = title;
        this.type = type;
        this.path = path;
    }

    public final String getKey() {
        return key;
    }

    public final SourceInfo getType() {
        return type;
    }

    public final String getPath() {
        return path;
    }

    public final String getTitle() {
        return title;
    }
}
