package com.jalvomex.myno.feedpak.player;

import android.content.Context;

import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * يحوّل رابط القناة/الفيلم كما ورد في القائمة إلى رابط قابل للتشغيل مع ترويساته.
 *
 * Playlist entries may carry request headers after a pipe, Kodi style:
 * "http://host/live.m3u8|User-Agent=Mozilla%2F5.0&Referer=http://site/". resolve() splits such an
 * entry into the bare stream URL plus User-Agent, Referer and Cookie, and createDataSourceFactory
 * sends those headers with every playlist, segment and key request.
 *
 * resolve() is called on the main thread by every caller, so it does no network I/O. Redirects are
 * followed later by the HTTP data source (cross-protocol redirects allowed), and ok.ru pages are
 * left as they are: callers that see "ok.ru/video" in streamUrl pass it to OkRuExtractor.
 */
public class StreamUrlResolver {
    /** Used when the entry names no User-Agent. Matches the player's own default. */
    private static final String DEFAULT_USER_AGENT = "FeedPak-IPTV/4.0";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 25000;
    private static final int MAX_CACHE_ENTRIES = 512;

    /** Raw entry → parsed result. Cleared per entry by invalidateCache. */
    private static final Map<String, ResolvedStream> cache = new ConcurrentHashMap<>();

    /**
     * Result of resolve(). streamUrl is the URL to play (never null, may be empty for a blank
     * input); the header fields are null when the entry did not set them.
     */
    public static final class ResolvedStream {
        public final String streamUrl;
        public final String userAgent;
        public final String referer;
        public final String cookie;

        ResolvedStream(String streamUrl, String userAgent, String referer, String cookie) {
            this.streamUrl = streamUrl;
            this.userAgent = userAgent;
            this.referer = referer;
            this.cookie = cookie;
        }
    }

    /**
     * Splits the raw entry into URL and headers. Never returns null and never touches the network.
     */
    public static ResolvedStream resolve(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return new ResolvedStream("", null, null, null);
        }
        ResolvedStream cached = cache.get(rawUrl);
        if (cached != null) return cached;

        ResolvedStream resolved = parse(rawUrl.trim());
        if (cache.size() >= MAX_CACHE_ENTRIES) cache.clear();
        cache.put(rawUrl, resolved);
        return resolved;
    }

    /**
     * Drops the cached result for this entry, and any ok.ru extraction made from it, so the next
     * resolve starts fresh.
     */
    public static void invalidateCache(String rawUrl) {
        if (rawUrl == null) return;
        ResolvedStream old = cache.remove(rawUrl);
        OkRuExtractor.forget(rawUrl.trim());
        if (old != null) OkRuExtractor.forget(old.streamUrl);
    }

    /** Factory with the default User-Agent and no extra headers. */
    public static DataSource.Factory createDefaultDataSourceFactory(Context context) {
        return createDataSourceFactory(context, null);
    }

    /**
     * HTTP factory carrying the resolved headers, wrapped in DefaultDataSource so file:// and
     * content:// URIs (downloaded episodes) still play, and in OstoraKeyDataSource for HLS keys.
     * A null resolved stream gives the defaults.
     */
    @OptIn(markerClass = UnstableApi.class)
    public static DataSource.Factory createDataSourceFactory(Context context, ResolvedStream resolved) {
        String userAgent = (resolved != null && !isEmpty(resolved.userAgent))
                ? resolved.userAgent : DEFAULT_USER_AGENT;

        Map<String, String> headers = new HashMap<>();
        if (resolved != null) {
            if (!isEmpty(resolved.referer)) headers.put("Referer", resolved.referer);
            if (!isEmpty(resolved.cookie)) headers.put("Cookie", resolved.cookie);
        }

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(CONNECT_TIMEOUT_MS)
                .setReadTimeoutMs(READ_TIMEOUT_MS);
        if (!headers.isEmpty()) httpFactory.setDefaultRequestProperties(headers);

        DefaultDataSource.Factory baseFactory = new DefaultDataSource.Factory(context, httpFactory);
        return () -> new OstoraKeyDataSource(baseFactory.createDataSource());
    }

    // ── Parsing ──────────────────────────────────────────────────────────────

    /**
     * "url|Key=Value&Key2=Value2" (also "|" between pairs). Header names are case-insensitive;
     * values are URL-decoded. Unknown headers are ignored.
     */
    private static ResolvedStream parse(String entry) {
        String url = entry;
        String userAgent = null;
        String referer = null;
        String cookie = null;

        int pipe = entry.indexOf('|');
        if (pipe >= 0) {
            url = entry.substring(0, pipe).trim();
            String[] pairs = entry.substring(pipe + 1).split("[&|]");
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String name = pair.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = stripQuotes(decode(pair.substring(eq + 1).trim()));
                if (value.isEmpty()) continue;
                switch (name) {
                    case "user-agent":
                    case "useragent":
                    case "http-user-agent":
                        userAgent = value;
                        break;
                    case "referer":
                    case "referrer":
                    case "http-referrer":
                        referer = value;
                        break;
                    case "cookie":
                        cookie = value;
                        break;
                    default:
                        break;
                }
            }
        }
        // Protocol-relative links ("//host/x.m3u8") get https.
        if (url.startsWith("//")) url = "https:" + url;
        return new ResolvedStream(url, userAgent, referer, cookie);
    }

    private static String decode(String value) {
        if (value.indexOf('%') < 0 && value.indexOf('+') < 0) return value;
        try {
            // '+' is kept literally: User-Agent strings use it ("Mobile+Safari" is rare, "%20" common).
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static String stripQuotes(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
