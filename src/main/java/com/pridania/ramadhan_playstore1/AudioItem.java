/*
 * Holds one playlist track's URL, title, description and type; only the type changes behaviour,
 * through hasMetadata.
 */
package com.pridania.ramadhan_playstore1;

/**
 * One track of a playlist: a row of the playlist's files, titles, descriptions and track types.
 */
public class AudioItem {
    /**
     * A track of this type is a live stream, which carries no metadata to read.
     */
    static final String TYPE_STREAM = "stream";

    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Any type other than stream, null included, counts as having metadata.
     */
    final boolean hasMetadata() {
        return !TYPE_STREAM.equals(type);
    }
}
