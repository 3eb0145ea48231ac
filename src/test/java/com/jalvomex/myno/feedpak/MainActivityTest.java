/*
 * Checks how MainActivity starts under Robolectric. On the default device it stays open, shows a
 * non-empty clock and a visible live TV card, and its cards start LiveTvActivity and, for series,
 * VodActivity. On a device with touchscreen and camera features and no valid signature, it
 * finishes during setup without inflating its layout. The after-hook clears DeviceUtils' cached
 * device kind, so each test's feature setup is read fresh.
 */
package com.jalvomex.myno.feedpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.jalvomex.myno.feedpak.util.DeviceUtils;
import com.jalvomex.myno.feedpak.vod.VodActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void forgetDeviceKind() throws Exception {
        // DeviceUtils caches the device kind for the process; each test starts from the device it sets.
        Field f = DeviceUtils.class.getDeclaredField("sIsTvCached");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void launcherStartShowsHomeAndCardsOpenSections() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        TextView clock = activity.findViewById(R.id.tvHomeClock);
        // A non-empty clock shows the time was filled in during setup.
        assertFalse(clock.getText().toString().isEmpty());
        View live = activity.findViewById(R.id.cardLiveTv);
        assertEquals(View.VISIBLE, live.getVisibility());

        live.performClick();
        // getNextStartedActivity takes intents off in order, so each call returns the intent from
        // the click just before it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveTvActivity.class.getName(), started.getComponent().getClassName());

        activity.findViewById(R.id.cardSeries).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodActivity.class.getName(), started.getComponent().getClassName());
        // The series card reuses VodActivity and names the section through the EXTRA_TYPE extra.
        assertEquals(VodActivity.TYPE_SERIES, started.getStringExtra(VodActivity.EXTRA_TYPE));
    }

    @Test
    public void phoneStartWithoutValidSignatureIsRefused() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNotNull(activity);
        // findViewById returns null because the home layout was never set on the refused activity.
        assertEquals(null, activity.findViewById(R.id.cardLiveTv));
    }
}
