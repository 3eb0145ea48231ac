package com.jalvomex.myno.feedpak.vod;

/**
 * موسم في مسلسل. The slug is the season number as text, for example "1", and is the key used to
 * look up the season's episodes.
 */
public class VodSeason {
    private final String name;
    private final String slug;

    public VodSeason(String name, String slug) {
        this.name = name;
        this.slug = slug;
    }

    public String getName() { return name; }
    public String getSlug() { return slug; }
}
