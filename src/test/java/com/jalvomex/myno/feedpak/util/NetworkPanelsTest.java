package com.jalvomex.myno.feedpak.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvomex.myno.feedpak.MainActivity;
import com.jalvomex.myno.feedpak.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Weather, update check and speed test over HTTPS, answered by a local server that is the JVM's proxy. The
 * extra instrumented package only gives this class its own sandbox, so WeatherManager's shared
 * client is built here, after the test CA is trusted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalvomex.myno.feedpak.localhttps")
public class NetworkPanelsTest {
    private static final String WEATHER_JSON = "{\"current\":{\"time\":\"2026-01-01T06:15\",\"temperature_2m\":24.6,"
            + "\"relative_humidity_2m\":40,\"weather_code\":3,\"wind_speed_10m\":12.2}}";
    private volatile boolean weatherUp;
    private volatile String updateJson;
    private volatile boolean slowLine;
    private final AtomicInteger fullDownloads = new AtomicInteger();
    private LocalHttpsProxy proxy;

    @Before
    public void serve() throws Exception {
        proxy = new LocalHttpsProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("FeedPak-TV/4.0".equals(request.getHeader("User-Agent"))) {
                    return weatherUp ? new MockResponse().setBody(WEATHER_JSON) : new MockResponse().setResponseCode(503);
                }
                String line = request.getRequestLine();
                if ("FeedPak-Updater/4.0".equals(request.getHeader("User-Agent"))) {
                    if (updateJson == null) return new MockResponse().setResponseCode(404);
                    // The offered download is no APK: 2 KiB of zeros.
                    return line.contains("x.apk") ? new MockResponse().setBody(new Buffer().write(new byte[2048]))
                            : new MockResponse().setBody(updateJson);
                }
                if (line != null && line.contains("__down")) {
                    if (line.contains("bytes=4000000")) fullDownloads.incrementAndGet();
                    if (slowLine) return new MockResponse().setBody(new Buffer().write(new byte[1000])).throttleBody(500, 1, TimeUnit.SECONDS);
                    return new MockResponse().setBody(new Buffer().write(new byte[1_000_000]));
                }
                if (line != null && line.contains("cdn-cgi/trace")) {
                    return new MockResponse().setBody("ok");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        proxy.start();
    }

    @After
    public void stop() throws Exception {
        proxy.stop();
        Field f = DeviceUtils.class.getDeclaredField("sIsTvCached");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void weatherShowsCachedTextWhenServerFailsThenServerText() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("feedpak_weather_cache", Context.MODE_PRIVATE)
                .edit().putString("cached_weather_text", "بغداد  20°C | صافي").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView weather = activity.findViewById(R.id.tvHomeWeather);
        waitFor(() -> weather.getText().toString().startsWith("بغداد"));
        assertEquals("بغداد  20°C | صافي", weather.getText().toString());

        weatherUp = true;
        activity.findViewById(R.id.layoutHomeWeather).performClick();
        waitFor(() -> weather.getText().toString().contains("24") || weather.getText().toString().contains("25"));
        assertEquals("بغداد  25°C | غائم | رطوبة 40% | رياح 12 كم/س (06:15)", weather.getText().toString());
    }

    @Test
    public void updateCheckOffersNewerVersionAndRejectsAFileThatIsNoApk() throws Exception {
        updateJson = "{\"versionCode\":50,\"versionName\":\"4.7\",\"apkUrl\":\"https://updates.local.test/x.apk\"}";
        Robolectric.buildActivity(MainActivity.class).setup();
        // The Telegram dialog may open after it, so the update dialog is looked up among those shown.
        Predicate<Dialog> isUpdate = d -> d.findViewById(R.id.tvUpdateVersionInfo) != null;
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(isUpdate));
        Dialog update = ShadowDialog.getShownDialogs().stream().filter(isUpdate).findFirst().get();
        assertEquals("الإصدار الجديد: v4.7  (الحالي: v4.0)",
                ((TextView) update.findViewById(R.id.tvUpdateVersionInfo)).getText().toString());

        Button action = update.findViewById(R.id.btnUpdateAction);
        action.performClick();
        assertFalse(action.isEnabled());
        waitFor(action::isEnabled);
        assertEquals("الملف المحمل غير صالح أو تالف",
                ((TextView) update.findViewById(R.id.tvDownloadStatus)).getText().toString());
        assertTrue(action.isEnabled());
    }

    @Test
    public void speedTestShowsPingProgressAndRating() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsDialogHelper.showSettingsDialog(activity, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSettingSpeedTest).performClick();
        Dialog speed = ShadowDialog.getLatestDialog();
        ProgressBar bar = speed.findViewById(R.id.pbSpeedProgress);
        waitFor(() -> bar.getProgress() == 100);

        assertEquals(100, bar.getProgress());
        assertTrue(((TextView) speed.findViewById(R.id.tvSpeedPing)).getText().toString().matches("\\d+ ms"));
        assertTrue(((TextView) speed.findViewById(R.id.tvSpeedRating)).getText().toString().startsWith("ممتازة"));
        assertTrue(speed.findViewById(R.id.btnSpeedRestart).isEnabled());
        // The ping answered, so the main download ran rather than the fallback.
        assertEquals(1, fullDownloads.get());

        // A very slow line shows its own speed and the lowest rating.
        slowLine = true;
        speed.findViewById(R.id.btnSpeedRestart).performClick();
        waitFor(() -> bar.getProgress() == 100);
        assertEquals("0.0", ((TextView) speed.findViewById(R.id.tvSpeedValue)).getText().toString());
        assertTrue(((TextView) speed.findViewById(R.id.tvSpeedRating)).getText().toString().startsWith("ضعيفة"));
    }
}
