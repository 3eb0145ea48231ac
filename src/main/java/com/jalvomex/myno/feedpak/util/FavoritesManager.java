package com.jalvomex.myno.feedpak.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvomex.myno.feedpak.model.Channel;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * النموذج المركزي لإدارة المفضلة
 *
 * - مصدر واحد للحقيقة في الذاكرة (memoryFavorites)
 * - كل Adapter يسأل هذا الكلاس مباشرةً عبر isFavorite()
 * - عند الإضافة/الحذف يتحدث هذا الكلاس أولاً ثم تُحفظ نسخة في SharedPrefs
 *
 * المفاتيح: مفتاح الاسم ومفتاح الرابط النظيف لكل قناة.
 */
public class FavoritesManager {
    private static final String PREF_NAME = "feedpak_favorites";
    private static final String KEY_FAVORITES = "fav_keys";
    private static final String KEY_LEGACY_FAVORITES = "fav_urls";

    private static FavoritesManager instance;

    // ✅ مصدر الحقيقة الوحيد في الذاكرة
    private final Set<String> memoryFavorites;
    private final SharedPreferences prefs;

    private FavoritesManager(Context context) {
        // The set is synchronized because isFavorite and the counters read it without the
        // method-level lock that the toggles hold.
        this.memoryFavorites = Collections.synchronizedSet(new HashSet<>());
        this.prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        loadFromPrefs();
    }

    public static synchronized FavoritesManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesManager(context);
        }
        return instance;
    }

    // ====================== تحميل وحفظ ======================

    private void loadFromPrefs() {
        // القراءة من المفتاح الجديد مع دعم للإصدارات الأقدم
        Set<String> saved = prefs.getStringSet(KEY_FAVORITES, null);
        // Entries under the new and legacy keys are merged, so memory holds their union.
        if (saved != null) {
            memoryFavorites.addAll(saved);
        }
        Set<String> legacy = prefs.getStringSet(KEY_LEGACY_FAVORITES, null);
        if (legacy != null) {
            memoryFavorites.addAll(legacy);
        }
    }

    /** بناء مفتاح القناة من اسمها، أو من رابطها إن لم يكن لها اسم. */
    public static String getChannelKey(Channel channel) {
        if (channel == null)
            return "";
        // The key is "name:" plus the trimmed, lowercased name; " Al Jazeera " becomes "name:al
        // jazeera". Without a name the raw URL is used, and "" when there is neither. Locale.ROOT
        // makes the case folding the same on every device.
        String name = channel.getName();
        return (name != null && !name.trim().isEmpty())
                ? "name:" + name.trim().toLowerCase(Locale.ROOT)
                : (channel.getUrl() != null ? channel.getUrl() : "");
    }

    public static String getUrlKey(Channel channel) {
        // The clean URL is preferred over the raw one. The result is "" whenever the raw URL is
        // null, even if a clean URL exists.
        if (channel == null || channel.getUrl() == null)
            return "";
        return (channel.getCleanUrl() != null && !channel.getCleanUrl().isEmpty()) ? channel.getCleanUrl()
                : channel.getUrl();
    }

    // ====================== الاستعلام ======================

    /**
     * هل هذه القناة في المفضلة؟
     * يتحقق من مفتاح الاسم والرابط النظيف والرابط الخام.
     */
    public boolean isFavorite(Channel channel) {
        if (channel == null)
            return false;
        String nameKey = getChannelKey(channel);
        String urlKey = getUrlKey(channel);
        // A favorite saved under any of the three forms is found. An empty URL key skips both URL
        // lookups.
        return memoryFavorites.contains(nameKey)
                || (!urlKey.isEmpty() && memoryFavorites.contains(urlKey))
                || (!urlKey.isEmpty() && memoryFavorites.contains(channel.getUrl()));
    }

    /** فحص سريع بمفتاح string مباشر. */
    public boolean isFavorite(String channelUrl) {
        if (channelUrl == null || channelUrl.isEmpty())
            return false;
        return memoryFavorites.contains(channelUrl);
    }

    // ====================== الإضافة والحذف ======================

    /**
     * يبدّل حالة المفضلة ويُعيد الحالة الجديدة (true = صارت مفضلة).
     * يحدث الذاكرة أولاً ثم يكتب في SharedPrefs.
     */
    public synchronized boolean toggleFavorite(Channel channel) {
        if (channel == null)
            return false;
        boolean wasFav = isFavorite(channel);
        boolean nowFav = !wasFav;
        // Because isFavorite matches on any form, removal deletes all three so no leftover key
        // keeps the channel marked. Adding stores only the name key and the URL key.
        String nameKey = getChannelKey(channel);
        String urlKey = getUrlKey(channel);

        if (nowFav) {
            if (!nameKey.isEmpty())
                memoryFavorites.add(nameKey);
            if (!urlKey.isEmpty())
                memoryFavorites.add(urlKey);
        } else {
            if (!nameKey.isEmpty())
                memoryFavorites.remove(nameKey);
            if (!urlKey.isEmpty())
                memoryFavorites.remove(urlKey);
            if (channel.getUrl() != null)
                memoryFavorites.remove(channel.getUrl());
        }

        // تحديث فوري لحالة القناة نفسها
        channel.setFavorite(nowFav);

        saveAsync();
        return nowFav;
    }

    /** نسخة مختصرة تعمل بمفتاح string مباشر. */
    public synchronized boolean toggleFavorite(String channelUrl) {
        if (channelUrl == null || channelUrl.isEmpty())
            return false;
        boolean wasFav = memoryFavorites.contains(channelUrl);
        boolean nowFav = !wasFav;
        if (nowFav) {
            memoryFavorites.add(channelUrl);
        } else {
            memoryFavorites.remove(channelUrl);
        }
        saveAsync();
        return nowFav;
    }

    private void saveAsync() {
        // The copy is what gets handed to the editor, so later changes in memory do not alter it.
        // apply() writes to disk in the background, after memory has already changed.
        Set<String> snapshot = new HashSet<>(memoryFavorites);
        // Memory already holds the legacy entries, so the legacy key is dropped with this save.
        prefs.edit().putStringSet(KEY_FAVORITES, snapshot).remove(KEY_LEGACY_FAVORITES).apply();
    }

    // ====================== مزامنة مع قوائم القنوات ======================

    /**
     * يحدّث حالة isFavorite لجميع القنوات في لائحة معينة دفعةً واحدة.
     */
    public void syncChannelFavoriteState(List<Channel> channels) {
        if (channels == null)
            return;
        for (Channel ch : channels) {
            ch.setFavorite(isFavorite(ch));
        }
    }

    // ====================== الإحصائيات ======================

    public int getFavoritesCount() {
        // This counts keys, not channels. One channel added by toggleFavorite(Channel) usually
        // adds two keys, its name key and its URL key.
        return memoryFavorites.size();
    }

    /** يُعيد نسخة من جميع المفضلات الحالية. */
    public synchronized Set<String> getAllFavorites() {
        // Callers get a copy, so changing it does not affect the in-memory favorites.
        return new HashSet<>(memoryFavorites);
    }
}
