/*
 * Loads the channel list for the app and keeps it in a process-wide memory cache backed by an
 * encrypted file. loadInitialChannels answers synchronously from memory or disk. loadChannels
 * starts a chain: SecureM3UProvider first, then a direct request to a primary server, then one to
 * a secondary server, and last the cached list or the built-in fallback channels. Each result is
 * posted through the main-looper handler, so PlaylistCallback methods run on the UI thread.
 * SecurityGuard supplies the HTTP client, the server addresses, the cache file name and the cache
 * encryption.
 */
package com.jalvomex.myno.feedpak.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvomex.myno.feedpak.model.Channel;
import com.jalvomex.myno.feedpak.security.SecureM3UProvider;
import com.jalvomex.myno.feedpak.security.SecurityGuard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PlaylistRepository {
    /**
     * Default cache file name, used when SecurityGuard supplies none.
     */
    private static final String CACHE_FILE_NAME = "channels_cache.m3u";
    private final OkHttpClient httpClient;
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread
     * whichever network thread produced the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;

    // In-memory channels cached list to eliminate I/O read waiting during startup
    private static volatile List<Channel> sMemoryChannelsCache = null;

    /**
     * Interface for communicating channel load results
     */
    public interface PlaylistCallback {
        /**
         * Both methods are invoked on the main thread; onSuccess gets fresh or cached channels
         * along with a user-facing status message.
         */
        void onSuccess(List<Channel> channels, String sourceMessage);
        /**
         * Used only when neither the network nor any cache produced channels; the built-in list is
         * passed so the UI still has something to show.
         */
        void onError(String errorMessage, List<Channel> fallbackChannels);
    }

    public PlaylistRepository(Context context) {
        // Holds the application context, so a repository that outlives an Activity does not keep
        // that Activity alive.
        this.context = context.getApplicationContext();
        this.httpClient = SecurityGuard.buildSecureHttpClient(this.context);
    }

    /**
     * Cancels queued and running calls and drops pooled connections; any error is ignored so
     * teardown never fails here.
     */
    public void shutdown() {
        try {
            if (this.httpClient != null) {
                this.httpClient.dispatcher().cancelAll();
                this.httpClient.connectionPool().evictAll();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Save and load both resolve the name here, so they agree; a failure or an empty name from
     * SecurityGuard falls back to the default.
     */
    private String getCacheFileName() {
        try {
            String obs = SecurityGuard.getCacheFileName(context);
            if (obs != null && !obs.isEmpty()) return obs;
        } catch (Throwable ignored) {}
        return CACHE_FILE_NAME;
    }

    /**
     * Load initial channels from the memory cache, or else the disk cache.
     */
    public List<Channel> loadInitialChannels() {
        // The static cache is shared by all instances, so a list saved by one repository is seen
        // by the next without disk I/O. handleFailure also calls this, so the file read may happen
        // on a network thread.
        if (sMemoryChannelsCache != null && !sMemoryChannelsCache.isEmpty()) {
            return sMemoryChannelsCache;
        }
        
        List<Channel> diskCached = loadFromCache();
        if (diskCached != null && !diskCached.isEmpty()) {
            // Filling memory from disk lets later calls skip the file read; when both caches are
            // empty an empty list is returned, not null.
            sMemoryChannelsCache = diskCached;
            return sMemoryChannelsCache;
        }
        
        return Collections.emptyList();
    }

    /**
     * Attempts to fetch channels from the provider, falling back to the direct servers.
     * @param callback results callback.
     */
    public void loadChannels(PlaylistCallback callback) {
        // Each call creates a new provider. The provider's success path skips the direct servers
        // entirely, and its failure falls through to fetchDualServers.
        SecureM3UProvider provider = new SecureM3UProvider(context);
        provider.fetchPlaylist(new SecureM3UProvider.ProviderCallback() {
            @Override
            public void onSuccess(List<Channel> channels, String sourceDescription) {
                // Saving before posting means loadInitialChannels already returns the new list
                // when the callback runs.
                saveToCache(channels);
                if (callback != null) {
                    mainHandler.post(() -> callback.onSuccess(channels, "تم تحديث القنوات بنجاح"));
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // If SecureM3UProvider fails, try dual servers fetching directly
                fetchDualServers(callback);
            }
        });
    }

    private void fetchDualServers(PlaylistCallback callback) {
        // The CDN address takes precedence; the fixed server-1 address is used only when it is
        // null or empty.
        String url1 = SecurityGuard.getCdnChannelsUrl(context);
        if (url1 == null || url1.isEmpty()) {
            url1 = SecurityGuard.getServer1Url(context);
        }

        Request req1;
        try {
            // Request.Builder.url throws IllegalArgumentException for an unparsable address.
            req1 = new Request.Builder()
                    .url(url1)
                    .header("User-Agent", "FeedPak-IPTV/4.0 (Android Leanback)")
                    .header("Cache-Control", "no-cache")
                    .build();
        } catch (IllegalArgumentException e) {
            // An address that is not a valid URL counts as a failed server 1.
            fetchSecondaryDirect(callback);
            return;
        }

        // Runs asynchronously on OkHttp's dispatcher threads; each outcome leads either to
        // dispatchMergedChannels or to fetchSecondaryDirect.
        httpClient.newCall(req1).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // If direct server 1 fails, try server 2 directly
                fetchSecondaryDirect(callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // A body that parses to no channels, such as an HTML error page sent with
                        // status 200, counts as a failure of server 1.
                        String s1Content = response.body().string();
                        List<Channel> s1Channels = M3UParser.parse(s1Content);
                        if (s1Channels != null && !s1Channels.isEmpty()) {
                            dispatchMergedChannels(s1Channels, Collections.emptyList(), callback);
                        } else {
                            fetchSecondaryDirect(callback);
                        }
                    } catch (Exception e) {
                        fetchSecondaryDirect(callback);
                    } finally {
                        // Closing on every path returns the connection to the pool.
                        response.close();
                    }
                } else {
                    response.close();
                    fetchSecondaryDirect(callback);
                }
            }
        });
    }

    private void fetchSecondaryDirect(PlaylistCallback callback) {
        // Same precedence as server 1: the configured secondary address first, then the fixed
        // server-2 address.
        String url2 = SecurityGuard.getSecondaryChannelsUrl(context);
        if (url2 == null || url2.isEmpty()) {
            url2 = SecurityGuard.getServer2ArabicUrl(context);
        }

        Request req2;
        try {
            req2 = new Request.Builder()
                    .url(url2)
                    .header("User-Agent", "FeedPak-IPTV/4.0 (Android Leanback)")
                    .header("Cache-Control", "no-cache")
                    .build();
        } catch (IllegalArgumentException e) {
            // An address that is not a valid URL counts as a failed server 2.
            handleFailure("تعذر الاتصال بسيرفر القنوات", callback);
            return;
        }
        
        httpClient.newCall(req2).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure("تعذر الاتصال بسيرفر القنوات", callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Starts empty so that a non-2xx status, a missing body and a read error all end
                // in the same empty check below.
                List<Channel> s2Channels = new ArrayList<>();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String s2Content = response.body().string();
                        s2Channels = M3UParser.parse(s2Content);
                    }
                } catch (Exception ignored) {
                } finally {
                    response.close();
                }
                
                // Both direct servers have failed at this point, so handleFailure chooses between
                // the cache and the built-in list.
                if (!s2Channels.isEmpty()) {
                    dispatchMergedChannels(s2Channels, Collections.emptyList(), callback);
                } else {
                    handleFailure("تعذر تحديث القنوات من السيرفر", callback);
                }
            }
        });
    }

    /**
     * Builds a new list with s1 first in its original order, then s2 split into an Arabic group
     * followed by the rest, each group keeping its order; the result is cached and then posted.
     */
    private void dispatchMergedChannels(List<Channel> s1, List<Channel> s2, PlaylistCallback callback) {
        List<Channel> merged = new ArrayList<>();
        // Keep order: Server 1 channels first
        if (s1 != null) {
            merged.addAll(s1);
        }
        
        // Append S2 channels, Arabic ones before the others
        if (s2 != null && !s2.isEmpty()) {
            List<Channel> s2Arabic = new ArrayList<>();
            List<Channel> s2Others = new ArrayList<>();
            
            for (Channel ch : s2) {
                String cat = ch.getCategory();
                String name = ch.getName();
                // A channel counts as Arabic if its category or name holds any Arabic-block
                // character, or if its category contains arab, morocco or egypt in any case. A
                // category "Egypt HD" qualifies, while "Sports" with a Latin-letter name does not.
                boolean isArabic = containsArabic(cat) 
                        || containsArabic(name)
                        || (cat != null && (cat.toLowerCase().contains("arab") || cat.toLowerCase().contains("morocco") || cat.toLowerCase().contains("egypt")));
                
                if (isArabic) {
                    s2Arabic.add(ch);
                } else {
                    s2Others.add(ch);
                }
            }
            
            merged.addAll(s2Arabic);
            merged.addAll(s2Others);
        }
        
        saveToCache(merged);
        if (callback != null) {
            mainHandler.post(() -> callback.onSuccess(merged, "تم تحديث القنوات بنجاح"));
        }
    }

    /**
     * Checks only the basic Arabic Unicode block; characters from the supplement or
     * presentation-form blocks do not count.
     */
    private boolean containsArabic(String text) {
        if (text == null) return false;
        for (char c : text.toCharArray()) {
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.ARABIC) {
                return true;
            }
        }
        return false;
    }

    private void handleFailure(String errorMsg, PlaylistCallback callback) {
        // With no callback nothing is reported, so the cache read is skipped too.
        if (callback == null) return;
        
        // Try fetching from cache if network fails
        List<Channel> cached = loadInitialChannels();
        if (cached != null && !cached.isEmpty()) {
            mainHandler.post(() -> callback.onSuccess(cached, "تم تشغيل القنوات من الذاكرة المحلية"));
        } else {
            // Give local fallback
            mainHandler.post(() -> callback.onError(errorMsg, M3UParser.getFallbackChannels()));
        }
    }

    /**
     * Saves the parsed channels list to memory and to the local cache file.
     */
    private void saveToCache(List<Channel> channels) {
        // Null or empty lists are never cached, so a fetch that found nothing cannot wipe a good
        // cache.
        if (channels == null || channels.isEmpty()) return;
        
        // Save memory first
        sMemoryChannelsCache = new ArrayList<>(channels);
        
        new Thread(() -> {
            try {
                File file = new File(context.getFilesDir(), getCacheFileName());
                StringBuilder sb = new StringBuilder();
                // The file uses the #EXTINF layout that parse reads back: logo and group in double
                // quotes, and the name after the comma.
                sb.append("#EXTM3U\n");
                
                for (Channel ch : channels) {
                    sb.append("#EXTINF:-1 tvg-logo=\"")
                            .append(ch.getLogo())
                            .append("\" group-title=\"")
                            .append(ch.getCategory())
                            .append("\",")
                            .append(ch.getName())
                            .append("\n");
                    sb.append(ch.getUrl()).append("\n");
                }

                byte[] rawBytes = sb.toString().getBytes("UTF-8");
                // Encrypt cache content, falling back to plain bytes if encryption yields nothing
                byte[] encrypted = SecurityGuard.encryptCacheData(context, rawBytes);
                
                // If encryption returns null or no bytes, the plain text is written and later read
                // by loadFromCache's plain-text path.
                byte[] dataToWrite = (encrypted != null && encrypted.length > 0) ? encrypted : rawBytes;
                
                // Write failures are dropped silently; the memory copy stays valid for this
                // process.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(dataToWrite);
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Reads the channels from the local cache file.
     */
    public List<Channel> loadFromCache() {
        // Returns null, not an empty list, for a missing, empty, unreadable or unrecognised file,
        // and loadInitialChannels treats all of these as no cache.
        try {
            File file = new File(context.getFilesDir(), getCacheFileName());
            if (!file.exists() || file.length() == 0) {
                return null;
            }

            // The whole file is read into one buffer sized from its length.
            byte[] data = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read(data);
            }

            // Try decrypting first
            byte[] decrypted = SecurityGuard.decryptCacheData(context, data);
            // The encrypted form is tried first; if decryption yields nothing, the raw bytes are
            // checked for a plain-text header.
            if (decrypted != null && decrypted.length > 0) {
                return M3UParser.parse(new String(decrypted, "UTF-8"));
            }

            // Fall back to unencrypted format (if it starts with EXTM3U)
            if (data.length > 7) {
                String contentStr = new String(data, 0, 7, "UTF-8");
                if (contentStr.startsWith("#EXTM3U")) {
                    List<Channel> cached = M3UParser.parse(new String(data, "UTF-8"));
                    if (cached != null && !cached.isEmpty()) {
                        // Rewrite plain cache files through saveToCache so they get encrypted
                        saveToCache(cached);
                    }
                    // The plain list is returned at once, while saveToCache updates the memory
                    // cache and writes the encrypted copy in the background.
                    return cached;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
