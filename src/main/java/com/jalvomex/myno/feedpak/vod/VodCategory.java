package com.jalvomex.myno.feedpak.vod;

/**
 * تصنيف أفلام/مسلسلات. The slug is the category id sent to the API, or one of the local tab
 * keys "all", "favorites" and "recent".
 */
public class VodCategory {
    private final String name;
    private final String slug;

    public VodCategory(String name, String slug) {
        this.name = name;
        this.slug = slug;
    }

    public String getName() { return name; }
    public String getSlug() { return slug; }
}
