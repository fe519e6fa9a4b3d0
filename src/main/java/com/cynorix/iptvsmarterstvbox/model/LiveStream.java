/*
 * An immutable row of the streams table, built by StreamDatabase.streams from its eight selected
 * columns in order. Every value is kept as text, including num and stream id, and the table's type
 * column is not carried. Only the category id is normalised.
 */
package com.cynorix.iptvsmarterstvbox.model;

/** A live channel or a movie of the portal, as the database keeps it. */
public class LiveStream {
    private final String num, name, streamId, categoryId, categoryName, epgChannelId, logo, extension;

    public LiveStream(String num, String name, String streamId, String categoryId, String categoryName,
                      String epgChannelId, String logo, String extension) {
        this.num = num;
        this.name = name;
        this.streamId = streamId;
        // A null category id becomes "", so getCategoryId never returns null even when the column
        // is NULL.
        this.categoryId = categoryId == null ? "" : categoryId;
        this.categoryName = categoryName;
        this.epgChannelId = epgChannelId;
        this.logo = logo;
        this.extension = extension;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getLogo() {
        return logo;
    }

    public String getExtension() {
        return extension;
    }
}
