/*
 * Starts file downloads through the Android DownloadManager and keeps a record of each one in
 * SharedPreferences as a JSON array. The single instance from getInstance loads the saved records
 * into a map keyed by download id. startDownload resolves the URL through StreamUrlResolver,
 * queues a request into Downloads/FeedPak with the resolved headers, then records the item and
 * rewrites the whole saved array. findDownloadedItem and isFileDownloaded check the disk, and
 * deleteDownload removes the entry from the system queue, the disk and the record.
 */
package com.jalvomex.myno.feedpak.vod;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.jalvomex.myno.feedpak.player.StreamUrlResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مدير تنزيلات الأفلام والمسلسلات (VOD Download Manager Helper)
 */
public class VodDownloadManager {
    private static final String TAG = "VodDownloadManager";
    private static final String PREF_NAME = "feedpak_downloads";
    private static final String KEY_DOWNLOADS = "download_entries";

    private static VodDownloadManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Keyed by the id that enqueue returns. The synchronized wrapper guards single calls only, so
     * loops over values() lock the map explicitly, as in saveDownloads and findDownloadedItem.
     */
    private final Map<Long, DownloadItem> downloadMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Plain record whose fields are saved under JSON keys of the same names.
     */
    public static class DownloadItem {
        public long downloadId;
        public String title;
        public String streamUrl;
        public String localPath;
        public String ext;
        public boolean isSeries;
        public long timestamp;

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("downloadId", downloadId);
                obj.put("title", title);
                obj.put("streamUrl", streamUrl);
                obj.put("localPath", localPath);
                obj.put("ext", ext);
                obj.put("isSeries", isSeries);
                obj.put("timestamp", timestamp);
            } catch (Exception ignored) {}
            return obj;
        }

        /**
         * Missing keys give downloadId and timestamp 0, empty strings, ext "mp4" and isSeries
         * false; an item with id 0 is later dropped by loadDownloads.
         */
        public static DownloadItem fromJson(JSONObject obj) {
            if (obj == null) return null;
            DownloadItem item = new DownloadItem();
            item.downloadId = obj.optLong("downloadId");
            item.title = obj.optString("title");
            item.streamUrl = obj.optString("streamUrl");
            item.localPath = obj.optString("localPath");
            item.ext = obj.optString("ext", "mp4");
            item.isSeries = obj.optBoolean("isSeries", false);
            item.timestamp = obj.optLong("timestamp");
            return item;
        }
    }

    private VodDownloadManager(Context context) {
        // Stores the application context, so the long-lived singleton holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        loadDownloads();
    }

    public static synchronized VodDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new VodDownloadManager(context);
        }
        return instance;
    }

    private void loadDownloads() {
        downloadMap.clear();
        String json = prefs.getString(KEY_DOWNLOADS, null);
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    DownloadItem item = DownloadItem.fromJson(arr.getJSONObject(i));
                    // Entries whose id is zero or negative, including ones with no id key, are
                    // skipped.
                    if (item != null && item.downloadId > 0) {
                        downloadMap.put(item.downloadId, item);
                    }
                }
            } catch (Exception e) {
                // A parse error stops the loop, but items already read stay in the map.
                Log.e(TAG, "Error loading downloads: " + e.getMessage());
            }
        }
    }

    /**
     * Rewrites the full array on every change; apply() writes to disk asynchronously.
     */
    private synchronized void saveDownloads() {
        try {
            JSONArray arr = new JSONArray();
            // Iterating a synchronizedMap view requires holding the map's own lock.
            synchronized (downloadMap) {
                for (DownloadItem item : downloadMap.values()) {
                    arr.put(item.toJson());
                }
            }
            prefs.edit().putString(KEY_DOWNLOADS, arr.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Error saving downloads: " + e.getMessage());
        }
    }

    /**
     * يبدأ التحميل الفعلي للملف بعد حل الرابط وإرفاق الترويسات (Headers)
     * @param title عنوان الملف
     * @param rawUrl الرابط المستلم قبل الحل
     * @param extension الامتداد الصحيح (mp4, mkv)
     * @param isSeries هل هو حلقة مسلسل
     * @return معرف التحميل (downloadId)
     */
    public long startDownload(String title, String rawUrl, String extension, boolean isSeries) {
        // A null or blank URL fails before any resolving, shows a toast and returns -1, the same
        // failure value as the other error paths.
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            Toast.makeText(context, "⚠️ رابط التنزيل غير متوفر", Toast.LENGTH_SHORT).show();
            return -1;
        }

        try {
            // Resolve URL and get proper headers
            StreamUrlResolver.ResolvedStream resolved = StreamUrlResolver.resolve(rawUrl);
            String downloadUrl = resolved.streamUrl;
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                // If the resolver gives no URL, the raw one is used, but any headers from the
                // resolver are still attached below.
                downloadUrl = rawUrl;
            }

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Toast.makeText(context, "⚠️ خدمة التنزيل غير متوفرة على هذا الجهاز", Toast.LENGTH_SHORT).show();
                return -1;
            }

            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // Sanitize file name and extension
            String safeTitle = (title != null && !title.trim().isEmpty()) ? title.trim() : "video";
            // Replaces each of \ / : * ? " < > | with an underscore; for example, "Ep 1:
            // Pilot/Part" becomes "Ep 1_ Pilot_Part".
            safeTitle = safeTitle.replaceAll("[\\\\/:*?\"<>|]", "_");
            // All dots are stripped from the extension, so ".mkv" becomes "mkv"; a blank extension
            // becomes "mp4".
            String safeExt = (extension != null && !extension.trim().isEmpty()) ? extension.trim().replace(".", "") : "mp4";
            String fileName = safeTitle + "." + safeExt;

            // The notification shows the title as given, not the sanitized file name.
            request.setTitle(title);
            request.setDescription("جاري التنزيل إلى FeedPak...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);

            // Pass authentication and origin headers
            if (resolved.userAgent != null && !resolved.userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", resolved.userAgent);
            }
            if (resolved.referer != null && !resolved.referer.isEmpty()) {
                request.addRequestHeader("Referer", resolved.referer);
            }
            if (resolved.cookie != null && !resolved.cookie.isEmpty()) {
                request.addRequestHeader("Cookie", resolved.cookie);
            }

            // Save inside public downloads folder
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "FeedPak/" + fileName);

            // The returned id becomes the map key and the value returned to the caller.
            long downloadId = dm.enqueue(request);

            // Record in local cache
            DownloadItem item = new DownloadItem();
            item.downloadId = downloadId;
            item.title = title;
            item.streamUrl = downloadUrl;
            
            // Builds the same path as the destination set above, so later file checks look in the
            // right place; the two paths must be kept in step.
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File destFile = new File(new File(downloadDir, "FeedPak"), fileName);
            item.localPath = destFile.getAbsolutePath();
            item.ext = safeExt;
            item.isSeries = isSeries;
            item.timestamp = System.currentTimeMillis();
            downloadMap.put(downloadId, item);
            // The record is saved only after enqueue succeeds, so a failed request leaves no
            // entry.
            saveDownloads();

            Toast.makeText(context, "⬇️ بدأ تنزيل: " + title, Toast.LENGTH_SHORT).show();
            return downloadId;

        } catch (Exception e) {
            // Any exception, from the resolver, the request or enqueue, ends in a toast and -1.
            Log.e(TAG, "Download start failed: " + e.getMessage(), e);
            Toast.makeText(context, "تعذر بدء التنزيل: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return -1;
        }
    }

    public List<DownloadItem> getAllDownloads() {
        // Returns a copy, so callers can change the list without touching the map; the order is
        // not defined.
        return new ArrayList<>(downloadMap.values());
    }

    /**
     * Returns the first record whose title matches without regard to case and whose file exists.
     * If several records share a title, which one is found depends on map order. Unlike
     * isFileDownloaded, an empty file still counts here.
     */
    public DownloadItem findDownloadedItem(String title) {
        if (title == null) return null;
        synchronized (downloadMap) {
            for (DownloadItem item : downloadMap.values()) {
                if (title.equalsIgnoreCase(item.title) && item.localPath != null) {
                    File f = new File(item.localPath);
                    if (f.exists()) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public boolean isFileDownloaded(String localPath) {
        if (localPath == null || localPath.isEmpty()) return false;
        File f = new File(localPath);
        // A file of zero bytes counts as not downloaded.
        return f.exists() && f.length() > 0;
    }

    public synchronized void deleteDownload(long downloadId) {
        // An unknown id changes nothing and triggers no save.
        DownloadItem item = downloadMap.remove(downloadId);
        if (item != null) {
            try {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    // Removing the entry from the system queue also cancels a download that is
                    // still running. Errors are ignored so that the local file and record are
                    // still cleaned up.
                    dm.remove(downloadId);
                }
            } catch (Exception ignored) {}

            if (item.localPath != null) {
                try {
                    File f = new File(item.localPath);
                    // The result of delete is not checked; the record is dropped either way.
                    if (f.exists()) f.delete();
                } catch (Exception ignored) {}
            }
            saveDownloads();
        }
    }
}
