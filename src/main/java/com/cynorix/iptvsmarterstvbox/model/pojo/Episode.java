package com.cynorix.iptvsmarterstvbox.model.pojo;

/** An episode of a series season: its stream id, title and container extension. */
public class Episode {
    private final String id, title, streamType;

    public Episode(String id, String title, String streamType) {
        this.id = id;
        this.title = title;
        this.streamType = streamType;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStreamType() {
        return streamType;
    }
}
