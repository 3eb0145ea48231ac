/*
 * Immutable holder for a movie or series detail record. realId falls back to id, and the download
 * link list is never null.
 */
package com.jalvomex.myno.feedpak.vod;

import java.util.ArrayList;
import java.util.List;

/**
 * البيانات التفصيلية للفيلم/المسلسل
 */
public class VodDetail {
    private final String id;
    private final String realId;
    private final String title;
    private final String story;
    private final String thumbnail;
    private final String year;
    private final String quality;
    private final String genre;
    private final String actors;
    private final List<String> downloadLinks;

    public VodDetail(String id, String realId, String title, String story, String thumbnail, String year, 
                     String quality, String genre, String actors, List<String> downloadLinks) {
        this.id = id;
        // A null or empty realId falls back to id; for example, realId "" with id "42" stores
        // "42".
        this.realId = (realId != null && !realId.isEmpty()) ? realId : id;
        this.title = title;
        this.story = story;
        this.thumbnail = thumbnail;
        this.year = year;
        this.quality = quality;
        this.genre = genre;
        this.actors = actors;
        // A null list becomes an empty one so callers can iterate without checks; a non-null list
        // is kept by reference, so later changes made by the caller show through getDownloadLinks.
        this.downloadLinks = downloadLinks != null ? downloadLinks : new ArrayList<>();
    }

    public String getId() { return id; }
    public String getRealId() { return realId; }
    public String getTitle() { return title; }
    public String getStory() { return story; }
    public String getThumbnail() { return thumbnail; }
    public String getYear() { return year; }
    public String getQuality() { return quality; }
    public String getGenre() { return genre; }
    public String getActors() { return actors; }
    public List<String> getDownloadLinks() { return downloadLinks; }
}
