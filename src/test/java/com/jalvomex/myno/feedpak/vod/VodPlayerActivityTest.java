/*
 * Tests the VOD player activity: it starts the activity with a stream URL on the mock server, then
 * checks that the private ExoPlayer was loaded with that URL. It also checks that the aspect
 * button changes both the saved aspect setting and the PlayerView resize mode. Finally it checks
 * that pausing records the playback position and URL in RecentWatchManager under the item id.
 */
package com.jalvomex.myno.feedpak.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.jalvomex.myno.feedpak.R;
import com.jalvomex.myno.feedpak.util.AspectRatioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VodPlayerActivityTest {
    private final VodTestSupport net = new VodTestSupport();

    @Before
    public void serve() throws Exception {
        // With no bodies, every request gets a 404. The test checks only the loaded media item and
        // saved state, never the decoded video.
        net.start(Collections.emptyMap());
        VodPlayerActivity.activeEpisodeList = null;
        VodPlayerActivity.activeEpisodeIndex = -1;
    }

    @After
    public void stop() throws Exception {
        net.stop();
    }

    @Test
    public void playsStreamSwitchesAspectAndSavesResumePositionOnPause() throws Exception {
        String url = net.server.url("/movie/9.mp4").toString();
        Intent intent = new Intent().putExtra("stream_url", url).putExtra("title", "Film")
                .putExtra("item_id", "9").putExtra("real_id", "9").putExtra("is_series", false)
                .putExtra("container_ext", "mp4");
        ActivityController<VodPlayerActivity> controller =
                Robolectric.buildActivity(VodPlayerActivity.class, intent).setup();
        VodPlayerActivity activity = controller.get();

        // The player is a private field read by reflection, so renaming it breaks this test.
        Field f = VodPlayerActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        ExoPlayer player = (ExoPlayer) f.get(activity);
        assertNotNull(player);
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());

        PlayerView view = activity.findViewById(R.id.vodExoPlayerView);
        String before = AspectRatioManager.getSavedAspectRatio(activity);
        activity.findViewById(R.id.btnVodPlayerAspect).performClick();
        String after = AspectRatioManager.getSavedAspectRatio(activity);
        // If the saved mode was "fill" it must now be zoom; otherwise it must now be fill.
        assertTrue(!before.equals(after));
        assertEquals("fill".equals(before) ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());

        // Idling the main looper after the seek lets the 42 000 ms position take effect before
        // pause saves it. The saved record must hold that position and the stream URL under id
        // "9".
        player.seekTo(42_000);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        RecentWatchManager.RecentRecord saved = RecentWatchManager.getInstance(activity).getRecord("9");
        assertNotNull(saved);
        assertEquals(42_000, saved.lastPosition);
        assertEquals(url, saved.streamUrl);
        assertEquals(42_000, RecentWatchManager.getInstance(activity).getLastPosition("9"));
        // Stop and destroy finish the lifecycle after the checks.
        controller.stop().destroy();
    }
}
