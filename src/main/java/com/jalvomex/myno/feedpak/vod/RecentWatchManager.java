/*
 * Keeps a most-recent-first list of watched items and their playback positions in one
 * SharedPreferences entry, stored as a JSON array. The single instance is bound to the application
 * context, and each public method is synchronized and does a full load, modify and save.
 * loadAllRecords parses the array into RecentRecord objects, the method edits that list, and
 * saveAllRecords writes the whole array back with apply. recordProgress moves the touched entry to
 * the front and caps the list, the getters filter by movies or series, and RecentRecord handles
 * the JSON round trip and conversion to VodItem.
 */
package com.jalvomex.myno.feedpak.vod;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentWatchManager {

    private static final String PREF_NAME = "feedpak_recent_watch";
    private static final String KEY_ITEMS = "recent_items_json";
    /**
     * Cap on stored entries: recording a 31st distinct item drops the one at the end of the list.
     */
    private static final int MAX_ITEMS = 30;

    private static RecentWatchManager instance;
    private final SharedPreferences prefs;

    /**
     * Only the first caller's Context is used, and only its application context is kept.
     */
    public static synchronized RecentWatchManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecentWatchManager(context.getApplicationContext());
        }
        return instance;
    }

    private RecentWatchManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Parse errors are swallowed. Records parsed before a bad element are kept and the rest are
     * dropped, and unreadable data yields an empty list. Entries with an empty id are skipped, so
     * they vanish on the next save.
     */
    private List<RecentRecord> loadAllRecords() {
        List<RecentRecord> list = new ArrayList<>();
        String raw = prefs.getString(KEY_ITEMS, "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                RecentRecord r = RecentRecord.fromJson(arr.getJSONObject(i));
                if (r != null && r.id != null && !r.id.isEmpty()) {
                    list.add(r);
                }
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Overwrites the whole key with the given list, so callers must pass the complete list, not
     * just the changes.
     */
    private void saveAllRecords(List<RecentRecord> list) {
        JSONArray arr = new JSONArray();
        for (RecentRecord r : list) {
            arr.put(r.toJson());
        }
        prefs.edit().putString(KEY_ITEMS, arr.toString()).apply();
    }

    /**
     * Upserts one entry. If a record matches by id, or by a non-empty realId, it is reused;
     * otherwise a new record is created with this id.
     */
    public synchronized void recordProgress(String id, String title, String thumbnail,
                                            boolean isSeries, String realId, String seriesSlug, String seasonSlug,
                                            String containerExt, String streamUrl, long position, long duration) {
        if (id == null || id.isEmpty()) return;
        List<RecentRecord> records = loadAllRecords();
        
        // Find an existing entry by id (or realId if present)
        RecentRecord match = null;
        for (RecentRecord r : records) {
            // Matching on realId lets an item recorded under a different id update the same entry.
            // An empty realId is excluded so it cannot match every record loaded with the ""
            // default.
            if (id.equals(r.id) || (realId != null && !realId.isEmpty() && realId.equals(r.realId))) {
                match = r;
                break;
            }
        }
        
        // Removing the match here and inserting it at index 0 below moves it to the front without
        // duplicating it.
        if (match != null) {
            records.remove(match);
        } else {
            match = new RecentRecord();
            match.id = id;
        }
        
        // Update or copy fields
        if (title != null && !title.isEmpty()) match.title = title;
        // Title, thumbnail, realId and streamUrl keep their old values when given null or empty.
        // The slugs and container extension ignore only null, so an empty string clears them.
        // Position, duration and timestamp are always replaced.
        if (thumbnail != null && !thumbnail.isEmpty()) match.thumbnail = thumbnail;
        match.isSeries = isSeries;
        if (realId != null && !realId.isEmpty()) match.realId = realId;
        if (seriesSlug != null) match.seriesSlug = seriesSlug;
        if (seasonSlug != null) match.seasonSlug = seasonSlug;
        if (containerExt != null) match.containerExtension = containerExt;
        if (streamUrl != null && !streamUrl.isEmpty()) match.streamUrl = streamUrl;
        match.lastPosition = position;
        match.duration = duration;
        match.timestamp = System.currentTimeMillis();
        
        // Add to front
        records.add(0, match);
        
        // Trim list
        while (records.size() > MAX_ITEMS) {
            // Removes from the tail, where the least recently touched entries sit.
            records.remove(records.size() - 1);
        }
        
        saveAllRecords(records);
    }

    /**
     * "movies" skips series entries and "series" skips the others. Any other value, including
     * null, returns every entry, newest first.
     */
    public synchronized List<VodItem> getRecentVodItems(String type) {
        List<RecentRecord> all = loadAllRecords();
        List<VodItem> result = new ArrayList<>();
        boolean filterMovies = "movies".equals(type);
        boolean filterSeries = "series".equals(type);
        for (RecentRecord r : all) {
            if ((filterMovies && r.isSeries) || (filterSeries && !r.isSeries)) {
                continue;
            }
            result.add(r.toVodItem());
        }
        return result;
    }

    /**
     * Matches on id or realId and returns the first hit, which is the most recently touched one.
     * The record is freshly parsed, so changing it does not change what is stored.
     */
    public synchronized RecentRecord getRecord(String id) {
        if (id == null || id.isEmpty()) return null;
        List<RecentRecord> all = loadAllRecords();
        for (RecentRecord r : all) {
            if (id.equals(r.id) || id.equals(r.realId)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Returns 0 when no entry matches. The nested call to synchronized getRecord re-enters the
     * same monitor, which Java allows.
     */
    public synchronized long getLastPosition(String id) {
        RecentRecord r = getRecord(id);
        return r != null ? r.lastPosition : 0;
    }

    /**
     * Deletes only the first entry whose id or realId matches, and writes back only if something
     * was removed.
     */
    public synchronized void removeRecent(String id) {
        if (id == null || id.isEmpty()) return;
        List<RecentRecord> records = loadAllRecords();
        boolean changed = false;
        for (int i = 0; i < records.size(); i++) {
            RecentRecord r = records.get(i);
            if (id.equals(r.id) || id.equals(r.realId)) {
                records.remove(i);
                changed = true;
                break;
            }
        }
        if (changed) {
            saveAllRecords(records);
        }
    }

    public synchronized void clearRecent(String type) {
        // null or "all" deletes the key outright, so loadAllRecords then falls back to its "[]"
        // default.
        if (type == null || "all".equals(type)) {
            prefs.edit().remove(KEY_ITEMS).apply();
            return;
        }
        List<RecentRecord> records = loadAllRecords();
        boolean filterMovies = "movies".equals(type);
        boolean filterSeries = "series".equals(type);
        List<RecentRecord> remaining = new ArrayList<>();
        for (RecentRecord r : records) {
            // The test is the reverse of getRecentVodItems because a match here means removal:
            // "movies" drops non-series entries and "series" drops series ones. Any other type
            // removes nothing but still rewrites the list.
            if ((filterMovies && !r.isSeries) || (filterSeries && r.isSeries)) {
                continue;
            }
            remaining.add(r);
        }
        saveAllRecords(remaining);
    }

    /**
     * Mutable record for one entry; each field maps to one JSON key in toJson and fromJson.
     */
    public static class RecentRecord {
        public String id;
        public String title;
        public String thumbnail;
        public boolean isSeries;
        public String realId;
        public String seriesSlug;
        public String seasonSlug;
        public String containerExtension;
        public String streamUrl;
        public long lastPosition;
        public long duration;
        public long timestamp;

        /**
         * Null strings are written as "", and a null container extension as "mp4", so after a save
         * and reload those values replace the nulls.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id != null ? id : "");
                obj.put("title", title != null ? title : "");
                obj.put("thumbnail", thumbnail != null ? thumbnail : "");
                obj.put("isSeries", isSeries);
                obj.put("realId", realId != null ? realId : "");
                obj.put("seriesSlug", seriesSlug != null ? seriesSlug : "");
                obj.put("seasonSlug", seasonSlug != null ? seasonSlug : "");
                obj.put("containerExtension", containerExtension != null ? containerExtension : "mp4");
                obj.put("streamUrl", streamUrl != null ? streamUrl : "");
                obj.put("lastPosition", lastPosition);
                obj.put("duration", duration);
                obj.put("timestamp", timestamp);
            } catch (Exception ignored) {}
            return obj;
        }

        /**
         * Missing keys get the same defaults toJson writes for null, so a loaded record has no
         * null string fields. The only null return is for a null argument.
         */
        public static RecentRecord fromJson(JSONObject obj) {
            if (obj == null) return null;
            RecentRecord r = new RecentRecord();
            r.id = obj.optString("id", "");
            r.title = obj.optString("title", "");
            r.thumbnail = obj.optString("thumbnail", "");
            r.isSeries = obj.optBoolean("isSeries", false);
            r.realId = obj.optString("realId", "");
            r.seriesSlug = obj.optString("seriesSlug", "");
            r.seasonSlug = obj.optString("seasonSlug", "");
            r.containerExtension = obj.optString("containerExtension", "mp4");
            r.streamUrl = obj.optString("streamUrl", "");
            r.lastPosition = obj.optLong("lastPosition", 0);
            r.duration = obj.optLong("duration", 0);
            r.timestamp = obj.optLong("timestamp", 0);
            return r;
        }

        /**
         * The fourth constructor argument is always "", and the container extension is set after
         * construction. Position, duration and timestamp are not carried over.
         */
        public VodItem toVodItem() {
            VodItem item = new VodItem(id, title, thumbnail, "", isSeries, realId, seriesSlug, seasonSlug);
            item.setContainerExtension(containerExtension);
            return item;
        }
    }
}
