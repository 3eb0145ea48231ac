/*
 * Loads a channel list from an M3U playlist over HTTPS and reports it through an asynchronous
 * callback. In mobile security mode, fetchPlaylist first stops if the live-TV security check
 * fails. It then tries the CDN URL and, only if that attempt fails for any reason, the secondary
 * URL. fetchFromUrl validates the URL, enqueues an OkHttp request, and turns the response body
 * into channels with M3UParser.
 */
package com.jalvomex.myno.feedpak.security;

import android.content.Context;

import com.jalvomex.myno.feedpak.model.Channel;
import com.jalvomex.myno.feedpak.util.DeviceUtils;
import com.jalvomex.myno.feedpak.util.M3UParser;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * SecureM3UProvider — Fetches and parses M3U playlists over HTTPS, trying the
 * CDN source first and the secondary source on failure.
 */
public class SecureM3UProvider {

    /**
     * Results arrive on OkHttp's background callback thread, not the main thread. The source label
     * is "CDN" or "Secondary" through fetchPlaylist, and "OK" when fetchFromUrl is called
     * directly.
     */
    public interface ProviderCallback {
        void onSuccess(List<Channel> channels, String source);
        void onFailure(String error);
    }

    private final OkHttpClient httpClient;
    private final Context context;

    public SecureM3UProvider(Context context) {
        // Keeps the application context, so pending requests do not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.httpClient = SecurityGuard.buildSecureHttpClient(this.context);
    }

    public void fetchPlaylist(ProviderCallback callback) {
        // The security check applies only in mobile security mode; other modes go straight to
        // fetching.
        if (DeviceUtils.getSecurityMode(context) == DeviceUtils.SecurityMode.MOBILE_SECURITY_MODE
                && !SecurityGuard.evaluateLiveTvSecurity(context).isSecure) {
            if (callback != null) callback.onFailure("Unauthorized application build");
            return;
        }

        String primaryUrl = SecurityGuard.getCdnChannelsUrl(context);
        fetchFromUrl(primaryUrl, true, new ProviderCallback() {
            @Override
            public void onSuccess(List<Channel> channels, String source) {
                // The label passed up by fetchFromUrl is replaced, so the caller sees which source
                // succeeded.
                if (callback != null) callback.onSuccess(channels, "CDN");
            }

            @Override
            public void onFailure(String primaryError) {
                // primaryError is dropped, so the caller only ever sees the secondary source's
                // error.
                String fallbackUrl = SecurityGuard.getSecondaryChannelsUrl(context);
                fetchFromUrl(fallbackUrl, true, new ProviderCallback() {
                    @Override
                    public void onSuccess(List<Channel> channels, String source) {
                        if (callback != null) callback.onSuccess(channels, "Secondary");
                    }
                    @Override
                    public void onFailure(String secondaryError) {
                        if (callback != null) callback.onFailure(secondaryError);
                    }
                });
            }
        });
    }

    public void fetchFromUrl(String url, boolean enforceSecure, ProviderCallback callback) {
        if (url == null || url.isEmpty()) {
            if (callback != null) callback.onFailure("Invalid source URL");
            return;
        }

        if (enforceSecure && !url.toLowerCase().startsWith("https://")) {
            if (callback != null) callback.onFailure("Insecure connection rejected");
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "FeedPak-IPTV/4.0 (Android Leanback)")
                .header("Cache-Control", "no-cache")
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException detail is not passed on; callers get only this fixed message.
                if (callback != null) callback.onFailure("Network error");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        // Non-2xx status codes are reported, for example "HTTP 404".
                        if (callback != null) callback.onFailure("HTTP " + response.code());
                        return;
                    }
                    // Reject responses that were redirected to a non-HTTPS URL
                    if (enforceSecure && !response.request().url().isHttps()) {
                        if (callback != null) callback.onFailure("Insecure redirect blocked");
                        return;
                    }

                    // Reads the whole playlist into memory as one string.
                    String body = response.body().string();
                    List<Channel> channels = M3UParser.parse(body);
                    // A null or empty parse result counts as a failure, which in fetchPlaylist
                    // triggers the fallback.
                    if (channels != null && !channels.isEmpty()) {
                        if (callback != null) callback.onSuccess(channels, "OK");
                    } else {
                        if (callback != null) callback.onFailure("Empty playlist");
                    }
                } catch (Exception e) {
                    // This also catches exceptions thrown from the caller's onSuccess, in which
                    // case onFailure is called afterwards.
                    if (callback != null) callback.onFailure("Parse error");
                } finally {
                    // Closing in finally releases the connection on every path, including the
                    // early returns.
                    response.close();
                }
            }
        });
    }
}
