/*
 * Loads video-on-demand data from a player_api.php server: movie and series categories, item
 * lists, movie details, and series seasons with their episodes. It also builds playback URLs that
 * embed the host, username and password. Those three values are static fields seeded from
 * SecurityGuard, and a remote config document fetched through ensureConfigLoaded may replace them;
 * each load is reused for two hours. The public fetch methods run ensureConfigLoaded, send an
 * asynchronous OkHttp request, parse the reply with org.json and post the result or error through
 * mainHandler. Parsed results sit in static maps shared by all instances until clearAllCaches
 * empties them, which also happens whenever a remote config parses.
 */
package com.jalvomex.myno.feedpak.vod;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalvomex.myno.feedpak.security.SecurityGuard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns its own HTTP client and main-thread handler, but credentials, config state
 * and every cache are static. Two instances therefore see the same server and the same cached
 * lists, and one instance's config refresh changes the URLs the other builds.
 */
public class ApiClient {

    private final OkHttpClient client;
    /**
     * Bound to the main looper, so callbacks posted through it run on the UI thread even though
     * OkHttp delivers responses on its own worker threads.
     */
    private final Handler mainHandler;

    /**
     * Seeded once when the class loads. parseRemoteConfigBody and parseCredentialsFromUrl may
     * overwrite them later, and the static URL builders read whatever values are current at the
     * moment they are called.
     */
    private static String serverHost = SecurityGuard.getVodServerHost();
    private static String username = SecurityGuard.getVodUsername();
    private static String password = SecurityGuard.getVodPassword();

    /**
     * Volatile because finishConfig writes these from an OkHttp worker thread while callers on
     * other threads read them in ensureConfigLoaded.
     */
    private static volatile boolean configLoaded = false;
    private static volatile long lastFetchTime = 0;
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms. This window only decides when the remote config is
     * fetched again; the data caches below have no expiry of their own and are emptied only by
     * clearAllCaches.
     */
    private static final long CACHE_DURATION_MS = 2 * 60 * 60 * 1000; // ساعتان

    /**
     * Keyed by series id. A cache hit posts the stored SeriesData object itself, so a caller that
     * edits its lists or map edits the cached copy too.
     */
    private static final Map<String, SeriesData> seriesDataCache = new ConcurrentHashMap<>();

    public interface ApiCallback<T> {
        void onSuccess(T data);
        void onError(String message);
    }

    /**
     * Result of one series-info request. episodesBySeason is keyed by the season number as a plain
     * decimal string such as "1" or "2", in the order seasons were first met. allEpisodes holds
     * the same VodEpisode objects flattened and ordered by episode number.
     */
    public static class SeriesData {
        public VodDetail detail;
        public List<VodSeason> seasons = new ArrayList<>();
        public Map<String, List<VodEpisode>> episodesBySeason = new LinkedHashMap<>();
        public List<VodEpisode> allEpisodes = new ArrayList<>();
    }

    /**
     * Keys are "series" or "movies". Each list already starts with the synthetic all entry and is
     * fully sorted.
     */
    private static final Map<String, List<VodCategory>> categoriesCache = new ConcurrentHashMap<>();
    /**
     * Keys are "series_" or "movies_" followed by the category slug, for example "movies_all" or
     * "series_17". Each value is the complete unfiltered list from the server, before any search
     * filter or paging is applied.
     */
    private static final Map<String, List<VodItem>> categoryItemsCache = new ConcurrentHashMap<>();
    /**
     * Keyed by movie id. Series details are not stored here; they live inside seriesDataCache.
     */
    private static final Map<String, VodDetail> movieDetailsCache = new ConcurrentHashMap<>();

    /**
     * Empties every data cache but leaves the credentials and config timestamps untouched, so the
     * next requests refetch with the current account.
     */
    public static void clearAllCaches() {
        categoriesCache.clear();
        categoryItemsCache.clear();
        movieDetailsCache.clear();
        seriesDataCache.clear();
    }

    /**
     * Setting configLoaded to false with a zero timestamp fails the freshness test in
     * ensureConfigLoaded, so the next data request fetches the remote config again before it goes
     * out.
     */
    public static void resetConfiguration() {
        clearAllCaches();
        configLoaded = false;
        lastFetchTime = 0;
    }

    /**
     * Only refills values that are null or empty. Credentials set by a successful remote parse are
     * kept, and SecurityGuard is asked again only for the blanks.
     */
    private static void ensureVodCredentials() {
        if (serverHost == null || serverHost.isEmpty()) serverHost = SecurityGuard.getVodServerHost();
        if (username == null || username.isEmpty()) username = SecurityGuard.getVodUsername();
        if (password == null || password.isEmpty()) password = SecurityGuard.getVodPassword();
    }

    /**
     * The handler is created here on the main looper, so construction works from any thread.
     */
    public ApiClient() {
        this.client = SecurityGuard.buildSecureHttpClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Gate that every network-backed public method runs before it builds a request. When the
     * config is fresh, onReady runs at once on the caller's thread. Otherwise the primary fetch
     * runs, then the secondary fetch if needed, and onReady is finally posted to the main thread
     * by finishConfig. Calls made while no fresh config exists each start their own fetch.
     */
    private void ensureConfigLoaded(Runnable onReady) {
        long now = System.currentTimeMillis();
        // Worked example: loaded at time T, a call at T plus one hour runs onReady directly, while
        // a call at T plus two hours and one millisecond falls through and fetches again.
        if (configLoaded && now - lastFetchTime < CACHE_DURATION_MS) {
            onReady.run();
            return;
        }

        // With no config URL the secondary path is taken; it reads the same empty URL and finishes
        // at once, so the stored or SecurityGuard credentials are used.
        String jasonUrl = SecurityGuard.getJasonUrl();
        if (jasonUrl == null || jasonUrl.isEmpty()) {
            fetchSecondaryRemoteConfig(onReady);
            return;
        }

        // 🌟 كسر كاش السيرفر عبر طابع زمني لضمان سحب الحساب الجديد فوراً ودون تأخير
        String freshUrl = jasonUrl + (jasonUrl.contains("?") ? "&" : "?") + "_cb=" + System.currentTimeMillis();

        // The request goes to freshUrl, which carries the extra _cb query parameter; "&" is used
        // when the URL already has a query and "?" otherwise, so an existing query stays valid.
        Request request = new Request.Builder()
                .url(freshUrl)
                .header("User-Agent", "FeedPak-IPTV/4.0")
                // 🌟 ترويسات صارمة لتخطي الكاش المحلي
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .header("Expires", "0")
                .build();

        // A network failure is not reported to the caller. It only moves on to the secondary
        // fetch, which always ends in finishConfig, so onReady still runs.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fetchSecondaryRemoteConfig(onReady);
            }
            @Override
            public void onResponse(Call call, Response response) {
                // Stays false for a non-2xx status, a missing body, a body in none of the
                // supported formats, or any exception while reading or parsing; every one of those
                // cases falls back to the secondary fetch.
                boolean parsedOk = false;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String body = response.body().string().trim();
                        // 🌟 قراءة وتفكيك رابط الجسون الجديد وتحديث المتغيرات برمجياً
                        parsedOk = parseRemoteConfigBody(body);
                    } catch (Exception ignored) {}
                }
                // Closing releases the connection whether or not the body was read above.
                response.close();
                if (!parsedOk) {
                    fetchSecondaryRemoteConfig(onReady);
                } else {
                    // New credentials make every cached play link stale.
                    clearAllCaches();
                    finishConfig(onReady);
                }
            }
        });
    }

    /**
     * This requests the same jasonUrl without the cache-busting parameter. Its parse result only
     * decides whether the caches are cleared, because finishConfig runs either way.
     */
    private void fetchSecondaryRemoteConfig(Runnable onReady) {
        // The URL is read again here because this method is also reached directly from
        // ensureConfigLoaded when that URL is empty; in that case finishConfig runs without any
        // request.
        String jasonUrl = SecurityGuard.getJasonUrl();
        if (jasonUrl == null || jasonUrl.isEmpty()) {
            finishConfig(onReady);
            return;
        }

        // Unlike the primary request there is no _cb parameter and only a plain no-cache header,
        // so an intermediate cache may answer this one.
        Request request = new Request.Builder()
                .url(jasonUrl)
                .header("User-Agent", "FeedPak-IPTV/4.0")
                .header("Cache-Control", "no-cache")
                .build();

        // Both outcomes end in finishConfig, so onReady is reached however this request goes.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { finishConfig(onReady); }
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String body = response.body().string().trim();
                        // 🌟 قراءة وتفكيك رابط الجسون الجديد عند فشل المصدر الرئيسي
                        if (parseRemoteConfigBody(body)) clearAllCaches();
                    } catch (Exception ignored) {}
                }
                response.close();
                finishConfig(onReady);
            }
        });
    }

    /**
     * Runs after every config attempt, whether it succeeded or failed. A failed fetch still marks
     * the config as loaded with a fresh timestamp, so no new fetch is tried for two hours unless
     * resetConfiguration is called.
     */
    private void finishConfig(Runnable onReady) {
        ensureVodCredentials(); // 🌟 ضمان وجود البيانات في حال فشل الجلب عن بعد
        configLoaded = true;
        lastFetchTime = System.currentTimeMillis();
        // Posting onReady to the main thread means the request-building lambdas of the public
        // methods run there; they only enqueue calls, so they do not block that thread.
        mainHandler.post(onReady);
    }

    /**
     * Accepts two body shapes. The first is a JSON object, holding either explicit username,
     * password and host fields or a full playlist or player URL under one of several keys. The
     * second is plain text containing a URL. Returns true only when new credentials were stored; a
     * body starting with "{" that is not valid JSON throws inside the try and yields false.
     */
    private static boolean parseRemoteConfigBody(String body) {
        if (body == null || body.isEmpty()) return false;
        try {
            // 🌟 دعم تنسيق JSON يحوي username و password و host
            if (body.startsWith("{")) {
                JSONObject json = new JSONObject(body);

                String u = json.optString("username", "");
                String p = json.optString("password", "");
                // The host is taken from "host" and falls back to "server" when "host" is missing.
                String h = json.optString("host", json.optString("server", ""));

                // Both username and password must be non-empty. The host is optional: when it is
                // absent the earlier serverHost stays, so the new account is paired with the
                // previous server.
                if (!u.isEmpty() && !p.isEmpty()) {
                    username = u;
                    password = p;
                    if (!h.isEmpty()) {
                        if (!h.startsWith("http://") && !h.startsWith("https://")) h = "http://" + h;
                        serverHost = h;
                    }
                    return true;
                }

                // دعم المفاتيح التقليدية التي تحوي رابطاً كاملاً
                String[] candidateKeys = {"vod_m3u_url", "vod_url", "m3u_url", "url", "link"};
                for (String key : candidateKeys) {
                    String candidate = json.optString(key, "");
                    if (!candidate.isEmpty() && parseCredentialsFromUrl(candidate)) return true;
                }
            } else {
                // Non-JSON text is scanned only when it contains a URL scheme; other text is
                // rejected without running any regex.
                if (body.contains("http://") || body.contains("https://")) {
                    return parseFromRawText(body);
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    private static boolean parseCredentialsFromUrl(String m3uUrl) {
        try {
            if (m3uUrl == null || m3uUrl.isEmpty()) return false;
            Uri uri = Uri.parse(m3uUrl.trim());

            // Uri.getScheme is null for a scheme-less string; "http" is assumed so the rebuilt
            // host stays a valid base URL.
            String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
            String host = uri.getHost();
            int port = uri.getPort();

            String foundHost = null;
            if (host != null && !host.isEmpty()) {
                foundHost = scheme + "://" + host + (port > 0 ? ":" + port : "");
            }

            String foundUser = uri.getQueryParameter("username");
            String foundPass = uri.getQueryParameter("password");

            // The path is searched only when the query did not supply both values. A query that
            // gives just a username is therefore ignored in favour of the path.
            if (foundUser == null || foundUser.isEmpty() || foundPass == null || foundPass.isEmpty()) {
                List<String> segments = uri.getPathSegments();
                if (segments != null && segments.size() >= 2) {
                    // With a known stream prefix such as "live" or "movie", the user and password
                    // are the second and third segments. Otherwise the first two segments are
                    // used, unless the first one names a .php script, which cannot be a username.
                    if (segments.size() >= 3 && ("live".equalsIgnoreCase(segments.get(0)) ||
                            "movie".equalsIgnoreCase(segments.get(0)) ||
                            "series".equalsIgnoreCase(segments.get(0)) ||
                            "play".equalsIgnoreCase(segments.get(0)))) {
                        foundUser = segments.get(1);
                        foundPass = segments.get(2);
                    } else if (!segments.get(0).endsWith(".php")) {
                        foundUser = segments.get(0);
                        foundPass = segments.get(1);
                    }
                }
            }

            // All three values must be present. A partial match changes nothing, so earlier
            // credentials remain.
            if (foundHost != null && foundUser != null && !foundUser.isEmpty() && foundPass != null && !foundPass.isEmpty()) {
                serverHost = foundHost;
                username = foundUser;
                password = foundPass;
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Tries three patterns from most to least specific and stops at the first URL that
     * parseCredentialsFromUrl accepts. The patterns stop at whitespace, quotes, commas and angle
     * brackets so that a URL embedded in prose or markup is cut cleanly.
     */
    private static boolean parseFromRawText(String text) {
        try {
            if (text == null || text.isEmpty()) return false;

            // Matches a URL where username= and password= sit next to each other, joined by &, in
            // either order. Only the first such URL in the text is tried.
            Pattern pattern1 = Pattern.compile("(https?://[^\\s\"',<>]*(?:username=[^&\\s\"',<>]+&password=[^&\\s\"',<>]+|password=[^&\\s\"',<>]+&username=[^&\\s\"',<>]+)[^\\s\"',<>]*)");
            Matcher m1 = pattern1.matcher(text);
            if (m1.find()) {
                if (parseCredentialsFromUrl(m1.group(1))) return true;
            }

            Pattern pattern2 = Pattern.compile("(https?://[^\\s\"',<>]+/(?:live|movie|series)/([^/\\s\"',<>]+)/([^/\\s\"',<>]+)/[0-9]+(?:\\.[a-zA-Z0-9]+)?)");
            Matcher m2 = pattern2.matcher(text);
            if (m2.find()) {
                if (parseCredentialsFromUrl(m2.group(1))) return true;
            }

            // Catch-all: walks every URL in the text and tries each one that has both parameters
            // anywhere in its query. This also covers URLs where other parameters sit between
            // username and password.
            Pattern pattern3 = Pattern.compile("(https?://[^\\s\"',<>]+)");
            Matcher m3 = pattern3.matcher(text);
            while (m3.find()) {
                String candidate = m3.group(1);
                if (candidate.contains("username=") && candidate.contains("password=")) {
                    if (parseCredentialsFromUrl(candidate)) return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    private String getPlayerApiUrl(String action) {
        return serverHost + "/player_api.php?username=" + username + "&password=" + password + "&action=" + action;
    }

    /**
     * Static so it can be used without an instance; it reads the current credentials. Example: id
     * "12" with a null extension gives "<host>/movie/u/p/12.mp4".
     */
    public static String getMovieStreamUrl(String streamId, String containerExtension) {
        String ext = (containerExtension != null && !containerExtension.isEmpty()) ? containerExtension : "mp4";
        return serverHost + "/movie/" + username + "/" + password + "/" + streamId + "." + ext;
    }

    /**
     * Same layout as the movie URL but under the /series/ path. extractSingleEpisode uses it for
     * each episode id that is not already a full URL.
     */
    public static String getSeriesStreamUrl(String streamId, String containerExtension) {
        String ext = (containerExtension != null && !containerExtension.isEmpty()) ? containerExtension : "mp4";
        return serverHost + "/series/" + username + "/" + password + "/" + streamId + "." + ext;
    }

    /**
     * The cache is checked before the config gate, so a cached list is returned even when the
     * config has expired. A cache hit gets a new ArrayList copy, while the first successful fetch
     * hands over the very list that was cached.
     */
    public void getCategories(boolean isSeries, final ApiCallback<List<VodCategory>> callback) {
        String catKey = isSeries ? "series" : "movies";
        if (categoriesCache.containsKey(catKey)) {
            mainHandler.post(() -> callback.onSuccess(new ArrayList<>(categoriesCache.get(catKey))));
            return;
        }

        ensureConfigLoaded(() -> {
            // Only the action differs between series and movies; the parsing below is shared.
            String action = isSeries ? "get_series_categories" : "get_vod_categories";
            String url = getPlayerApiUrl(action);
            Request request = new Request.Builder().url(url).header("User-Agent", "FeedPak-IPTV/4.0").build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> callback.onError("تعذر الاتصال بسيرفر التصنيفات: " + e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            String jsonStr = response.body().string().trim();
                            List<VodCategory> rawCategories = new ArrayList<>();

                            // The server may answer with an array of category objects or with an
                            // object whose values are category objects. Both shapes are read the
                            // same way, and entries missing an id or a name are skipped.
                            if (jsonStr.startsWith("[")) {
                                JSONArray arr = new JSONArray(jsonStr);
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    String catId = obj.optString("category_id", "");
                                    String name = obj.optString("category_name", "");
                                    if (!catId.isEmpty() && !name.isEmpty()) {
                                        // Any server-side catch-all entry, matched by id "all" or
                                        // by the same label used for the synthetic entry, is
                                        // dropped so that entry added below stays the only one.
                                        if (!"all".equalsIgnoreCase(catId) && !"الكل".equalsIgnoreCase(name)) {
                                            rawCategories.add(new VodCategory(name, catId));
                                        }
                                    }
                                }
                            } else if (jsonStr.startsWith("{")) {
                                JSONObject root = new JSONObject(jsonStr);
                                Iterator<String> keys = root.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    JSONObject obj = root.optJSONObject(key);
                                    if (obj == null) continue;
                                    String catId = obj.optString("category_id", "");
                                    String name = obj.optString("category_name", "");
                                    if (!catId.isEmpty() && !name.isEmpty()) {
                                        if (!"all".equalsIgnoreCase(catId) && !"الكل".equalsIgnoreCase(name)) {
                                            rawCategories.add(new VodCategory(name, catId));
                                        }
                                    }
                                }
                            }

                            // Categories whose names contain Arabic script form a first group and
                            // all others a second. Each group is sorted on its own, so Arabic
                            // names always come before the rest whatever their years or ids.
                            List<VodCategory> arabicCategories = new ArrayList<>();
                            List<VodCategory> nonArabicCategories = new ArrayList<>();

                            for (VodCategory cat : rawCategories) {
                                if (containsArabic(cat.getName())) {
                                    arabicCategories.add(cat);
                                } else {
                                    nonArabicCategories.add(cat);
                                }
                            }

                            sortVodCategories(arabicCategories);
                            sortVodCategories(nonArabicCategories);

                            List<VodCategory> categories = new ArrayList<>();
                            // Synthetic first entry with slug "all". getPosts treats that slug as
                            // no category filter.
                            categories.add(new VodCategory("الكل", "all"));
                            categories.addAll(arabicCategories);
                            categories.addAll(nonArabicCategories);

                            categoriesCache.put(catKey, categories);
                            mainHandler.post(() -> callback.onSuccess(categories));
                        } catch (Exception e) {
                            mainHandler.post(() -> callback.onError("خطأ في قراءة التصنيفات: " + e.getMessage()));
                        }
                    } else {
                        // The body is not read on this path, so the response is closed here before
                        // the error is posted; response.code() is still readable after closing.
                        response.close();
                        mainHandler.post(() -> callback.onError("خطأ في الخادم: " + response.code()));
                    }
                }
            });
        });
    }

    /**
     * Convenience overload that always asks for movie categories.
     */
    public void getCategories(final ApiCallback<List<VodCategory>> callback) {
        getCategories(false, callback);
    }

    /**
     * The ranges are the Unicode Arabic, Arabic Supplement, Arabic Presentation Forms-A and Arabic
     * Presentation Forms-B blocks. One such character anywhere in the name is enough to return
     * true.
     */
    private static boolean containsArabic(String text) {
        if (text == null) return false;
        for (char c : text.toCharArray()) {
            if ((c >= 0x0600 && c <= 0x06FF) || (c >= 0x0750 && c <= 0x077F) ||
                    (c >= 0xFB50 && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last standalone year from 1900 to 2099, or -1 when there is none. For "Movies
     * 2019 - 2023" it returns 2023. For "Movies2023" it returns -1, because \b finds no word
     * boundary between "s" and "2".
     */
    private static int extractYearFromCategoryName(String name) {
        if (name == null) return -1;
        Pattern p = Pattern.compile("\\b(19\\d\\d|20\\d\\d)\\b");
        Matcher m = p.matcher(name);
        int lastYear = -1;
        while (m.find()) {
            try { lastYear = Integer.parseInt(m.group(1)); } catch (Exception ignored) {}
        }
        return lastYear;
    }

    /**
     * Non-numeric, blank or null slugs give 0, which the sorter treats as having no id.
     */
    private static int extractNumericId(String idStr) {
        if (idStr == null) return 0;
        try { return Integer.parseInt(idStr.trim()); } catch (Exception e) { return 0; }
    }

    /**
     * Ordering: names with years come first, newest year first; then higher numeric slug first
     * when both slugs are positive and differ; otherwise case-insensitive name order. Example:
     * "Films 2022" (5), "Films 2024" (3), "Drama" (9) and "Action" (9) sort as Films 2024, Films
     * 2022, Action, Drama, because the last two tie on id.
     */
    private static void sortVodCategories(List<VodCategory> list) {
        Collections.sort(list, (a, b) -> {
            int yearA = extractYearFromCategoryName(a.getName());
            int yearB = extractYearFromCategoryName(b.getName());

            if (yearA > 0 && yearB > 0 && yearA != yearB) return Integer.compare(yearB, yearA);
            if (yearA > 0 && yearB <= 0) return -1;
            if (yearA <= 0 && yearB > 0) return 1;

            int idA = extractNumericId(a.getSlug());
            int idB = extractNumericId(b.getSlug());

            if (idA > 0 && idB > 0 && idA != idB) return Integer.compare(idB, idA);
            return a.getName().compareToIgnoreCase(b.getName());
        });
    }

    /**
     * Unlike getCategories, the cache check happens inside the config gate, so an expired config
     * is refreshed before even cached items are paged.
     */
    public void getPosts(int page, int perPage, String categorySlug, String searchQuery, boolean filterSeriesOnly, boolean filterMoviesOnly, final ApiCallback<List<VodItem>> callback) {
        ensureConfigLoaded(() -> {
            // Series mode needs filterSeriesOnly set and filterMoviesOnly clear; when both flags
            // are set, or neither, movies are requested.
            boolean isSeries = filterSeriesOnly && !filterMoviesOnly;
            String safeCat = (categorySlug == null || categorySlug.isEmpty()) ? "all" : categorySlug;
            String cacheKey = (isSeries ? "series_" : "movies_") + safeCat;
            // Lower-cased with Locale.ROOT so matching does not depend on the device language, for
            // example the Turkish dotted and dotless i.
            String query = (searchQuery == null) ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);

            // The cache is used only for unfiltered browsing. Any search refetches the whole
            // category from the server, then filters it locally.
            if (query.isEmpty() && categoryItemsCache.containsKey(cacheKey)) {
                List<VodItem> cached = categoryItemsCache.get(cacheKey);
                deliverPageSlice(cached, page, perPage, callback);
                return;
            }

            String action = isSeries ? "get_series" : "get_vod_streams";
            StringBuilder urlBuilder = new StringBuilder(getPlayerApiUrl(action));
            // The synthetic all slug sends no category_id, so the server returns every stream of
            // that type.
            if (!"all".equalsIgnoreCase(safeCat)) urlBuilder.append("&category_id=").append(safeCat);

            Request request = new Request.Builder().url(urlBuilder.toString()).header("User-Agent", "FeedPak-IPTV/4.0").build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> callback.onError("تعذر تحميل المحتوى: " + e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            String jsonStr = response.body().string().trim();
                            List<VodItem> allParsed = new ArrayList<>();

                            if (jsonStr.startsWith("[")) {
                                JSONArray arr = new JSONArray(jsonStr);
                                allParsed = new ArrayList<>(arr.length());
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    VodItem item = parseSingleVodItem(obj, isSeries);
                                    if (item != null) allParsed.add(item);
                                }
                            } else if (jsonStr.startsWith("{")) {
                                JSONObject root = new JSONObject(jsonStr);
                                Iterator<String> keys = root.keys();
                                while (keys.hasNext()) {
                                    JSONObject obj = root.optJSONObject(keys.next());
                                    if (obj == null) continue;
                                    VodItem item = parseSingleVodItem(obj, isSeries);
                                    if (item != null) allParsed.add(item);
                                }
                            }

                            // The unfiltered list is cached even when this request was a search,
                            // so later plain browsing of the category reuses it.
                            categoryItemsCache.put(cacheKey, allParsed);
                            List<VodItem> resultList = allParsed;

                            // Case-insensitive substring match on the title; items with no title
                            // never match.
                            if (!query.isEmpty()) {
                                resultList = new ArrayList<>();
                                for (VodItem item : allParsed) {
                                    if (item.getTitle() != null && item.getTitle().toLowerCase(Locale.ROOT).contains(query)) {
                                        resultList.add(item);
                                    }
                                }
                            }

                            deliverPageSlice(resultList, page, perPage, callback);
                        } catch (Exception e) {
                            mainHandler.post(() -> callback.onError("خطأ في قراءة القائمة: " + e.getMessage()));
                        }
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError("خطأ في الخادم: " + response.code()));
                    }
                }
            });
        });
    }

    /**
     * Builds one list item from a stream or series entry, using "name" and falling back to
     * "title". String.valueOf on a missing key gives the text "null", which is why the series id
     * falls back to "num" on that value. Movies default to the mp4 extension when none is given.
     */
    private static VodItem parseSingleVodItem(JSONObject obj, boolean isSeries) {
        String name = obj.optString("name", "");
        if (name.isEmpty()) name = obj.optString("title", "");

        if (isSeries) {
            String seriesId = String.valueOf(obj.opt("series_id"));
            if (seriesId == null || seriesId.isEmpty() || "null".equals(seriesId)) seriesId = String.valueOf(obj.opt("num"));
            String cover = obj.optString("cover", "");
            String yearOrRating = extractCleanYearOrRating(obj);
            return new VodItem(seriesId, name, cover, yearOrRating, true, seriesId, seriesId, "");
        } else {
            String streamId = String.valueOf(obj.opt("stream_id"));
            String streamIcon = obj.optString("stream_icon", "");
            String yearOrRating = extractCleanYearOrRating(obj);
            String ext = obj.optString("container_extension", "mp4");
            if (ext.isEmpty() || "null".equalsIgnoreCase(ext)) ext = "mp4";

            VodItem item = new VodItem(streamId, name, streamIcon, yearOrRating, false, streamId, "", "");
            item.setContainerExtension(ext);
            return item;
        }
    }

    /**
     * Pages start at 1. Example: 45 items with perPage 20 give items 0–19 for page 1, items 40–44
     * for page 3, and an empty list for page 4, because 60 ≥ 45. The slice is copied so the
     * callback never holds a view of the cached list.
     */
    private void deliverPageSlice(List<VodItem> list, int page, int perPage, ApiCallback<List<VodItem>> callback) {
        if (list == null || list.isEmpty()) {
            mainHandler.post(() -> callback.onSuccess(new ArrayList<>()));
            return;
        }
        int fromIndex = (page - 1) * perPage;
        if (fromIndex >= list.size()) {
            mainHandler.post(() -> callback.onSuccess(new ArrayList<>()));
            return;
        }
        int toIndex = Math.min(fromIndex + perPage, list.size());
        List<VodItem> pageSlice = new ArrayList<>(list.subList(fromIndex, toIndex));
        mainHandler.post(() -> callback.onSuccess(pageSlice));
    }

    /**
     * As in getCategories, a cached series is returned before the config gate is checked.
     */
    public void getSeriesFullData(String seriesId, final ApiCallback<SeriesData> callback) {
        if (seriesDataCache.containsKey(seriesId)) {
            mainHandler.post(() -> callback.onSuccess(seriesDataCache.get(seriesId)));
            return;
        }

        ensureConfigLoaded(() -> {
            String url = getPlayerApiUrl("get_series_info&series_id=" + seriesId);
            Request request = new Request.Builder().url(url).header("User-Agent", "FeedPak-IPTV/4.0").build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> callback.onError("تعذر جلب بيانات المسلسل: " + e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            String jsonStr = response.body().string().trim();
                            JSONObject root;
                            // Some servers wrap the reply in an array; only its first object is
                            // used, and an empty array gives an empty object, which yields a
                            // series with no details and one default season.
                            if (jsonStr.startsWith("[")) {
                                JSONArray arr = new JSONArray(jsonStr);
                                root = arr.length() > 0 ? arr.getJSONObject(0) : new JSONObject();
                            } else {
                                root = new JSONObject(jsonStr);
                            }

                            SeriesData data = new SeriesData();
                            JSONObject info = root.optJSONObject("info");
                            String title = "", story = "", thumbnail = "", year = "", quality = "", genre = "", actors = "";

                            if (info != null) {
                                title = info.optString("name", "");
                                story = info.optString("plot", "");
                                // The image comes from movie_image, falling back to cover. The
                                // date comes from releasedate, falling back to releaseDate. The
                                // rating is stored in the quality slot of VodDetail.
                                thumbnail = info.optString("movie_image", info.optString("cover", ""));
                                year = info.optString("releasedate", info.optString("releaseDate", ""));
                                genre = info.optString("genre", "");
                                actors = info.optString("cast", "");
                                quality = info.optString("rating", "");
                            }

                            // The series detail gets an empty stream link list; playable URLs are
                            // carried by the episodes instead.
                            data.detail = new VodDetail(seriesId, seriesId, title, story, thumbnail, year, quality, genre, actors, new ArrayList<>());
                            List<ExtractedEpisode> rawEpisodes = new ArrayList<>();
                            // Shared by every extraction pass below, so an episode that appears
                            // both under episodes and inside a seasons entry, with the same
                            // season, number and id, is kept only once.
                            Set<String> seenEpisodeIds = new HashSet<>();

                            // When episodes is an object, its keys name the seasons. A key like
                            // "season_2" gives the hint "2"; a key with no digits is passed as-is
                            // and later falls back to season 1. A flat array gets the hint "1".
                            Object epRaw = root.opt("episodes");
                            if (epRaw instanceof JSONObject) {
                                JSONObject epObj = (JSONObject) epRaw;
                                Iterator<String> keys = epObj.keys();
                                while (keys.hasNext()) {
                                    String seasonKey = keys.next();
                                    String sKeyDigits = seasonKey.replaceAll("[^0-9]", "");
                                    String seasonHint = sKeyDigits.isEmpty() ? seasonKey : sKeyDigits;
                                    Object val = epObj.opt(seasonKey);
                                    parseEpisodesFromValue(val, seasonHint, rawEpisodes, seenEpisodeIds);
                                }
                            } else if (epRaw instanceof JSONArray) {
                                parseEpisodesFromArray((JSONArray) epRaw, "1", rawEpisodes, seenEpisodeIds);
                            }

                            // Some replies nest the episodes inside each season object. The season
                            // number defaults to the position plus one, so the third entry without
                            // season_number becomes season 3.
                            Object seasonsRaw = root.opt("seasons");
                            if (seasonsRaw instanceof JSONArray) {
                                JSONArray sArr = (JSONArray) seasonsRaw;
                                for (int i = 0; i < sArr.length(); i++) {
                                    JSONObject sObj = sArr.optJSONObject(i);
                                    if (sObj == null) continue;

                                    if (sObj.has("episodes")) {
                                        int sNum = sObj.optInt("season_number", i + 1);
                                        Object nestedEp = sObj.opt("episodes");
                                        parseEpisodesFromValue(nestedEp, String.valueOf(sNum), rawEpisodes, seenEpisodeIds);
                                    }
                                }
                            }

                            // Last resort for replies where the root object is itself one episode.
                            if (rawEpisodes.isEmpty() && root.has("stream_id")) {
                                extractSingleEpisode(root, "1", rawEpisodes, seenEpisodeIds);
                            }

                            Map<String, List<VodEpisode>> bySeason = new LinkedHashMap<>();
                            List<VodEpisode> allEpisodesList = new ArrayList<>();

                            // A LinkedHashMap keeps the seasons in the order they were first met;
                            // the season list is sorted separately further down.
                            for (ExtractedEpisode ee : rawEpisodes) {
                                String sSlug = String.valueOf(ee.seasonNumber);
                                List<VodEpisode> list = bySeason.computeIfAbsent(sSlug, k -> new ArrayList<>());
                                VodEpisode epObj = new VodEpisode(ee.streamUrl, String.valueOf(ee.episodeNumber), ee.title, ee.thumbnail);
                                list.add(epObj);
                                allEpisodesList.add(epObj);
                            }

                            // Episodes inside each season are ordered by the digits of their
                            // number. A number with no digits counts as 0 and sorts first.
                            for (Map.Entry<String, List<VodEpisode>> entry : bySeason.entrySet()) {
                                Collections.sort(entry.getValue(), (e1, e2) -> {
                                    int n1 = 0, n2 = 0;
                                    try { n1 = Integer.parseInt(e1.getNumber().replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
                                    try { n2 = Integer.parseInt(e2.getNumber().replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
                                    return Integer.compare(n1, n2);
                                });
                            }

                            // Sorts by episode number alone across all seasons. Collections.sort
                            // is stable, so S1E1, S1E2, S2E1 becomes S1E1, S2E1, S1E2.
                            Collections.sort(allEpisodesList, (e1, e2) -> {
                                int n1 = 0, n2 = 0;
                                try { n1 = Integer.parseInt(e1.getNumber().replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
                                try { n2 = Integer.parseInt(e2.getNumber().replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
                                return Integer.compare(n1, n2);
                            });

                            data.episodesBySeason = bySeason;
                            data.allEpisodes = allEpisodesList;

                            // Seasons listed by the server are kept only if they have episodes,
                            // unless no episodes were found at all; in that case every listed
                            // season is shown.
                            List<VodSeason> seasonsList = new ArrayList<>();
                            if (seasonsRaw instanceof JSONArray) {
                                JSONArray sArr = (JSONArray) seasonsRaw;
                                for (int i = 0; i < sArr.length(); i++) {
                                    JSONObject sObj = sArr.optJSONObject(i);
                                    if (sObj != null) {
                                        int sNum = sObj.optInt("season_number", i + 1);
                                        String sSlug = String.valueOf(sNum);
                                        String sName = sObj.optString("name", "الموسم " + sNum);
                                        if (bySeason.containsKey(sSlug) || bySeason.isEmpty()) {
                                            seasonsList.add(new VodSeason(sName, sSlug));
                                        }
                                    }
                                }
                            }

                            // Adds a generated season entry for any season that has episodes but
                            // was missing from the server's seasons list.
                            for (String sSlug : bySeason.keySet()) {
                                boolean exists = false;
                                for (VodSeason vs : seasonsList) {
                                    if (vs.getSlug().equalsIgnoreCase(sSlug)) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    seasonsList.add(new VodSeason("الموسم " + sSlug, sSlug));
                                }
                            }

                            // Ordered by the digits of the slug, so season "10" comes after season
                            // "9" instead of after "1" as text order would put it.
                            Collections.sort(seasonsList, (s1, s2) -> {
                                int n1 = 0, n2 = 0;
                                try { n1 = Integer.parseInt(s1.getSlug().replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
                                try { n2 = Integer.parseInt(s2.getSlug().replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
                                return Integer.compare(n1, n2);
                            });

                            // Guarantees at least one season, so season pickers never receive an
                            // empty list.
                            if (seasonsList.isEmpty()) {
                                seasonsList.add(new VodSeason("الموسم 1", "1"));
                            }

                            data.seasons = seasonsList;
                            seriesDataCache.put(seriesId, data);
                            mainHandler.post(() -> callback.onSuccess(data));

                        } catch (Exception e) {
                            mainHandler.post(() -> callback.onError("خطأ في قراءة مواسم وحلقات المسلسل: " + e.getMessage()));
                        }
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError("خطأ في الخادم: " + response.code()));
                    }
                }
            });
        });
    }

    /**
     * Walks one value that may hold episodes. An array is read element by element. An object that
     * carries an id, stream_id, container_extension or direct_source key is taken as a single
     * episode. Any other object is treated as a map whose object or array children hold episodes.
     * Values of other types are ignored.
     */
    private static void parseEpisodesFromValue(Object val, String seasonHint, List<ExtractedEpisode> out, Set<String> seenIds) {
        if (val instanceof JSONArray) {
            parseEpisodesFromArray((JSONArray) val, seasonHint, out, seenIds);
        } else if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            if (obj.has("id") || obj.has("stream_id") || obj.has("container_extension") || obj.has("direct_source")) {
                extractSingleEpisode(obj, seasonHint, out, seenIds);
            } else {
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    Object child = obj.opt(k);
                    if (child instanceof JSONObject) {
                        extractSingleEpisode((JSONObject) child, seasonHint, out, seenIds);
                    } else if (child instanceof JSONArray) {
                        parseEpisodesFromArray((JSONArray) child, seasonHint, out, seenIds);
                    }
                }
            }
        }
    }

    /**
     * Elements that are not JSON objects are skipped.
     */
    private static void parseEpisodesFromArray(JSONArray arr, String seasonHint, List<ExtractedEpisode> out, Set<String> seenIds) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject ep = arr.optJSONObject(i);
            if (ep != null) {
                extractSingleEpisode(ep, seasonHint, out, seenIds);
            }
        }
    }

    /**
     * Turns one episode object into an ExtractedEpisode and appends it to out. It returns early
     * without adding anything when no usable id is found or when the same season, episode number
     * and id were already seen.
     */
    private static void extractSingleEpisode(JSONObject ep, String seasonHint, List<ExtractedEpisode> out, Set<String> seenIds) {
        String id = "";
        // The id is taken from the first present key in the order id, stream_id, episode_id, num.
        // A JSON null becomes the text "null", which the check below rejects.
        if (ep.has("id")) id = String.valueOf(ep.opt("id"));
        else if (ep.has("stream_id")) id = String.valueOf(ep.opt("stream_id"));
        else if (ep.has("episode_id")) id = String.valueOf(ep.opt("episode_id"));
        else if (ep.has("num")) id = String.valueOf(ep.opt("num"));

        if (id.isEmpty() || "null".equalsIgnoreCase(id)) return;

        String ext = ep.optString("container_extension", "mp4");
        if (ext.isEmpty() || "null".equals(ext)) ext = "mp4";

        String streamUrl;
        // An id that is already a full URL is played directly instead of being wrapped in the
        // series stream path.
        if (id.startsWith("http://") || id.startsWith("https://")) {
            streamUrl = id;
        } else {
            streamUrl = getSeriesStreamUrl(id, ext);
        }

        int sNum = 1;
        String sRaw = "";
        // Season fields are tried in a fixed order. A missing, null or "0" value falls back to the
        // hint from the enclosing structure.
        if (ep.has("season")) sRaw = String.valueOf(ep.opt("season"));
        else if (ep.has("season_number")) sRaw = String.valueOf(ep.opt("season_number"));
        else if (ep.has("season_num")) sRaw = String.valueOf(ep.opt("season_num"));
        else if (ep.has("season_id")) sRaw = String.valueOf(ep.opt("season_id"));

        if (sRaw.isEmpty() || "null".equalsIgnoreCase(sRaw) || "0".equals(sRaw)) {
            if (seasonHint != null && !seasonHint.isEmpty()) {
                sRaw = seasonHint;
            }
        }

        // Only the digits are kept, so "Season 03" becomes 3. A digit run too long for an int
        // throws inside the try and leaves the default 1, and any result of 0 or less is also
        // raised to 1.
        String sDigits = sRaw.replaceAll("[^0-9]", "");
        try {
            if (!sDigits.isEmpty()) sNum = Integer.parseInt(sDigits);
        } catch (Exception ignored) {}
        if (sNum <= 0) sNum = 1;

        int epNum = -1;
        // episode_num, episode and num are tried in turn. optInt returns the -1 default for text
        // that is not numeric, so the next key is tried.
        if (ep.has("episode_num")) epNum = ep.optInt("episode_num", -1);
        if (epNum <= 0 && ep.has("episode")) epNum = ep.optInt("episode", -1);
        if (epNum <= 0 && ep.has("num")) epNum = ep.optInt("num", -1);

        String title = ep.optString("title", "");
        if (title.isEmpty() || "null".equalsIgnoreCase(title)) title = ep.optString("name", "");

        // When no numeric field exists, the number is read from a title such as "Episode 12" or
        // "Part 3". Arabic episode labels are matched too, and case is ignored.
        if (epNum <= 0 && !title.isEmpty()) {
            Pattern p = Pattern.compile("(?:الحلقة|حلقة|episode|ep|e|part)\\s*[:#-]?\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(title);
            if (m.find()) {
                try { epNum = Integer.parseInt(m.group(1)); } catch (Exception ignored) {}
            }
        }

        if (epNum <= 0) {
            // The last fallback uses the count of episodes collected so far across all seasons,
            // not within this season. For example, the fourth extracted episode of the series
            // becomes number 4.
            epNum = out.size() + 1;
        }

        // For example, season 2, episode 5 and id 1234 give "2_5_1234". Set.add returns false for
        // a repeat, which drops the duplicate.
        String dedupKey = sNum + "_" + epNum + "_" + id;
        if (!seenIds.add(dedupKey)) return;

        String cleanTitle = title;
        // An empty title, or one that is only digits, is replaced by a generated label with the
        // episode number.
        if (cleanTitle.isEmpty() || "null".equalsIgnoreCase(cleanTitle) || cleanTitle.matches("^\\d+$")) {
            cleanTitle = "الحلقة " + epNum;
        }

        // The thumbnail comes from info.movie_image, then info.cover, then the episode's own
        // cover, then stream_icon.
        String thumb = "";
        JSONObject info = ep.optJSONObject("info");
        if (info != null) {
            thumb = info.optString("movie_image", info.optString("cover", ""));
        }
        if (thumb.isEmpty() || "null".equalsIgnoreCase(thumb)) {
            thumb = ep.optString("cover", ep.optString("stream_icon", ""));
        }

        ExtractedEpisode ee = new ExtractedEpisode();
        ee.seasonNumber = sNum;
        ee.episodeNumber = epNum;
        ee.streamUrl = streamUrl;
        ee.title = cleanTitle;
        ee.thumbnail = thumb;
        out.add(ee);
    }

    /**
     * Holds one episode with a numeric season, so episodes can be grouped and sorted before they
     * are turned into VodEpisode objects, which do not carry the season.
     */
    private static class ExtractedEpisode {
        int seasonNumber;
        int episodeNumber;
        String streamUrl;
        String title;
        String thumbnail;
    }

    /**
     * Series requests go through getSeriesFullData and return its detail, whose stream link list
     * is empty. Movies use their own cache and the vod-info request.
     */
    public void getDetails(String id, boolean isSeries, final ApiCallback<VodDetail> callback) {
        if (isSeries) {
            getSeriesFullData(id, new ApiCallback<SeriesData>() {
                @Override
                public void onSuccess(SeriesData data) { callback.onSuccess(data.detail); }
                @Override
                public void onError(String message) { callback.onError(message); }
            });
            return;
        }

        if (movieDetailsCache.containsKey(id)) {
            mainHandler.post(() -> callback.onSuccess(movieDetailsCache.get(id)));
            return;
        }

        ensureConfigLoaded(() -> {
            String url = getPlayerApiUrl("get_vod_info&vod_id=" + id);
            Request request = new Request.Builder().url(url).header("User-Agent", "FeedPak-IPTV/4.0").build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> callback.onError("تعذر جلب التفاصيل: " + e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            String jsonStr = response.body().string().trim();
                            JSONObject root;
                            if (jsonStr.startsWith("[")) {
                                JSONArray arr = new JSONArray(jsonStr);
                                root = arr.length() > 0 ? arr.getJSONObject(0) : new JSONObject();
                            } else {
                                root = new JSONObject(jsonStr);
                            }

                            JSONObject info = root.optJSONObject("info");
                            String title = "", story = "", thumbnail = "", year = "", quality = "", genre = "", actors = "";
                            List<String> streamLinks = new ArrayList<>();

                            if (info != null) {
                                title = info.optString("name", "");
                                story = info.optString("plot", "");
                                thumbnail = info.optString("movie_image", info.optString("cover", ""));
                                year = info.optString("releasedate", info.optString("releaseDate", ""));
                                genre = info.optString("genre", "");
                                actors = info.optString("cast", "");
                                quality = info.optString("rating", "");
                            }

                            JSONObject movieData = root.optJSONObject("movie_data");
                            String ext = "mp4";
                            // The extension comes from movie_data, defaulting to mp4 when that
                            // object or its field is missing, empty or null.
                            if (movieData != null) ext = movieData.optString("container_extension", "mp4");
                            if (ext.isEmpty() || "null".equalsIgnoreCase(ext)) ext = "mp4";

                            // The play URL is built locally from the requested id and the current
                            // credentials rather than taken from the response.
                            String playUrl = getMovieStreamUrl(id, ext);
                            streamLinks.add(playUrl);

                            VodDetail detail = new VodDetail(id, id, title, story, thumbnail, year, quality, genre, actors, streamLinks);
                            movieDetailsCache.put(id, detail);
                            mainHandler.post(() -> callback.onSuccess(detail));
                        } catch (Exception e) {
                            mainHandler.post(() -> callback.onError("خطأ في تحليل تفاصيل العمل: " + e.getMessage()));
                        }
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError("خطأ في الخادم: " + response.code()));
                    }
                }
            });
        });
    }

    /**
     * Convenience overload that always treats the id as a movie.
     */
    public void getDetails(String id, final ApiCallback<VodDetail> callback) {
        getDetails(id, false, callback);
    }

    /**
     * No server request is made for the stream itself. The config gate only ensures the
     * credentials in the URL are current before getMovieStreamUrl builds it.
     */
    public void getStreamUrl(String realId, String containerExtension, final ApiCallback<String> callback) {
        ensureConfigLoaded(() -> {
            String ext = (containerExtension != null && !containerExtension.isEmpty()) ? containerExtension : "mp4";
            String playUrl = getMovieStreamUrl(realId, ext);
            mainHandler.post(() -> callback.onSuccess(playUrl));
        });
    }

    /**
     * Passes "mp4" explicitly, which gives the same URL as a null extension would.
     */
    public void getStreamUrl(String realId, final ApiCallback<String> callback) {
        getStreamUrl(realId, "mp4", callback);
    }

    /**
     * Reuses the series cache, so asking for seasons and then episodes of the same series costs
     * one network request.
     */
    public void getSeasons(String seriesId, final ApiCallback<List<VodSeason>> callback) {
        getSeriesFullData(seriesId, new ApiCallback<SeriesData>() {
            @Override
            public void onSuccess(SeriesData data) { callback.onSuccess(data.seasons); }
            @Override
            public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Finds a season's episodes. It tries the exact key first, then its digits, then compares the
     * digits of each key. Example: "Season 2" is not a key, but its digits "2" are. A null or
     * empty season means "1". When nothing matches, or the match is empty, the whole series is
     * returned instead.
     */
    public void getEpisodes(String seriesId, String seasonNumber, final ApiCallback<List<VodEpisode>> callback) {
        getSeriesFullData(seriesId, new ApiCallback<SeriesData>() {
            @Override
            public void onSuccess(SeriesData data) {
                String target = (seasonNumber == null || seasonNumber.isEmpty()) ? "1" : seasonNumber;
                String targetDigits = target.replaceAll("[^0-9]", "");

                List<VodEpisode> result = data.episodesBySeason.get(target);
                if (result == null && !targetDigits.isEmpty()) {
                    result = data.episodesBySeason.get(targetDigits);
                }

                if (result == null) {
                    for (Map.Entry<String, List<VodEpisode>> entry : data.episodesBySeason.entrySet()) {
                        String kDigits = entry.getKey().replaceAll("[^0-9]", "");
                        if (!targetDigits.isEmpty() && targetDigits.equals(kDigits)) {
                            result = entry.getValue();
                            break;
                        }
                    }
                }

                if (result == null || result.isEmpty()) {
                    result = data.allEpisodes;
                }

                // The callback is called directly here, because getSeriesFullData already posts to
                // the main thread.
                callback.onSuccess(result != null ? result : new ArrayList<>());
            }

            @Override
            public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Builds the short label shown for a list item: a year when one is found, otherwise a rating
     * on a ten-point scale, otherwise an empty string. Examples: releaseDate "2021-05-03" gives
     * "2021"; no year with rating "7.4" gives "★ 7.4"; rating_5based "3.6" gives "★ 7.2".
     */
    private static String extractCleanYearOrRating(JSONObject obj) {
        String[] yearKeys = {"year", "releaseDate", "release_date", "releasedate"};
        for (String key : yearKeys) {
            String val = obj.optString(key, "").trim();
            if (!val.isEmpty()) {
                Matcher m = Pattern.compile("\\b(19\\d\\d|20\\d\\d)\\b").matcher(val);
                if (m.find()) return m.group(1);
            }
        }

        String rating = obj.optString("rating", "").trim();
        if (!rating.isEmpty() && !"null".equalsIgnoreCase(rating)) {
            try {
                double r = Double.parseDouble(rating);
                // Ratings of 0 or below, or above 10, are skipped so the five-point field gets a
                // chance.
                if (r > 0 && r <= 10.0) return String.format(Locale.US, "★ %.1f", r);
            } catch (Exception ignored) {}
        }

        String rating5 = obj.optString("rating_5based", "").trim();
        if (!rating5.isEmpty() && !"null".equalsIgnoreCase(rating5)) {
            try {
                double r = Double.parseDouble(rating5);
                if (r > 0 && r <= 5.0) return String.format(Locale.US, "★ %.1f", r * 2.0);
            } catch (Exception ignored) {}
        }

        return "";
    }
}
