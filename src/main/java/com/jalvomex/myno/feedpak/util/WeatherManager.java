/*
 * Fetches current weather from an HTTP JSON endpoint, turns it into one display line and hands it
 * to a WeatherCallback, with a two-level cache behind it. fetchBaghdadWeather first serves the
 * in-memory string if it is under 15 minutes old; otherwise it queues an asynchronous OkHttp
 * request. A successful parse updates the static memory fields and, when a Context is given, the
 * SharedPreferences file, then posts the result to the main thread. Every failure path goes
 * through deliverFallback, which replays whatever getCachedWeather finds or reports an error.
 * getWeatherDescription maps the numeric weather code to the condition label.
 */
package com.jalvomex.myno.feedpak.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.jalvomex.myno.feedpak.security.SecurityGuard;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WeatherManager {
    private static final String PREF_NAME = "feedpak_weather_cache";
    private static final String KEY_CACHED_TEXT = "cached_weather_text";
    private static final String KEY_CACHED_TEMP = "cached_weather_temp";
    private static final String KEY_CACHED_COND = "cached_weather_cond";
    private static final String KEY_CACHED_TIMESTAMP = "cached_weather_timestamp";

    // Shared OkHttpClient with short timeouts
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * OkHttp calls back on its own worker threads, so network results and fallbacks are posted
     * through this handler to run listeners on the main looper.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * On a fresh fetch, temp and condition are filled in; on a cache hit or a fallback both are
     * empty strings and only fullText has content. onWeatherError is only called right after
     * onWeatherLoaded has already delivered the failure text.
     */
    public interface WeatherCallback {
        void onWeatherLoaded(String temp, String condition, String fullText);
        void onWeatherError();
    }

    // ── In-memory cache of the last formatted weather string ──────────────────
    // Updated on every successful fetch.
    private static String memCachedWeather = null;
    /**
     * Wall-clock millis of the last successful parse, where 0 means never. The persisted timestamp
     * is never read back into this field, so after a process restart the fast path stays off until
     * a new fetch succeeds.
     */
    private static long   memLastFetchTime = 0;

    /**
     * Quick accessor — returns the most recent weather string
     * stored either in memory (fast path) or in SharedPreferences (slow path).
     * Returns null if no weather has ever been fetched.
     */
    public static String getCachedWeather(Context context) {
        // An empty memory string counts as absent, so the stored copy is read instead.
        if (memCachedWeather != null && !memCachedWeather.isEmpty()) {
            return memCachedWeather;
        }
        // Without a Context there is no preference file to read, so a cold memory cache yields
        // null.
        if (context != null) {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                          .getString(KEY_CACHED_TEXT, null);
        }
        return null;
    }

    public static void fetchBaghdadWeather(final WeatherCallback callback) {
        fetchBaghdadWeather(null, callback);
    }

    /**
     * Either answers at once from memory, with the callback running on the caller's thread, or
     * starts an asynchronous request and returns immediately; in that case the callback runs later
     * on the main thread.
     */
    public static void fetchBaghdadWeather(final Context context, final WeatherCallback callback) {
        final long now = System.currentTimeMillis();

        // ── Fast path: return in-memory cache if fresh (< 15 min) ────────────
        if (memCachedWeather != null && (now - memLastFetchTime) < (15L * 60L * 1000L)) {
            if (callback != null) {
                callback.onWeatherLoaded("", "", memCachedWeather);
            }
            return;
        }

        // Use the configured Weather API URL, or fall back to hardcoded Open-Meteo URL
        String baseUrl = SecurityGuard.getWeatherApiUrl(context);
        // A null or blank configured URL falls back to a fixed forecast URL that requests
        // temperature, humidity, weather code and wind speed.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            baseUrl = "https://api.open-meteo.com/v1/forecast?latitude=33.3152&longitude=44.3661&current=temperature_2m,relative_humidity_2m,weather_code,wind_speed_10m&timezone=auto";
        }

        // Request.Builder.url throws on a malformed URL; the outer catch turns that into a
        // fallback instead of an exception for the caller.
        try {
            Request request = new Request.Builder()
                    .url(baseUrl)
                    .header("User-Agent", "FeedPak-TV/4.0")
                    .header("Cache-Control", "no-cache")
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {   
                    deliverFallback(context, callback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status or a missing body skips parsing and drops to the
                    // close-and-fallback path below.
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            String jsonStr = response.body().string();
                            JSONObject obj = new JSONObject(jsonStr);
                            
                            // Support both "current" and old "current_weather" formats
                            JSONObject cur = obj.optJSONObject("current");
                            if (cur == null) {
                                cur = obj.optJSONObject("current_weather");
                            }
                            // If neither object is present the payload has no current readings, so
                            // the cached text is offered instead.
                            if (cur == null) {
                                deliverFallback(context, callback);
                                return;
                            }
                            
                            // The newer field name is tried first, with the older one as its
                            // default. NaN means neither exists, and the line is not built without
                            // a temperature.
                            double temp = cur.optDouble("temperature_2m", cur.optDouble("temperature", Double.NaN));
                            if (Double.isNaN(temp)) {
                                deliverFallback(context, callback);
                                return;
                            }
                            
                            // Missing optional readings get sentinels: the code falls back to 0
                            // (the first label), humidity to -1 and wind to -1.0. The negative
                            // values are left out of the text below.
                            int code = cur.optInt("weather_code", cur.optInt("weathercode", 0));
                            int humidity = cur.optInt("relative_humidity_2m", -1);
                            double windSpeed = cur.optDouble("wind_speed_10m", cur.optDouble("windspeed", -1.0));
                            String rawTime = cur.optString("time", "");
                            
                            // Rounds to the nearest whole degree, so 23.6 becomes 24 and reads
                            // "24°C", and -0.4 becomes 0.
                            int displayTemp = (int) Math.round(temp);
                            String tempStr = displayTemp + "°C";
                            String condStr = getWeatherDescription(code);
                            
                            // Extract time part (e.g. "06:15") if present, or format current time
                            String timeStr = "";
                            // Keeps everything after the first 'T', so a timestamp ending in
                            // T14:30 yields "14:30". Without a 'T', the device clock's HH:mm is
                            // used.
                            if (!rawTime.isEmpty() && rawTime.contains("T")) {
                                int tIdx = rawTime.indexOf('T');
                                timeStr = rawTime.substring(tIdx + 1);
                            } else {
                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                                    timeStr = sdf.format(new Date());
                                } catch (Exception ignored) {}
                            }
                            
                            StringBuilder sb = new StringBuilder();
                            // Segments are joined with " | ". For example, humidity 40 adds a
                            // segment ending "40%", and wind 12.4 adds a wind segment showing 12.
                            sb.append("بغداد  ").append(tempStr).append(" | ").append(condStr);
                            if (humidity >= 0) {
                                sb.append(" | رطوبة ").append(humidity).append("%");
                            }
                            if (windSpeed >= 0) {
                                sb.append(" | رياح ").append((int) Math.round(windSpeed)).append(" كم/س");
                            }
                            if (!timeStr.isEmpty()) {
                                sb.append(" (").append(timeStr).append(")");
                            }
                            
                            String fullText = sb.toString();
                            
                            // Update in-memory cache
                            memCachedWeather = fullText;
                            // The stamp is taken after parsing rather than when the request
                            // starts, and the memory cache and the persisted copy share it.
                            memLastFetchTime = System.currentTimeMillis();
                            
                            // Persisting needs a Context. Calls through the one-argument overload
                            // update only memory, so that text is gone once the process ends.
                            if (context != null) {
                                try {
                                    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                                    prefs.edit()
                                         .putString(KEY_CACHED_TEXT, fullText)
                                         .putString(KEY_CACHED_TEMP, tempStr)
                                         .putString(KEY_CACHED_COND, condStr)
                                         .putLong(KEY_CACHED_TIMESTAMP, memLastFetchTime)
                                         .apply();
                                } catch (Throwable ignored) {}
                            }
                            
                            // Only the success path returns here. Falling out of the try means an
                            // exception was swallowed, and the fallback after the block runs.
                            mainHandler.post(() -> {
                                if (callback != null) {
                                    callback.onWeatherLoaded(tempStr, condStr, fullText);
                                }
                            });
                            return;
                        } catch (Throwable ignored) {}
                    }
                    // Unsuccessful response or parse error
                    response.close();
                    // Reached on a non-success status, a missing body or any parse exception; the
                    // cached text, if any, is delivered rather than an error.
                    deliverFallback(context, callback);
                }
            });
        } catch (Throwable ignored) {
            deliverFallback(context, callback);
        }
    }

    /**
     * Reads the cache inside the posted runnable, so it sees whatever is stored when the main
     * thread runs it. With a null Context only the memory copy can be found.
     */
    private static void deliverFallback(Context context, WeatherCallback callback) {
        mainHandler.post(() -> {
            String cached = getCachedWeather(context);
            if (cached != null && !cached.isEmpty()) {
                if (callback != null) {
                    callback.onWeatherLoaded("", "", cached);
                }
            } else {
                // no cache available
                if (callback != null) {
                    // With nothing cached, the listener gets the fixed failure text first and then
                    // onWeatherError, in that order.
                    callback.onWeatherLoaded("", "", "تعذر تحديث الطقس");
                    callback.onWeatherError();
                }
            }
        });
    }

    /**
     * Related codes share one label; for example, 61, 63 and 65 all return the same text. Any code
     * not listed, including negative ones, gets the default label.
     */
    public static String getWeatherDescription(int code) {
        switch (code) {
            case 0:  return "صافي";          // Clear sky
            case 1:  return "صحو غالباً";       // Mainly clear
            case 2:  return "غائم جزئياً";     // Partly cloudy
            case 3:  return "غائم";             // Overcast
            case 45:
            case 48: return "ضباب";
            case 51:
            case 53:
            case 55: return "رذاذ خفيف";
            case 61:
            case 63:
            case 65: return "ممطر";
            case 71:
            case 73:
            case 75: return "ثلوج";
            case 80:
            case 81:
            case 82: return "زخات مطر";
            case 95:
            case 96:
            case 99: return "عاصف رعدي";
            default: return "معتدل";
        }
    }
}
