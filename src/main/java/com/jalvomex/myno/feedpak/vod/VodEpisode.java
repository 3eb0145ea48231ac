/*
 * Immutable episode entry that turns a null number or thumbnail into an empty string and builds a
 * default title from the number.
 */
package com.jalvomex.myno.feedpak.vod;

/**
 * يمثل حلقة في مسلسل (Episode Item)
 */
public class VodEpisode {
    private final String id;
    private final String number;
    private final String title;
    private final String thumbnail;

    public VodEpisode(String id, String number, String title, String thumbnail) {
        this.id = id;
        this.number = number != null ? number : "";
        // A null title becomes "الحلقة " plus the number, for example "الحلقة 3" for number "3";
        // with no number it is "الحلقة " alone.
        this.title = title != null ? title : "الحلقة " + this.number;
        this.thumbnail = thumbnail != null ? thumbnail : "";
    }

    public String getId() { return id; }
    public String getNumber() { return number; }
    public String getTitle() { return title; }
    public String getThumbnail() { return thumbnail; }
}
