package com.jalvomex.myno.feedpak.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VodActivityTest {
    private final VodTestSupport net = new VodTestSupport();

    @Before
    public void serve() throws Exception {
        Map<String, String> bodies = new LinkedHashMap<>();
        bodies.put("get_vod_categories", "[{\"category_id\":\"7\",\"category_name\":\"Action\"},"
                + "{\"category_id\":\"5\",\"category_name\":\"Drama\"}]");
        bodies.put("get_vod_streams", "[{\"stream_id\":101,\"name\":\"Alpha Movie\",\"stream_icon\":\"\","
                + "\"year\":\"2021\",\"container_extension\":\"mkv\"},"
                + "{\"stream_id\":102,\"name\":\"Beta Film\",\"stream_icon\":\"\"}]");
        net.start(bodies);
    }

    @After
    public void stop() throws Exception {
        net.stop();
    }

    @Test
    public void moviesScreenShowsTabsGridSearchFavoritesRecentAndOpensDetail() throws Exception {
        Intent intent = new Intent().putExtra(VodActivity.EXTRA_TYPE, VodActivity.TYPE_MOVIES);
        ActivityController<VodActivity> controller =
                Robolectric.buildActivity(VodActivity.class, intent).setup();
        VodActivity activity = controller.get();
        RecyclerView tabs = activity.findViewById(R.id.rvVodCategories);
        RecyclerView grid = activity.findViewById(R.id.rvVodGrid);
        VodTestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);

        // [all, favorites, recent, 7, 5]; the first server category after the local tabs is shown.
        assertEquals(5, tabs.getAdapter().getItemCount());
        assertEquals(2, grid.getAdapter().getItemCount());

        VodTestSupport.holderAt(grid, 0).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra("id"));
        assertEquals("Alpha Movie", detail.getStringExtra("title"));
        assertFalse(detail.getBooleanExtra("is_series", true));
        assertEquals("mkv", detail.getStringExtra("container_extension"));

        EditText search = activity.findViewById(R.id.etVodSearch);
        search.setText("beta");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        VodTestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());

        // A search that matches nothing empties the grid and says so.
        search.setText("zzz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        VodTestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 0);
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutVodEmpty).getVisibility());

        VodItem series = new VodItem("s1", "Some Series", "", "", true, "s1", "s1", "");
        VodItem movie = new VodItem("m1", "Fav Movie", "", "", false, "m1", "", "");
        VodFavoritesManager.getInstance(activity).toggleFavorite(series);
        VodFavoritesManager.getInstance(activity).toggleFavorite(movie);
        VodTestSupport.holderAt(tabs, 1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the movie favourite belongs on the movies screen.
        assertEquals(1, grid.getAdapter().getItemCount());

        RecentWatchManager.getInstance(activity).recordProgress("m2", "Watched", "", false, "m2",
                "", "", "mp4", "", 1000, 2000);
        VodTestSupport.holderAt(tabs, 2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        VodTestSupport.holderAt(grid, 0).itemView.performClick();
        assertEquals("m2", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));

        // Back from the player, the recent tab lists what was watched meanwhile.
        controller.pause().stop();
        RecentWatchManager.getInstance(activity).recordProgress("m3", "Watched too", "", false, "m3",
                "", "", "mp4", "", 1000, 2000);
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void tabPickedWhileAPageLoadsShowsThatTabNotThePage() throws Exception {
        // Pages are served only once a tab has been picked.
        CountDownLatch picked = new CountDownLatch(1);
        net.holdUntil(picked, "get_vod_streams");
        Intent intent = new Intent().putExtra(VodActivity.EXTRA_TYPE, VodActivity.TYPE_MOVIES);
        VodActivity activity = Robolectric.buildActivity(VodActivity.class, intent).setup().get();
        VodFavoritesManager.getInstance(activity).toggleFavorite(new VodItem("m1", "Fav Movie", "", "", false, "m1", "", ""));
        RecyclerView tabs = activity.findViewById(R.id.rvVodCategories);
        VodTestSupport.waitFor(() -> tabs.getAdapter().getItemCount() == 5);
        // Category 7's first page is on its way when favourites is picked.
        VodTestSupport.holderAt(tabs, 1).itemView.performClick();
        picked.countDown();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.rvVodGrid);
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
