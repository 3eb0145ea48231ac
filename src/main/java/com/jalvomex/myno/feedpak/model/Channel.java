package com.jalvomex.myno.feedpak.model;

/**
 * يمثل قناة بث مباشر من قائمة M3U
 */
public class Channel {
    private final String name;
    private final String url;
    private final String category;
    private final String logo;
    private boolean favorite;

    /**
     * Values are stored as given. equals is not overridden, so list lookups such as indexOf match
     * the same instance only.
     */
    public Channel(String name, String url, String category, String logo) {
        this.name = name;
        this.url = url;
        this.category = category;
        this.logo = logo;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getCategory() { return category; }
    public String getLogo() { return logo; }

    /**
     * The URL trimmed and without any "|Header=value" suffix that some playlists append, so the
     * favorites key does not depend on request headers. The query string is kept, because it often
     * tells channels on the same path apart. Null when the URL is null.
     */
    public String getCleanUrl() {
        if (url == null) return null;
        String clean = url.trim();
        int pipe = clean.indexOf('|');
        return pipe != -1 ? clean.substring(0, pipe).trim() : clean;
    }

    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
}
