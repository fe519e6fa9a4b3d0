package com.cynorix.iptvsmarterstvbox.model.epg;

/** A guide programme; start and end are XMLTV times ("yyyyMMddHHmmss Z"). */
public class EpgEntry {
    private final String start, end, title;

    public EpgEntry(String start, String end, String title) {
        this.start = start;
        this.end = end;
        this.title = title;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }
}
