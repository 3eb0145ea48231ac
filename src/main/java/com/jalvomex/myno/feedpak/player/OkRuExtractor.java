/*
 * Turns an ok.ru video or live page address into a playable stream URL and an optional title,
 * handed to an ExtractionCallback on the main thread. extract first looks in the cache; otherwise
 * it rewrites the address with toEmbedUrl and fetches the page asynchronously. On the OkHttp
 * worker thread, parsePage finds the flashvars JSON, may call fetchMetadata synchronously, and
 * picks a playlist URL or the best progressive video. Results are stored in two parallel maps
 * keyed by the trimmed page URL, which forget clears together. The Handler and OkHttpClient are
 * created lazily and shared by every call.
 */
package com.jalvomex.myno.feedpak.player;

import android.os.Handler;
import android.os.Looper;

import com.jalvomex.myno.feedpak.security.SecurityGuard;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * يستخرج رابط البث الفعلي من صفحة فيديو ok.ru.
 *
 * The embed page (https://ok.ru/videoembed/ID) holds a data-options attribute with HTML-escaped
 * JSON. Its "flashvars" has "metadata" (a JSON string) with hlsMasterPlaylistUrl (live),
 * hlsManifestUrl and videos[] {name, url}; the title is metadata.movie.title. When metadata is
 * absent, flashvars.metadataUrl is POSTed to fetch it.
 *
 * Results are posted to the main thread. Extracted URLs are kept for a few minutes so channel
 * hopping does not refetch the page; StreamUrlResolver.invalidateCache drops them.
 */
public class OkRuExtractor {
    private static final String BROWSER_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/124.0 Safari/537.36";
    /**
     * This is five minutes: 5 × 60 × 1000 = 300000 ms. An older entry is ignored on lookup but
     * stays in both maps until it is overwritten or forgotten.
     */
    private static final long CACHE_TTL_MS = 5L * 60L * 1000L;

    /**
     * Captures the digits after /video/, /videoembed/ or /live/. The match is not anchored to a
     * host, so m.ok.ru/video/123 also gives 123.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("ok\\.ru/(?:video|videoembed|live)/(\\d+)");
    /**
     * Group 1 keeps the surrounding quotes, which parsePage strips. The value cannot contain its
     * own quote character, so quotes inside the JSON must arrive as entities.
     */
    private static final Pattern DATA_OPTIONS = Pattern.compile("data-options=(\"[^\"]*\"|'[^']*')");
    /**
     * Group 1 is "x" for a hex entity and empty for a decimal one. Group 2 holds the digits.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");
    /** Lowest to highest; the best available entry of videos[] wins. */
    private static final String[] QUALITIES = {"mobile", "lowest", "low", "sd", "hd", "full", "quad", "ultra"};

    /** Created on first use, so loading the class needs no Looper. */
    private static volatile Handler mainHandler;
    /**
     * The two maps are written one after the other, so a reader may see an entry in one and not
     * yet in the other. extract treats a missing time as a miss.
     */
    private static final Map<String, String[]> cache = new ConcurrentHashMap<>();
    private static final Map<String, Long> cacheTime = new ConcurrentHashMap<>();
    private static volatile OkHttpClient client;

    public interface ExtractionCallback {
        void onSuccess(String streamUrl, String title);
        void onFailure(Exception e);
    }

    /**
     * Fetches the page in the background and calls back exactly once, on the main thread.
     */
    public static void extract(final String pageUrl, final ExtractionCallback callback) {
        // With no callback there is nobody to notify, so nothing is fetched.
        if (callback == null) return;
        if (pageUrl == null || pageUrl.trim().isEmpty()) {
            postFailure(callback, new IllegalArgumentException("Empty ok.ru URL"));
            return;
        }
        // The trimmed URL is the cache key, so forget only removes an entry when it is given this
        // same trimmed form.
        final String key = pageUrl.trim();

        String[] hit = cache.get(key);
        Long at = cacheTime.get(key);
        // Example: an entry stored at t=1000 ms is a hit for a call at t=200000, since 199000 <
        // 300000. A call at t=301001 refetches.
        if (hit != null && at != null && System.currentTimeMillis() - at < CACHE_TTL_MS) {
            mainHandler().post(() -> callback.onSuccess(hit[0], hit[1]));
            return;
        }

        final String embedUrl = toEmbedUrl(key);
        final Request request;
        // Request.Builder.url throws IllegalArgumentException for a string that is not an http or
        // https URL. That happens, for example, with a schemeless address that matched no video
        // id.
        try {
            request = new Request.Builder()
                    .url(embedUrl)
                    .header("User-Agent", BROWSER_UA)
                    .header("Referer", "https://ok.ru/")
                    .build();
        } catch (IllegalArgumentException e) {
            postFailure(callback, e);
            return;
        }

        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // OkHttp worker thread: the optional metadataUrl request runs here synchronously.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        throw new IOException("ok.ru HTTP " + r.code());
                    }
                    // The whole page is read into memory. Parse errors, including JSONException,
                    // reach the catch below and become onFailure.
                    String[] result = parsePage(r.body().string(), embedUrl);
                    // Only successes are cached, so a failed extraction is retried on the next
                    // call.
                    cache.put(key, result);
                    cacheTime.put(key, System.currentTimeMillis());
                    mainHandler().post(() -> callback.onSuccess(result[0], result[1]));
                } catch (Exception e) {
                    postFailure(callback, e);
                }
            }
        });
    }

    /** Drops a cached extraction. Used by StreamUrlResolver.invalidateCache. */
    static void forget(String pageUrl) {
        if (pageUrl == null) return;
        cache.remove(pageUrl);
        cacheTime.remove(pageUrl);
    }

    // ── Parsing ──────────────────────────────────────────────────────────────

    /** Returns {streamUrl, title}; title may be null. */
    private static String[] parsePage(String html, String embedUrl) throws Exception {
        Matcher m = DATA_OPTIONS.matcher(html);
        JSONObject flashvars = null;
        // The first data-options whose JSON holds a flashvars object wins. One that is not valid
        // JSON throws and ends the whole parse.
        while (m.find()) {
            String raw = m.group(1);
            JSONObject options = new JSONObject(unescapeHtml(raw.substring(1, raw.length() - 1)));
            flashvars = options.optJSONObject("flashvars");
            if (flashvars != null) break;
        }
        if (flashvars == null) throw new IOException("ok.ru: data-options/flashvars not found");

        JSONObject metadata = null;
        // The metadata may be a nested object or a JSON string. An empty string counts as absent
        // and falls back to metadataUrl.
        Object meta = flashvars.opt("metadata");
        if (meta instanceof JSONObject) {
            metadata = (JSONObject) meta;
        } else if (meta instanceof String && !((String) meta).isEmpty()) {
            metadata = new JSONObject((String) meta);
        } else {
            String metadataUrl = flashvars.optString("metadataUrl", "");
            if (!metadataUrl.isEmpty()) metadata = fetchMetadata(metadataUrl, flashvars, embedUrl);
        }
        if (metadata == null) throw new IOException("ok.ru: no metadata");

        // Live master playlists come before manifests, and either comes before the videos[] list.
        String url = firstNonEmpty(metadata.optString("hlsMasterPlaylistUrl", ""),
                metadata.optString("hlsManifestUrl", ""));
        if (url == null) url = bestVideoUrl(metadata.optJSONArray("videos"));
        if (url == null) throw new IOException("ok.ru: no playable URL");
        if (url.startsWith("//")) url = "https:" + url;

        String title = null;
        JSONObject movie = metadata.optJSONObject("movie");
        if (movie != null) title = movie.optString("title", null);
        return new String[]{url, title};
    }

    private static JSONObject fetchMetadata(String metadataUrl, JSONObject flashvars, String embedUrl)
            throws Exception {
        String url = java.net.URLDecoder.decode(metadataUrl, "UTF-8");
        if (url.startsWith("/")) url = "https://ok.ru" + url;
        FormBody.Builder form = new FormBody.Builder();
        String location = flashvars.optString("location", "");
        // st.location is sent only when present; otherwise an empty form is posted.
        if (!location.isEmpty()) form.add("st.location", location);
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", BROWSER_UA)
                .header("Referer", embedUrl)
                .post(form.build())
                .build();
        // This runs synchronously on the calling OkHttp worker thread, so the outer callback waits
        // for it.
        try (Response r = getClient().newCall(request).execute()) {
            if (!r.isSuccessful() || r.body() == null) throw new IOException("ok.ru metadata HTTP " + r.code());
            return new JSONObject(r.body().string());
        }
    }

    private static String bestVideoUrl(JSONArray videos) {
        if (videos == null) return null;
        String best = null;
        // Starting at -2, below the -1 given to unknown names, makes the first entry with a URL
        // win even when its name is unknown. Later entries replace it only with a strictly higher
        // rank. Example: names sd, custom and hd rank 3, -1 and 4, so hd wins.
        int bestRank = -2;
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.optJSONObject(i);
            if (v == null) continue;
            String url = v.optString("url", "");
            if (url.isEmpty()) continue;
            int rank = -1;
            String name = v.optString("name", "");
            for (int q = 0; q < QUALITIES.length; q++) {
                if (QUALITIES[q].equalsIgnoreCase(name)) rank = q;
            }
            if (rank > bestRank) {
                bestRank = rank;
                best = url;
            }
        }
        return best;
    }

    /** ok.ru/video/ID, m.ok.ru/video/ID and ok.ru/live/ID → https://ok.ru/videoembed/ID. */
    private static String toEmbedUrl(String pageUrl) {
        Matcher m = VIDEO_ID.matcher(pageUrl);
        if (m.find()) return "https://ok.ru/videoembed/" + m.group(1);
        // Addresses without a video id are fetched as given, apart from adding https to a
        // protocol-relative link.
        return pageUrl.startsWith("//") ? "https:" + pageUrl : pageUrl;
    }

    static String unescapeHtml(String s) {
        Matcher m = NUMERIC_ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ch;
            try {
                // Example: "&#x27;" parses "27" in base 16 as 39, an apostrophe, and "&#39;" gives
                // the same in base 10. Digits past the int range or above 0x10FFFF throw, so the
                // entity text is kept.
                int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
                ch = new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                continue; // not a valid entity: left as it is
            }
            // quoteReplacement stops "$" or "\" in the decoded character from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(ch));
        }
        m.appendTail(sb);
        // &amp; last so "&amp;quot;" becomes "&quot;" and not '"'.
        return sb.toString()
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    /**
     * Returns null rather than an empty string, so parsePage can test for a missing URL with ==
     * null.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) return a;
        if (b != null && !b.isEmpty()) return b;
        return null;
    }

    /**
     * Failures, like successes, go through the main Handler, so callbacks never run on a network
     * thread.
     */
    private static void postFailure(ExtractionCallback callback, Exception e) {
        mainHandler().post(() -> callback.onFailure(e));
    }

    /**
     * Double-checked locking. The volatile field means a thread that sees it non-null also sees a
     * fully built Handler.
     */
    private static Handler mainHandler() {
        if (mainHandler == null) {
            synchronized (OkRuExtractor.class) {
                if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        return mainHandler;
    }

    /**
     * The same lazy pattern is used here. One client serves both the page and the metadata
     * requests.
     */
    private static OkHttpClient getClient() {
        if (client == null) {
            synchronized (OkRuExtractor.class) {
                if (client == null) client = SecurityGuard.buildSecureHttpClient();
            }
        }
        return client;
    }
}
