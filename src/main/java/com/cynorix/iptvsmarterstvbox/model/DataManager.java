package com.cynorix.iptvsmarterstvbox.model;

import com.cynorix.iptvsmarterstvbox.model.pojo.Episode;

import java.util.List;

/** Hands the episodes of the chosen season over to the series player. */
public class DataManager {
    private static final DataManager instance = new DataManager();
    private List<Episode> episodeList;

    public static DataManager getInstance() {
        return instance;
    }

    public List<Episode> getEpisodeList() {
        return episodeList;
    }

    public void setEpisodeList(List<Episode> episodeList) {
        this.episodeList = episodeList;
    }
}
