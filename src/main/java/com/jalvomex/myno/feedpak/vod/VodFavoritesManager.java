/*
 * Keeps the user's favorite VOD items in a synchronized map keyed by item id and saves them as a
 * JSON array in SharedPreferences. The single instance from getInstance loads the stored list
 * once. toggleFavorite, addFavorite and removeFavorite change the map and then rewrite the whole
 * array. The map holds the VodItem objects passed in, but only the fields written in saveFavorites
 * survive a restart.
 */
package com.jalvomex.myno.feedpak.vod;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodFavoritesManager {
    private static final String PREF_NAME = "feedpak_vod_favorites";
    private static final String KEY_ITEMS = "fav_vod_items";

    private static VodFavoritesManager instance;
    private final SharedPreferences prefs;
    /**
     * One entry per id; adding a second item with the same id replaces the first.
     */
    private final Map<String, VodItem> favoriteItems = Collections.synchronizedMap(new HashMap<>());

    private VodFavoritesManager(Context context) {
        // Uses the application context so the singleton holds no activity.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        loadFavorites();
    }

    public static synchronized VodFavoritesManager getInstance(Context context) {
        if (instance == null) {
            instance = new VodFavoritesManager(context);
        }
        return instance;
    }

    private void loadFavorites() {
        favoriteItems.clear();
        String json = prefs.getString(KEY_ITEMS, null);
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    // A missing id reads as "", and such entries are built but then dropped by the
                    // check below.
                    String id = obj.optString("id");
                    String title = obj.optString("title");
                    String thumb = obj.optString("thumbnail");
                    String year = obj.optString("releaseYear");
                    boolean isSeries = obj.optBoolean("isSeries", false);
                    // A missing realId falls back to the entry's id. org.json drops keys whose
                    // value is null on put, so a null getter at save time reads back as these
                    // defaults.
                    String realId = obj.optString("realId", id);
                    String seriesSlug = obj.optString("seriesSlug", "");
                    String seasonSlug = obj.optString("seasonSlug", "");
                    String ext = obj.optString("containerExtension", "mp4");
                    
                    VodItem item = new VodItem(id, title, thumb, year, isSeries, realId, seriesSlug, seasonSlug);
                    item.setContainerExtension(ext);
                    if (id != null && !id.isEmpty()) {
                        favoriteItems.put(id, item);
                    }
                }
            } catch (Exception e) {
                // A parse error stops the loop, but entries read before it stay loaded.
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites every favorite on each change; apply() writes asynchronously.
     */
    private synchronized void saveFavorites() {
        try {
            JSONArray arr = new JSONArray();
            for (VodItem item : favoriteItems.values()) {
                JSONObject obj = new JSONObject();
                obj.put("id", item.getId());
                obj.put("title", item.getTitle());
                obj.put("thumbnail", item.getThumbnail());
                obj.put("releaseYear", item.getReleaseYear());
                obj.put("isSeries", item.isSeries());
                obj.put("realId", item.getRealId());
                obj.put("seriesSlug", item.getSeriesSlug());
                obj.put("seasonSlug", item.getSeasonSlug());
                obj.put("containerExtension", item.getContainerExtension());
                arr.put(obj);
            }
            prefs.edit().putString(KEY_ITEMS, arr.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFavorite(String id) {
        // A null id is never a favorite.
        if (id == null) {
            return false;
        }
        return favoriteItems.containsKey(id);
    }

    /**
     * Returns the new state: true if the item was added, false if it was removed. A null item or
     * id also returns false and changes nothing.
     */
    public synchronized boolean toggleFavorite(VodItem item) {
        if (item == null || item.getId() == null) {
            return false;
        }
        boolean nowFav;
        if (favoriteItems.containsKey(item.getId())) {
            favoriteItems.remove(item.getId());
            nowFav = false;
        } else {
            favoriteItems.put(item.getId(), item);
            nowFav = true;
        }
        saveFavorites();
        return nowFav;
    }

    public synchronized void addFavorite(VodItem item) {
        if (item == null || item.getId() == null) {
            return;
        }
        // Replaces any existing entry with the same id and always saves, even when nothing
        // changed.
        favoriteItems.put(item.getId(), item);
        saveFavorites();
    }

    public synchronized void removeFavorite(String id) {
        if (id == null) {
            return;
        }
        // Saves only when an entry was actually removed.
        if (favoriteItems.remove(id) != null) {
            saveFavorites();
        }
    }

    public List<VodItem> getFavoriteItems() {
        // Returns a copy in undefined order, so callers cannot change the stored set through it.
        return new ArrayList<>(favoriteItems.values());
    }

    public int getFavoritesCount() {
        return favoriteItems.size();
    }
}
