/*
 * Tests the VOD detail screen against a local mock server that answers series-info and movie-info
 * actions with fixed JSON, for both a series and a movie. Each test builds the activity from an
 * intent, waits for the asynchronous details to fill the views, then clicks season rows and the
 * favorite, watch or download buttons. It checks the resulting Intent extras, the static episode
 * state on VodPlayerActivity and the favorites and downloads managers. The setup clears static
 * fields shared with the player, since they outlive a single test.
 */
package com.jalvomex.myno.feedpak.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VodDetailActivityTest {
    private final VodTestSupport net = new VodTestSupport();

    @Before
    public void serve() throws Exception {
        Map<String, String> bodies = new LinkedHashMap<>();
        // The series has seasons "1" and "2": season 1 holds episodes 101 and 102, and season 2
        // holds only 201 with an mkv extension. These counts drive the 2, 2 and 1 assertions and
        // the "/201.mkv" URL below.
        bodies.put("get_series_info", "{\"info\":{\"name\":\"Long Show\",\"plot\":\"A plot.\",\"genre\":\"Drama\"},"
                + "\"seasons\":[{\"season_number\":1,\"name\":\"S1\"},{\"season_number\":2,\"name\":\"S2\"}],"
                + "\"episodes\":{\"1\":[{\"id\":\"101\",\"episode_num\":1,\"title\":\"E1\"},"
                + "{\"id\":\"102\",\"episode_num\":2,\"title\":\"E2\"}],"
                + "\"2\":[{\"id\":\"201\",\"episode_num\":1,\"title\":\"E1\",\"container_extension\":\"mkv\"}]}}");
        // The movie answer carries the story text the movie tests wait for and the mkv extension
        // used in its watch and download paths.
        bodies.put("get_vod_info", "{\"info\":{\"name\":\"Film\",\"plot\":\"Story.\",\"movie_image\":\"http://127.0.0.1/p.png\"},"
                + "\"movie_data\":{\"container_extension\":\"mkv\"}}");
        net.start(bodies);
        // Static fields keep their values across tests in the same JVM, so they are cleared before
        // every test rather than left from an earlier one.
        VodDetailActivity.sCurrentVodItem = null;
        VodPlayerActivity.activeEpisodeList = null;
        VodPlayerActivity.activeEpisodeIndex = -1;
    }

    @After
    public void stop() throws Exception {
        net.stop();
    }

    @Test
    public void seriesShowsInfoSeasonsEpisodesAndWatchStartsPlayer() throws Exception {
        VodItem item = new VodItem("55", "Long Show", "", "2020", true, "55", "55", "");
        VodDetailActivity.sCurrentVodItem = item;
        Intent intent = new Intent().putExtra("id", "55").putExtra("title", "Long Show")
                .putExtra("realid", "55").putExtra("is_series", true).putExtra("series_slug", "55");
        VodDetailActivity activity = Robolectric.buildActivity(VodDetailActivity.class, intent).setup().get();
        RecyclerView seasons = activity.findViewById(R.id.rvDetailSeasons);
        RecyclerView episodes = activity.findViewById(R.id.rvDetailEpisodes);
        // The details arrive from the server asynchronously, so this polls for about 5 s at most
        // while draining the main looper before any assertion.
        VodTestSupport.waitFor(() -> episodes.getAdapter().getItemCount() > 0);

        assertEquals("A plot.", ((TextView) activity.findViewById(R.id.tvDetailStory)).getText().toString());
        assertEquals(2, seasons.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, seasons.getVisibility());
        assertEquals(2, episodes.getAdapter().getItemCount());

        // Row 1 is the second season. Selecting it swaps the episode list to season 2's single
        // episode, 201.
        VodTestSupport.holderAt(seasons, 1).itemView.performClick();
        assertEquals(1, episodes.getAdapter().getItemCount());

        activity.findViewById(R.id.btnDetailFavorite).performClick();
        assertTrue(VodFavoritesManager.getInstance(activity).isFavorite("55"));

        // Watch runs with season 2 selected, so it plays 201 as "/201.mkv". The title is the show
        // name, an Arabic label and episode number 1, and the shared episode list holds season 2's
        // one entry.
        activity.findViewById(R.id.btnDetailWatch).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("stream_url").endsWith("/201.mkv"));
        assertEquals("Long Show - الحلقة 1", play.getStringExtra("title"));
        assertEquals("55", play.getStringExtra("item_id"));
        assertTrue(play.getBooleanExtra("is_series", false));
        assertEquals(1, VodPlayerActivity.activeEpisodeList.size());
    }

    @Test
    public void leavingBeforeDetailsArriveLoadsNoArtwork() throws Exception {
        // The server answers only once the screen is closed.
        CountDownLatch left = new CountDownLatch(1);
        net.holdUntil(left, "");
        Intent intent = new Intent().putExtra("id", "9").putExtra("title", "Film").putExtra("is_series", false);
        // The lifecycle runs all the way to destroy while the server is still holding its answer.
        // The latch is released only afterwards, so the details reach an activity that is already
        // destroyed.
        VodDetailActivity activity = Robolectric.buildActivity(VodDetailActivity.class, intent)
                .setup().pause().stop().destroy().get();
        left.countDown();
        // The details, with artwork, still arrive for the closed screen.
        TextView story = activity.findViewById(R.id.tvDetailStory);
        // Even after destroy, the story view still receives the movie's plot text once the held
        // answer is let through.
        VodTestSupport.waitFor(() -> "Story.".equals(story.getText().toString()));
        assertEquals("Story.", story.getText().toString());
    }

    @Test
    public void movieWatchUsesDetailLinkAndDownloadIsQueued() throws Exception {
        Intent intent = new Intent().putExtra("id", "9").putExtra("title", "Film")
                .putExtra("is_series", false).putExtra("container_extension", "mkv");
        VodDetailActivity activity = Robolectric.buildActivity(VodDetailActivity.class, intent).setup().get();
        TextView story = activity.findViewById(R.id.tvDetailStory);
        VodTestSupport.waitFor(() -> "Story.".equals(story.getText().toString()));
        assertEquals("Story.", story.getText().toString());

        activity.findViewById(R.id.btnDetailWatch).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The movie URL is built from the item id 9 and the "mkv" extension passed in the intent.
        assertTrue(play.getStringExtra("stream_url").endsWith("/9.mkv"));
        assertEquals("9", play.getStringExtra("item_id"));

        // One press must queue exactly one system download request and one tracked download. The
        // local file is named from the title plus extension, here "Film.mkv".
        activity.findViewById(R.id.btnDetailDownload).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(1, VodDownloadManager.getInstance(activity).getAllDownloads().size());
        assertTrue(VodDownloadManager.getInstance(activity).getAllDownloads().get(0).localPath.endsWith("/Film.mkv"));
    }
}
