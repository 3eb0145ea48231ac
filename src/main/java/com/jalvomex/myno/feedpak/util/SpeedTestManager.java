/*
 * Measures connection latency and download throughput away from the main thread, and a static
 * helper builds a dialog that shows the results. startSpeedTest times one request to the ping URL
 * on a new thread, then passes that ping, or a fixed 35 ms, to runDownloadTest, which enqueues an
 * asynchronous download, streams the body and reports progress and a final rounded Mbps with a
 * rating text. Every listener call is posted through mainHandler to the main looper. The volatile
 * isRunning flag blocks a second start until a finish or error path clears it, and a failed
 * primary download is retried once with the smaller fallback.
 */
package com.jalvomex.myno.feedpak.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvomex.myno.feedpak.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * مدير فحص سرعة الإنترنت.
 * يقيس البنق ثم سرعة التحميل عبر مسارات تحميل من Cloudflare.
 */
public class SpeedTestManager {

    /**
     * Only the time until execute returns is used; the response body is never read.
     */
    private static final String PING_URL = "https://1.1.1.1/cdn-cgi/trace";
    private static final String TEST_DOWNLOAD_URL = "https://speed.cloudflare.com/__down?bytes=4000000"; // 4 ميجابايت
    /**
     * Used after the primary download fails, or directly when the ping request throws.
     */
    private static final String FALLBACK_DOWNLOAD_URL = "https://speed.cloudflare.com/__down?bytes=1000000"; // 1 ميجابايت كمسار بديل في حال فشل المسار الأساسي
    
    /**
     * These timeouts apply to both the ping and download calls; in OkHttp the read timeout limits
     * each wait between reads, not the whole download.
     */
    private final OkHttpClient client;
    /**
     * Bound to the main looper so listener code may touch views, which the dialog's listener does.
     */
    private final Handler mainHandler;
    /**
     * Set on the caller's thread and cleared on the worker or OkHttp callback threads, hence
     * volatile.
     */
    private volatile boolean isRunning = false;

    /**
     * A run ends with onFinished or onError, and the running flag is cleared before either is
     * posted.
     */
    public interface SpeedTestListener {
        void onPingMeasured(long pingMs);
        void onProgress(int percent, double currentMbps);
        void onFinished(double finalMbps, long pingMs, String qualityRating);
        void onError(String error);
    }

    public SpeedTestManager() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void startSpeedTest(SpeedTestListener listener) {
        // A call made while a test is running returns without any callback.
        if (isRunning) return;
        isRunning = true;

        // execute() blocks, and Android does not allow network calls on the main thread.
        new Thread(() -> {
            try {
                // 1. قياس البنق باستخدام 1.1.1.1
                long startPing = System.currentTimeMillis();
                Request pingRequest = new Request.Builder()
                        .url(PING_URL)
                        .build();

                try (Response pingResponse = client.newCall(pingRequest).execute()) {
                    long endPing = System.currentTimeMillis();
                    // The timing includes connection setup. A 40 ms round trip is reported as 40,
                    // but 8 ms is raised to 12.
                    long pingTime = Math.max(12, endPing - startPing); // حد أدنى 12 ميلي ثانية
                    mainHandler.post(() -> listener.onPingMeasured(pingTime));

                    // 2. الانتقال تلقائياً لاختبار التحميل الرئيسي (4 ميجابايت)
                    runDownloadTest(pingTime, listener, false);
                } catch (Exception e) {
                    // في حال فشل الوصول لـ 1.1.1.1 نعتمد بنق ثابت ونستخدم المسار البديل
                    mainHandler.post(() -> listener.onPingMeasured(35));
                    // Uses the 1 MB path straight away, without trying the primary download.
                    runDownloadTest(35, listener, true);
                }

            } catch (Exception e) {
                // Clears the flag so that a later start is accepted again.
                isRunning = false;
                mainHandler.post(() -> listener.onError("فشل في قياس سرعة الاتصال"));
            }
        }).start();
    }

    /**
     * Returns as soon as the call is enqueued; the reading happens on an OkHttp dispatcher thread.
     */
    private void runDownloadTest(long pingMs, SpeedTestListener listener, boolean useFallback) {
        String targetUrl = useFallback ? FALLBACK_DOWNLOAD_URL : TEST_DOWNLOAD_URL;
        
        Request downloadRequest = new Request.Builder()
                .url(targetUrl)
                .header("User-Agent", "Mozilla/5.0")
                .build();

        Call downloadCall = client.newCall(downloadRequest);
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only the primary attempt retries, so the chain is at most two requests long.
                if (!useFallback) {
                    // محاولة المسار البديل (1MB) تلقائياً في حال فشل المسار الأساسي (4MB)
                    runDownloadTest(pingMs, listener, true);
                } else {
                    isRunning = false;
                    mainHandler.post(() -> listener.onError("تعذر الاتصال بخادم فحص السرعة"));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status or missing body is closed and sent through onFailure, so a 503
                // on the primary still falls back to the 1 MB path, while on the fallback it ends
                // in onError.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    onFailure(call, new IOException("Error code: " + response.code()));
                    return;
                }

                ResponseBody body = response.body();
                long totalExpectedBytes = body.contentLength();
                // contentLength is -1 when the server sends no length; the estimate only scales
                // the progress bar, and the final speed uses the bytes actually read.
                if (totalExpectedBytes <= 0) {
                    totalExpectedBytes = 3_500_000; // حجم افتراضي لحساب شريط التقدم
                }

                InputStream inputStream = body.byteStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytesRead = 0;
                // Starts after the response headers arrived, so connection time is left out of the
                // speed.
                long startTime = System.currentTimeMillis();
                long lastProgressTime = startTime;
                double lastDownloadSpeed = 0;

                try {
                    // Reads chunks of up to 8192 bytes until read returns -1 at end of stream.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        totalBytesRead += bytesRead;
                        long currentTime = System.currentTimeMillis();
                        
                        // تحديث واجهة المستخدم كل 100 ميلي ثانية
                        if (currentTime - lastProgressTime >= 100) {
                            long timeElapsedMs = currentTime - startTime;
                            // Bits divided by elapsed milliseconds times 1000 gives megabits per
                            // second: 2,000,000 bytes in 1,600 ms is 16,000,000 / 1,600,000 = 10.0
                            // Mbps.
                            if (timeElapsedMs > 0) {
                                // حساب السرعة بالميجابت في الثانية (Mbps)
                                lastDownloadSpeed = (totalBytesRead * 8.0) / (timeElapsedMs * 1000.0);

                                // Capped at 99 so that 100 comes only from the finish path;
                                // 2,000,000 of 4,000,000 bytes gives 50.
                                int progressPercent = (int) (Math.min(99, (totalBytesRead * 100) / totalExpectedBytes));
                                
                                // lastDownloadSpeed is reassigned, so the lambda needs this
                                // effectively final copy.
                                double currentDisplaySpeed = lastDownloadSpeed;

                                mainHandler.post(() -> listener.onProgress(progressPercent, currentDisplaySpeed));
                            }
                            // Moved forward even when no update was posted, keeping updates at
                            // least 100 ms apart.
                            lastProgressTime = currentTime;
                        }
                    }

                    // اكتمال التحميل والحصول على النتيجة النهائية
                    long timeElapsedMs = System.currentTimeMillis() - startTime;
                    double finalSpeedMbps = 0;
                    // Average over the whole body; the last sample is used when no time elapsed,
                    // which avoids a division by zero.
                    if (timeElapsedMs > 0) {
                        finalSpeedMbps = (totalBytesRead * 8.0) / (timeElapsedMs * 1000.0);
                    } else {
                        finalSpeedMbps = lastDownloadSpeed;
                    }

                    // تقريب السرعة إلى خانة عشرية واحدة
                    final double displaySpeed = Math.round(finalSpeedMbps * 10.0) / 10.0;
                    // The rating uses the rounded value: 9.96 rounds to 10.0 and gets the 10 Mbps
                    // tier, not the 4 Mbps one.
                    String ratingMessage = getSpeedRating(displaySpeed);
                    
                    // Cleared before posting, so a restart pressed in onFinished is accepted.
                    isRunning = false;
                    // Both calls share one runnable, so the bar reaches 100 right before the final
                    // result.
                    mainHandler.post(() -> {
                        listener.onProgress(100, displaySpeed);
                        listener.onFinished(displaySpeed, pingMs, ratingMessage);
                    });

                } catch (Exception e) {
                    // Read failures such as a timeout mid-stream land here and get no fallback
                    // retry, unlike connection failures.
                    isRunning = false;
                    mainHandler.post(() -> listener.onError("حدث خطأ أثناء تنزيل بيانات الفحص"));
                } finally {
                    try {
                        // Closing the stream releases the response; errors while closing are
                        // ignored.
                        inputStream.close();
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Lower bounds are inclusive: exactly 4.0 is the medium tier, and anything below 4.0 is the
     * lowest.
     */
    private static String getSpeedRating(double mbps) {
        if (mbps >= 25.0) {
            return "ممتازة جداً (بث 4K UHD بدون تقطيع)";
        } else if (mbps >= 10.0) {
            return "جيدة جداً (بث Full HD 1080p ثابت)";
        } else if (mbps >= 4.0) {
            return "متوسطة (بث HD 720p مستقر)";
        } else {
            return "ضعيفة (ينصح بجودة منخفضة SD)";
        }
    }

    /**
     * إظهار مربع حوار لفحص السرعة مع شريط التقدم
     */
    public static void showSpeedTestDialog(Activity activity) {
        // Nothing is shown for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) return;

        Dialog tvDialog = new Dialog(activity);
        tvDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_speed_test, null);
        tvDialog.setContentView(view);
        
        if (tvDialog.getWindow() != null) {
            tvDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            // عرض النافذة 92% من الشاشة بحد أقصى 400dp
            float density = activity.getResources().getDisplayMetrics().density;
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Width is 92% of the screen, capped at 400 dp: 1080 px at density 2.75 gives
            // min(993.6, 1100) = 993 px, and 1440 px at density 3 gives 1200 px.
            int dialogWidth = (int) Math.min(screenWidth * 0.92f, 400f * density);
            tvDialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Any of these views may be absent from the layout, so every later use is null-checked.
        TextView tvPing = view.findViewById(R.id.tvSpeedPing);
        TextView tvSpeedText = view.findViewById(R.id.tvSpeedValue);
        ProgressBar pbSpeed = view.findViewById(R.id.pbSpeedProgress);
        TextView tvRating = view.findViewById(R.id.tvSpeedRating);
        Button btnRestart = view.findViewById(R.id.btnSpeedRestart);
        Button btnClose = view.findViewById(R.id.btnSpeedClose);

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> tvDialog.dismiss());
        }

        // تشغيل فحص السرعة مباشرة
        SpeedTestManager manager = new SpeedTestManager();
        
        // One manager serves the first run and every restart, so its running flag also guards
        // restarts.
        Runnable startTestRunnable = () -> {
            // Stays disabled until onFinished or onError enables it again.
            if (btnRestart != null) btnRestart.setEnabled(false);
            if (tvPing != null) tvPing.setText("-- ms");
            if (tvSpeedText != null) tvSpeedText.setText("0.0");
            if (pbSpeed != null) pbSpeed.setProgress(0);
            if (tvRating != null) tvRating.setText("جاري قياس سرعة الاتصال...");

            manager.startSpeedTest(new SpeedTestListener() {
                @Override
                public void onPingMeasured(long pingMs) {
                    if (tvPing != null) tvPing.setText(pingMs + " ms");
                }

                @Override
                public void onProgress(int percent, double currentMbps) {
                    if (pbSpeed != null) pbSpeed.setProgress(percent);
                    if (tvSpeedText != null) {
                        // Locale.US keeps a dot as the decimal separator on any device locale.
                        tvSpeedText.setText(String.format(Locale.US, "%.1f", currentMbps));
                    }
                }

                @Override
                public void onFinished(double finalMbps, long pingMs, String rating) {
                    if (tvSpeedText != null) {
                        tvSpeedText.setText(String.format(Locale.US, "%.1f", finalMbps));
                    }
                    if (tvPing != null) tvPing.setText(pingMs + " ms");
                    if (pbSpeed != null) pbSpeed.setProgress(100);
                    if (tvRating != null) tvRating.setText(rating);
                    
                    if (btnRestart != null) btnRestart.setEnabled(true);
                }

                @Override
                public void onError(String error) {
                    // Only the rating text changes; the speed and ping show their last values.
                    if (tvRating != null) tvRating.setText(error);
                    if (btnRestart != null) btnRestart.setEnabled(true);
                }
            });
        };

        if (btnRestart != null) {
            btnRestart.setOnClickListener(v -> startTestRunnable.run());
        }

        tvDialog.show();
        // The first test starts right after the dialog is shown, with no click.
        startTestRunnable.run();
    }
}
