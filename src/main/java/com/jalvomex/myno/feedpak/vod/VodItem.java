package com.jalvomex.myno.feedpak.vod;

/**
 * عنصر فيلم أو مسلسل في شبكة العرض (VOD Item)
 */
public class VodItem {
    /**
     * Values are stored exactly as passed. releaseYear holds whatever the source gives for the
     * card's year line, which may be a year such as "2023" or a rating such as "★ 7.5".
     */
    private final String id;
    private final String title;
    private final String thumbnail;
    private final String releaseYear;
    private final boolean isSeries;
    private final String realId;
    private final String seriesSlug;
    private final String seasonSlug;
    /**
     * Defaults to "mp4" until set. Only movies from the API carry a real extension.
     */
    private String containerExtension = "mp4";

    public VodItem(String id, String title, String thumbnail, String releaseYear, boolean isSeries,
                   String realId, String seriesSlug, String seasonSlug) {
        this.id = id;
        this.title = title;
        this.thumbnail = thumbnail;
        this.releaseYear = releaseYear;
        this.isSeries = isSeries;
        this.realId = realId;
        this.seriesSlug = seriesSlug;
        this.seasonSlug = seasonSlug;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getThumbnail() { return thumbnail; }
    public String getReleaseYear() { return releaseYear; }
    public boolean isSeries() { return isSeries; }
    public String getRealId() { return realId; }
    public String getSeriesSlug() { return seriesSlug; }
    public String getSeasonSlug() { return seasonSlug; }

    public String getContainerExtension() { return containerExtension; }
    public void setContainerExtension(String containerExtension) { this.containerExtension = containerExtension; }
}
