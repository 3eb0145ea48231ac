/*
 * Starts the home screen under Robolectric and checks that each of its two header buttons opens a
 * dialog with the expected controls, and that the second dialog closes through its own dismiss
 * button. Before each test, a MockWebServer that answers 404 to everything becomes the route for
 * outgoing requests, so startup calls fail locally. Afterwards the previous ProxySelector is put
 * back, the server is shut down, and DeviceUtils' cached device kind is cleared by reflection so
 * the next test detects it again.
 */
package com.jalvomex.myno.feedpak;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.jalvomex.myno.feedpak.util.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ProxySelector;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Holds the ProxySelector that routeThrough returns, so the after-hook can restore it as the
     * process default.
     */
    private ProxySelector previous;

    @Before
    public void keepStartupCallsHere() throws IOException {
        // Weather, update check and playlist calls made on start get a local 404 instead of
        // leaving this machine.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        previous = com.jalvomex.myno.feedpak.util.LocalHttpsProxy.routeThrough(server);
    }

    @After
    public void forgetDeviceKind() throws Exception {
        ProxySelector.setDefault(previous);
        server.shutdown();
        // sIsTvCached is static and outlives the activity; setting it to null makes the next start
        // compute the device kind again.
        Field f = DeviceUtils.class.getDeclaredField("sIsTvCached");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void headerButtonsOpenSettingsAndTelegramDialogs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-looper tasks so work queued during setup is finished before any button
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.btnHeaderSettings).performClick();
        // getLatestDialog returns the most recently shown dialog, so each lookup has to come right
        // after its own click.
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        assertNotNull(settings.findViewById(R.id.btnSettingSpeedTest));
        settings.dismiss();

        activity.findViewById(R.id.btnHeaderTelegram).performClick();
        Dialog telegram = ShadowDialog.getLatestDialog();
        assertTrue(telegram.isShowing());
        assertNotNull(telegram.findViewById(R.id.btnTelegramJoin));
        telegram.findViewById(R.id.btnTelegramDismiss).performClick();
        assertFalse(telegram.isShowing());
    }
}
