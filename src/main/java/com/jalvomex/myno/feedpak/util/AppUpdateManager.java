/*
 * Checks a remote JSON description of the latest build, offers a newer one in a dialog, downloads
 * the APK and hands it to the system installer. checkForUpdates fetches the JSON on an OkHttp
 * background thread and posts back through mainHandler. It calls showUpdateDialog only when the
 * remote versionCode is above the installed one. The dialog's action button either installs a
 * valid APK that is already saved or calls startDownload, which streams the file to disk, reports
 * progress, then validates and installs it. The running download is kept in currentDownloadCall so
 * that the cancel, exit and back paths can stop it through cancelDownload.
 */
package com.jalvomex.myno.feedpak.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jalvomex.myno.feedpak.R;
import com.jalvomex.myno.feedpak.security.SecurityGuard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Holds the Activity for its whole life, and every posted UI callback rechecks isFinishing and
 * isDestroyed before touching views or showing toasts.
 */
public class AppUpdateManager {

    private final Activity activity;
    private final OkHttpClient httpClient;
    /**
     * OkHttp callbacks arrive on background threads, so all view and Toast work is posted through
     * this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the latest download; a retry replaces it, and cancelDownload acts on whatever is
     * stored here.
     */
    private Call currentDownloadCall = null;

    public AppUpdateManager(Activity activity) {
        this.activity = activity;
        // One client from SecurityGuard serves both the update JSON request and the APK download.
        this.httpClient = SecurityGuard.buildSecureHttpClient(activity);
    }

    /**
     * 🔥 فحص التحديثات من رابط التحديث
     */
    public void checkForUpdates(boolean showToastIfUpToDate) {
        // showUpdateToastIfUpToDate marks a manual check: only then are the up-to-date and failure
        // toasts shown, while an automatic check stays silent.
        if (activity == null || activity.isFinishing()) return;

        String updateUrl = SecurityGuard.getUpdateUrl(activity);
        try {
            // The no-cache header asks for a fresh copy of the update JSON rather than a cached
            // one.
            Request request = new Request.Builder()
                    .url(updateUrl)
                    .header("User-Agent", "FeedPak-Updater/4.0")
                    .header("Cache-Control", "no-cache")
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> {
                        if (showToastIfUpToDate && !activity.isFinishing() && !activity.isDestroyed()) {
                            Toast.makeText(activity, "تعذر فحص التحديثات حالياً", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx reply or an empty body ends the check quietly, with no toast even
                    // for a manual check.
                    if (!response.isSuccessful() || response.body() == null) {
                        response.close();
                        return;
                    }
                    try {
                        // string() reads the whole body and closes the response.
                        String jsonStr = response.body().string();
                        JSONObject json = new JSONObject(jsonStr);

                        // Missing fields fall back to fixed defaults. changelog is preferred over
                        // message and apkUrl over downloadUrl, and an empty download address is
                        // only caught when the action button is pressed.
                        int remoteVersionCode = json.optInt("versionCode", 12);
                        String remoteVersionName = json.optString("versionName", "4.1.0");
                        String title = json.optString("title", "تحديث جديد متوفر ⚡");
                        String message = json.optString("changelog", json.optString("message", "يتوفر إصدار جديد من التطبيق، قم بالتحديث للحصول على أحدث المميزات والإصلاحات."));
                        String downloadUrl = json.optString("apkUrl", json.optString("downloadUrl", ""));
                        boolean forceUpdate = json.optBoolean("forceUpdate", false);
                        boolean showUpdate = json.optBoolean("showUpdate", true);

                        PackageManager pm = activity.getPackageManager();
                        PackageInfo pInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                        int currentVersionCode = pInfo.versionCode;
                        String currentVersionName = pInfo.versionName;

                        // Only versionCode decides; versionName is just displayed. For example,
                        // remote 15 against installed 14 gives true, and 14 against 14 gives
                        // false.
                        boolean isNewer = remoteVersionCode > currentVersionCode;

                        // Activity state is checked again on the main thread because the activity
                        // may have finished while the request ran.
                        mainHandler.post(() -> {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            // showUpdate set to false suppresses the dialog even for a newer
                            // build, and a manual check then shows the up-to-date toast.
                            if (isNewer && showUpdate) {
                                showUpdateDialog(remoteVersionName, currentVersionName, title, message, downloadUrl, forceUpdate);
                            } else if (showToastIfUpToDate) {
                                Toast.makeText(activity, "أنت تستخدم أحدث إصدار بالفعل (" + currentVersionName + ")", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // JSON or package lookup errors reuse the failure path so a manual check
                        // still gets its toast; onFailure posts to the main thread itself.
                        onFailure(call, new IOException(e.getMessage()));
                    }
                }
            });
        } catch (Throwable t) {
            // An invalid update address ends the check; only a manual check says so.
            if (showToastIfUpToDate) Toast.makeText(activity, "تعذر فحص التحديثات حالياً", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 🔥 عرض دايلوج التحديث وبدء التحميل
     */
    private void showUpdateDialog(String newVersionName, String currentVersionName, String title, String message, String downloadUrl, boolean forceUpdate) {
        if (activity.isFinishing() || activity.isDestroyed()) return;

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent. The window is made transparent and wrap-sized so the layout's
        // own background and size are what show.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null);
        dialog.setContentView(dialogView);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // عناصر الواجهة
        TextView tvTitle = dialogView.findViewById(R.id.tvUpdateTitle);
        TextView tvMsg = dialogView.findViewById(R.id.tvUpdateMessage);
        TextView tvVersionInfo = dialogView.findViewById(R.id.tvUpdateVersionInfo);
        
        View layoutProgress = dialogView.findViewById(R.id.layoutDownloadProgress);
        ProgressBar pbProgress = dialogView.findViewById(R.id.pbDownloadProgress);
        TextView tvStatus = dialogView.findViewById(R.id.tvDownloadStatus);
        TextView tvDetail = dialogView.findViewById(R.id.tvDownloadProgressDetail);
        Button btnAction = dialogView.findViewById(R.id.btnUpdateAction);
        Button btnDismiss = dialogView.findViewById(R.id.btnUpdateDismiss);

        // Each view lookup is null-checked, so a layout lacking an id still shows the dialog
        // instead of crashing.
        if (tvTitle != null) tvTitle.setText(title);
        if (tvMsg != null) tvMsg.setText(message);
        if (tvVersionInfo != null) {
            tvVersionInfo.setText("الإصدار الجديد: v" + newVersionName + "  (الحالي: v" + currentVersionName + ")");
        }

        File updatesDir = getUpdatesDir();
        // The file name depends only on the sanitized version name, so reopening the dialog for
        // the same version finds a file saved earlier; version 4.1.0 gives feedpak_v4.1.0.apk.
        File targetApk = new File(updatesDir, "feedpak_v" + toFileNamePart(newVersionName) + ".apk");

        if (btnAction != null) {
            btnAction.setOnClickListener(v -> {
                // A leftover file that fails isApkValid, because it is too small, unparsable or
                // for another package, is downloaded again and overwritten.
                if (targetApk.exists() && isApkValid(targetApk)) {
                    // التحديث مكتمل ومحمل مسبقاً، قم بتثبيته برمجياً
                    installApk(targetApk);
                } else {
                    // بدء التحميل عبر OkHttp
                    if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
                        Toast.makeText(activity, "رابط التحميل غير متوفر حالياً", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startDownload(downloadUrl, targetApk, layoutProgress, pbProgress, tvStatus, tvDetail, btnAction, btnDismiss, forceUpdate);
                }
            });
            btnAction.requestFocus();
        }

        if (btnDismiss != null) {
            // A forced update offers exit instead of cancel: it stops any download, closes the
            // dialog and finishes the activity.
            if (forceUpdate) {
                btnDismiss.setText("خروج");
                btnDismiss.setOnClickListener(v -> {
                    // dismiss() does not run the cancel listener, so each button stops the
                    // download itself first.
                    cancelDownload();
                    dialog.dismiss();
                    activity.finish();
                });
            } else {
                btnDismiss.setText("إلغاء");
                btnDismiss.setOnClickListener(v -> {
                    cancelDownload();
                    dialog.dismiss();
                });
            }
        }

        // Back or a touch outside closes an optional update, and its download stops with it.
        dialog.setOnCancelListener(d -> cancelDownload());
        // For a forced update, back presses and outside taps are ignored, which leaves the two
        // buttons as the only way out.
        dialog.setCancelable(!forceUpdate);
        dialog.setCanceledOnTouchOutside(!forceUpdate);
        dialog.show();
    }

    /**
     * 🔥 تحميل ملف التحديث وحفظه في الملف المحدد
     */
    private void startDownload(String url, File targetFile, View layoutProgress, ProgressBar pbProgress, TextView tvStatus, TextView tvDetail, Button btnAction, Button btnDismiss, boolean forceUpdate) {
        // تعطيل الأزرار وإظهار عناصر التحميل
        if (layoutProgress != null) layoutProgress.setVisibility(View.VISIBLE);
        // The action button is disabled so the same dialog cannot start a second download into the
        // same target file.
        if (btnAction != null) {
            btnAction.setEnabled(false);
            btnAction.setText("جاري التحميل...");
        }
        // For a forced update the exit button stays enabled during the download, so the user can
        // still leave the app.
        if (btnDismiss != null && !forceUpdate) btnDismiss.setEnabled(false);

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "FeedPak-Updater/4.0")
                .build();

        // The call is stored before enqueue so that cancelDownload can reach it while the transfer
        // runs.
        currentDownloadCall = httpClient.newCall(request);
        currentDownloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancel from dismiss, exit or back also arrives here, and it leaves the UI
                // unchanged.
                if (call.isCanceled()) return;
                mainHandler.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (tvStatus != null) tvStatus.setText("فشل التحميل: " + e.getMessage());
                    if (btnAction != null) {
                        btnAction.setEnabled(true);
                        btnAction.setText("إعادة المحاولة ⚡");
                    }
                    // Server errors and read or write errors routed here re-enable both buttons.
                    // The action button keeps its original listener, so pressing it retries
                    // through the same check-or-download path.
                    if (btnDismiss != null) btnDismiss.setEnabled(true);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    // The status code reaches the user through the normal failure path; a 404, for
                    // example, shows a server error message ending in 404.
                    onFailure(call, new IOException("خطأ في الخادم: " + response.code()));
                    return;
                }

                ResponseBody body = response.body();
                // This is -1 when the server sends no length, and then only the amount read is
                // shown.
                long contentLength = body.contentLength();
                InputStream is;
                try {
                    is = body.byteStream();
                } catch (Exception e) {
                    onFailure(call, new IOException(e.getMessage()));
                    return;
                }

                // Both streams are closed on every exit, including the early return on cancel.
                // Opening the stream truncates any earlier file at the target path.
                try (InputStream input = is;
                     FileOutputStream fos = new FileOutputStream(targetFile)) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytesRead = 0;
                    long lastUiUpdate = 0;

                    while ((bytesRead = input.read(buffer)) != -1) {
                        // Checked once per 8 KB chunk, so a cancel stops writing within one
                        // buffer. The partly written file stays on disk.
                        if (call.isCanceled()) {
                            return;
                        }
                        fos.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        // تحديث الواجهة كل 100 ملي ثانية وعند اكتمال التحميل
                        long now = System.currentTimeMillis();
                        // Progress is posted at most about once every 100 ms, plus once when the
                        // byte count reaches the declared length, so the bar ends at 100%.
                        if (now - lastUiUpdate > 100 || totalBytesRead == contentLength) {
                            lastUiUpdate = now;
                            // Copied into an effectively final local so the posted lambda sees
                            // this chunk's count.
                            long finalRead = totalBytesRead;
                            mainHandler.post(() -> {
                                if (activity.isFinishing() || activity.isDestroyed()) return;
                                if (contentLength > 0) {
                                    // Multiplying before dividing keeps whole-percent precision.
                                    // For example, 2,621,440 of 10,485,760 bytes gives 25 and the
                                    // text 2.5 MB / 10.0 MB (25%).
                                    int progress = (int) ((finalRead * 100) / contentLength);
                                    if (pbProgress != null) pbProgress.setProgress(progress);

                                    double readMb = finalRead / (1024.0 * 1024.0);
                                    double totalMb = contentLength / (1024.0 * 1024.0);
                                    if (tvDetail != null) tvDetail.setText(String.format(Locale.US, "%.1f MB / %.1f MB (%d%%)", readMb, totalMb, progress));
                                    if (tvStatus != null) tvStatus.setText("جاري التحميل...");
                                } else {
                                    double readMb = finalRead / (1024.0 * 1024.0);
                                    if (tvDetail != null) tvDetail.setText(String.format(Locale.US, "%.1f MB", readMb));
                                }
                            });
                        }
                    }
                    fos.flush();

                    // 🔥 اكتمل التحميل
                    mainHandler.post(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        // The finished file is validated before install. A complete download that
                        // is not an APK for this package is reported as invalid and is not
                        // installed.
                        if (isApkValid(targetFile)) {
                            if (tvStatus != null) tvStatus.setText("اكتمل التحميل بنجاح! جاهز للتثبيت ⚡");
                            if (btnAction != null) {
                                btnAction.setEnabled(true);
                                btnAction.setText("تثبيت التحديث الآن ⚡");
                                // After a good download the button installs directly instead of
                                // rechecking or downloading again, and installation also starts at
                                // once below.
                                btnAction.setOnClickListener(v -> installApk(targetFile));
                                btnAction.requestFocus();
                            }
                            if (btnDismiss != null) btnDismiss.setEnabled(true);

                            // بدء التثبيت تلقائياً
                            installApk(targetFile);
                        } else {
                            if (tvStatus != null) tvStatus.setText("الملف المحمل غير صالح أو تالف");
                            if (btnAction != null) {
                                btnAction.setEnabled(true);
                                btnAction.setText("إعادة التحميل");
                            }
                            if (btnDismiss != null) btnDismiss.setEnabled(true);
                        }
                    });

                } catch (Exception e) {
                    // I/O errors during reading or writing go to the failure path, and the
                    // exception message becomes the shown status.
                    onFailure(call, new IOException(e.getMessage()));
                }
            }
        });
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore and hyphen; 4.1 beta/2
     * becomes 4.1_beta_2, and null gives an empty part.
     */
    private static String toFileNamePart(String value) {
        if (value == null) return "";
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Does nothing when no download was started or it is already cancelled.
     */
    private void cancelDownload() {
        if (currentDownloadCall != null && !currentDownloadCall.isCanceled()) {
            currentDownloadCall.cancel();
        }
    }

    private boolean isApkValid(File apkFile) {
        // Files under 1024 bytes are rejected before parsing. The archive must then parse and
        // carry this app's package name, and any thrown error counts as invalid.
        if (apkFile == null || !apkFile.exists() || apkFile.length() < 1024) return false;
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            return info != null && activity.getPackageName().equals(info.packageName);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tries the external files Downloads/updates folder, then external cache/updates, then
     * internal cache/updates, moving on when a location is unavailable or cannot be created.
     */
    private File getUpdatesDir() {
        File updatesDir = null;
        try {
            File extFiles = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (extFiles != null) updatesDir = new File(extFiles, "updates");
        } catch (Throwable t) {}

        if (updatesDir == null || (!updatesDir.exists() && !updatesDir.mkdirs())) {
            try {
                File extCache = activity.getExternalCacheDir();
                if (extCache != null) updatesDir = new File(extCache, "updates");
            } catch (Throwable t) {}
        }

        if (updatesDir == null || (!updatesDir.exists() && !updatesDir.mkdirs())) {
            updatesDir = new File(activity.getCacheDir(), "updates");
        }

        // The last fallback is not checked further. If mkdirs fails here, the later
        // FileOutputStream fails and the error reaches the download failure path.
        if (!updatesDir.exists()) updatesDir.mkdirs();
        return updatesDir;
    }

    /**
     * 🔥 تثبيت ملف التحديث بعد التحقق من صلاحية التثبيت
     */
    private void installApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) return;

        try {
            // Makes the file readable by all apps for installers that receive a plain file URI.
            apkFile.setReadable(true, false);

            // 🔥 التحقق من سماحية التثبيت لأندرويد 8+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without the install-unknown-apps permission, the user is sent to this app's
                // settings page and the method returns, so the install button must be pressed
                // again afterwards.
                boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
                if (!canInstall) {
                    try {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                .setData(Uri.parse("package:" + activity.getPackageName()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(settingsIntent);
                        Toast.makeText(activity, "يرجى تفعيل خيار تثبيت التطبيقات غير المعروفة ثم تثبيت التحديث", Toast.LENGTH_LONG).show();
                        return;
                    } catch (Throwable t) {
                        // If that screen cannot open, general security settings are tried and the
                        // method continues on to the install intent anyway.
                        try {
                            Intent genericSettings = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            genericSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(genericSettings);
                        } catch (Throwable ignore) {}
                    }
                }
            }

            // تجهيز نية التثبيت
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7 on, a content URI from FileProvider is used. The authority must
                // match a provider declared for this package whose paths cover the updates folder,
                // or getUriForFile throws and the catch shows a toast.
                Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Read access is also granted explicitly to each app that can handle the install
                // intent, on top of the intent flags.
                List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfos != null) {
                    for (ResolveInfo info : resolveInfos) {
                        if (info.activityInfo != null && info.activityInfo.packageName != null) {
                            activity.grantUriPermission(info.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                }
            } else {
                installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }

            // NEW_TASK lets the installer start in its own task.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);

        } catch (Exception e) {
            // Any failure, such as no app handling the intent, ends in a long toast with the error
            // message.
            Toast.makeText(activity, "تعذر بدء التثبيت: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
