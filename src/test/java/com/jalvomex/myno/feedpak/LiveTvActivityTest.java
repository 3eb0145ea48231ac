/*
 * Drives LiveTvActivity under Robolectric with a three-channel M3U playlist. It covers loading
 * from the cache file, category order and filtering, favourites, remote-key navigation, aspect
 * ratio, search, stream-stall recovery, the built-in fallback list with retry, and refusal on a
 * phone without a valid signature. A MockWebServer is the proxy for every request: it refuses
 * CONNECT tunnels, can stall .m3u8 requests, and otherwise returns the playlist. Static caches in
 * PlaylistRepository, DeviceUtils and FavoritesManager are cleared by reflection around each test,
 * because they outlive an activity. Private activity fields are read reflectively, and
 * RecyclerViews are laid out by hand so their view holders exist.
 */
package com.jalvomex.myno.feedpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.adapter.CategoryAdapter;
import com.jalvomex.myno.feedpak.model.Channel;
import com.jalvomex.myno.feedpak.security.SecurityGuard;
import com.jalvomex.myno.feedpak.util.CategoryOrderManager;
import com.jalvomex.myno.feedpak.util.DeviceUtils;
import com.jalvomex.myno.feedpak.util.FavoritesManager;
import com.jalvomex.myno.feedpak.util.M3UParser;
import com.jalvomex.myno.feedpak.util.PlaylistRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class LiveTvActivityTest {
    /**
     * Three channels, one per group. The first URL carries a "|User-Agent=" suffix, and the tests
     * expect the player to receive the URL without it.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"News\",Alpha News\nhttp://127.0.0.1/alpha.m3u8|User-Agent=Tester\n"
            + "#EXTINF:-1 group-title=\"Sport\",Beta Sport\nhttp://127.0.0.1/beta.m3u8\n"
            + "#EXTINF:-1 group-title=\"Kids\",Gamma Kids\nhttp://127.0.0.1/gamma.m3u8\n";

    private final MockWebServer server = new MockWebServer();
    private ProxySelector previous;
    /**
     * A test sets this on its own thread and the server's dispatcher thread reads it, hence
     * volatile. When true, every .m3u8 request is counted and left unanswered.
     */
    private volatile boolean streamsStall;
    /**
     * Counts stalled stream requests. A count above one shows the stream was requested again after
     * the first stall.
     */
    private final java.util.concurrent.atomic.AtomicInteger streamRequests = new java.util.concurrent.atomic.AtomicInteger();

    @Before
    public void serveThroughProxy() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Tunnels to the https servers are refused, so they fail at once.
                if (request.getRequestLine().startsWith("CONNECT")) return new MockResponse().setResponseCode(404);
                if (streamsStall && request.getRequestLine().contains(".m3u8")) {
                    streamRequests.incrementAndGet();
                    // NO_RESPONSE keeps the connection open without ever replying, so the player
                    // sees a stream that delivers no data.
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                }
                // Every other request, including a plain-http playlist fetch, gets the playlist
                // body.
                return new MockResponse().setBody(PLAYLIST);
            }
        });
        server.start();
        previous = com.jalvomex.myno.feedpak.util.LocalHttpsProxy.routeThrough(server);
        // SecurityGuard is set up before any activity starts; writeCache also takes the cache file
        // name from it.
        SecurityGuard.init(RuntimeEnvironment.getApplication());
        // Clears the in-memory channel list so each test loads through the source chain and not
        // from a list left by an earlier test.
        setStatic(PlaylistRepository.class, "sMemoryChannelsCache", null);
    }

    @After
    public void stop() throws Exception {
        ProxySelector.setDefault(previous);
        server.shutdown();
        // The device kind and the favourites singleton are static too; resetting them keeps one
        // test's state out of the next.
        setStatic(DeviceUtils.class, "sIsTvCached", null);
        setStatic(PlaylistRepository.class, "sMemoryChannelsCache", null);
        setStatic(FavoritesManager.class, "instance", null);
    }

    @Test
    public void cachedPlaylistFillsListsAndPlaysThroughExoPlayer() throws Exception {
        // The servers' https addresses can't be served through the plain proxy, so the list
        // comes from the cache file, the next source in the chain.
        writeCache(PLAYLIST);
        // Sport is prioritized before the activity starts, so the first category list already has
        // it at index 2.
        CategoryOrderManager.getInstance(RuntimeEnvironment.getApplication()).prioritizeCategoryToTop("Sport");
        ActivityController<LiveTvActivity> controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        LiveTvActivity activity = controller.get();
        // Waits until the activity's own channel list is filled, for at most 15 s of real time.
        List<Channel> all = waitForChannels(activity);
        assertEquals("Alpha News", all.get(0).getName());

        // Categories: favourites, all, then the prioritized one before the rest.
        List<?> cats = (List<?>) get(activity, "categories");
        // Index 0 is favourites and 1 is all, so 2 is the first playlist category.
        assertEquals("Sport", ((com.jalvomex.myno.feedpak.model.Category) cats.get(2)).getName());

        // Channel 0 plays with the resolver's bare URL.
        ExoPlayer player = (ExoPlayer) get(activity, "player");
        assertEquals("http://127.0.0.1/alpha.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());
        TextView name = activity.findViewById(R.id.tvBottomChannelName);
        // The bottom bar shows the channel's number in three digits, then the name: channel index
        // 0 shows "001".
        assertEquals("001 | Alpha News", name.getText().toString());

        // Long-pressing Kids and confirming puts it above the earlier prioritized Sport.
        RecyclerView rvCategories = activity.findViewById(R.id.rvCategories);
        // findViewHolderForAdapterPosition returns null for rows not yet laid out, so the list is
        // measured and laid out first.
        layout(rvCategories);
        // In the order favourites, all, Sport, News, Kids, position 4 is Kids.
        rvCategories.findViewHolderForAdapterPosition(4).itemView.performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // cats is the activity's own list object, read before the reorder, so these asserts rely
        // on the activity reordering it in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kids", ((com.jalvomex.myno.feedpak.model.Category) cats.get(2)).getName());
        assertEquals("Sport", ((com.jalvomex.myno.feedpak.model.Category) cats.get(3)).getName());

        // Clicking Kids filters the channel list.
        layout(rvCategories);
        rvCategories.findViewHolderForAdapterPosition(2).itemView.performClick();
        RecyclerView rvChannels = activity.findViewById(R.id.rvChannels);
        layout(rvChannels);
        // Gamma Kids is the only channel in the Kids group.
        assertEquals(1, rvChannels.getAdapter().getItemCount());
        rvChannels.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Gamma Kids keeps its number 003 from the full list, not 001 from its place in the
        // filtered one.
        assertEquals("003 | Gamma Kids", name.getText().toString());

        // Naming no listed category clears the selected row's highlight.
        layout(rvCategories);
        assertTrue(rvCategories.findViewHolderForAdapterPosition(2).itemView.isSelected());
        ((CategoryAdapter) rvCategories.getAdapter()).setSelectedCategory("none");
        layout(rvCategories);
        assertFalse(rvCategories.findViewHolderForAdapterPosition(2).itemView.isSelected());

        // Favourite: long press adds it to the favourites count.
        rvChannels.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // all.get(2) is Gamma Kids, the one row shown by the Kids filter.
        assertTrue(all.get(2).isFavorite());
        layout(rvCategories);
        // Position 0 is the favourites category, which now holds that one channel.
        rvCategories.findViewHolderForAdapterPosition(0).itemView.performClick();
        layout(rvChannels);
        assertEquals(1, rvChannels.getAdapter().getItemCount());

        // Prev/next with the panel closed, and number input committed with Enter.
        activity.findViewById(R.id.scrimDismissArea).performClick();
        // The favourites filter shows only Gamma Kids, yet DOWN from 003 goes to 001 and UP wraps
        // back to 003. So the keys step through the three-channel list with wrap-around.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("001 | Alpha News", name.getText().toString());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("003 | Gamma Kids", name.getText().toString());
        activity.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        // A single typed digit shows as "2_" while more digits may follow; Enter then commits it
        // as channel 2.
        assertEquals("2_", ((TextView) activity.findViewById(R.id.tvChannelNumberInput)).getText().toString());
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("002 | Beta Sport", name.getText().toString());
        // Channel 2 has no "|" suffix, so its URI reaches the player unchanged.
        assertEquals("http://127.0.0.1/beta.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());

        // Aspect ratio cycles fill -> fit.
        activity.findViewById(R.id.btnAspectRatio).performClick();
        // One click moves from the starting fill mode to fit.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, ((PlayerView) activity.findViewById(R.id.playerView)).getResizeMode());

        // Search narrows the list; picking a result plays it.
        activity.findViewById(R.id.btnSearch).performClick();
        // The search dialog is reached through its query field's root view, so the results list
        // can be found inside it.
        View dialogView = ShadowDialog.getLatestDialog().findViewById(R.id.etSearchQuery).getRootView();
        ((EditText) dialogView.findViewById(R.id.etSearchQuery)).setText("alpha");
        RecyclerView results = dialogView.findViewById(R.id.rvSearchResults);
        layout(results);
        // Typing "alpha" leaves one match out of three channels.
        assertEquals(1, results.getAdapter().getItemCount());
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("001 | Alpha News", name.getText().toString());
        // Takes the activity through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy();
    }

    @Test
    public void stalledStreamKeepsRecoveringAndSyncInNewOrderKeepsPlayingChannel() throws Exception {
        writeCache(PLAYLIST);
        // From here on, every .m3u8 request hangs with no reply.
        streamsStall = true;
        ActivityController<LiveTvActivity> controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        LiveTvActivity activity = controller.get();
        waitForChannels(activity);
        // The background sync, 5 s after start, gets the list back in reverse order.
        List<Channel> reversed = M3UParser.parse(PLAYLIST);
        java.util.Collections.reverse(reversed);
        // Puts the reversed list into the memory cache for the background sync to pick up.
        setStatic(PlaylistRepository.class, "sMemoryChannelsCache", reversed);
        TextView name = activity.findViewById(R.id.tvBottomChannelName);
        // Runs at least 30 and at most 150 rounds; each sleeps 50 ms of real time and advances the
        // looper clock by 200 ms. After 30 rounds it stops once the name no longer starts with
        // "001". Thirty rounds make 6 s of looper time, past the 5 s sync.
        for (int i = 0; i < 150 && (i < 30 || name.getText().toString().startsWith("001")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        // Past the watchdog's third tick recovery goes on and rebuilds the stream's source.
        assertTrue(streamRequests.get() > 1);
        // The same channel is still playing after the sync, now numbered 003 from its place in the
        // reversed list.
        assertEquals("003 | Alpha News", name.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void favouriteRemovedFromLegacyKeyStaysRemovedAfterRestart() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Stores Beta as a favourite under the "fav_urls" key only.
        app.getSharedPreferences("feedpak_favorites", android.content.Context.MODE_PRIVATE).edit()
                .putStringSet("fav_urls", java.util.Collections.singleton("http://127.0.0.1/beta.m3u8")).commit();
        Channel beta = M3UParser.parse(PLAYLIST).get(1);
        setStatic(FavoritesManager.class, "instance", null);
        // The new manager sees that entry, so toggling removes it and returns false.
        assertFalse(FavoritesManager.getInstance(app).toggleFavorite(beta));
        // Dropping the singleton again makes getInstance reload from preferences, so the check
        // covers what was saved and not in-memory state.
        setStatic(FavoritesManager.class, "instance", null);
        assertFalse(FavoritesManager.getInstance(app).isFavorite(beta));
    }

    @Test
    public void failedServersWithoutCacheGiveBuiltInListAndRetryReloads() throws Exception {
        // The proxy stops answering, so every server request fails at once.
        server.shutdown();
        // With the server down and no cache file, every source fails.
        ActivityController<LiveTvActivity> controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        LiveTvActivity activity = controller.get();
        List<Channel> all = waitForChannels(activity);
        // The first channel comes from M3UParser's built-in list, and a toast has been shown.
        assertEquals(M3UParser.getFallbackChannels().get(0).getName(), all.get(0).getName());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // Retry runs the chain again; this time the cache answers.
        writeCache(PLAYLIST.replace("Alpha News", "Cached One"));
        activity.findViewById(R.id.btnGlobalRetry).performClick();
        long end = System.currentTimeMillis() + 15000;
        // all is the activity's list object, so this loop relies on the retry refilling it in
        // place.
        while (!"Cached One".equals(all.get(0).getName()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Cached One", all.get(0).getName());
        controller.pause().stop().destroy();
    }

    @Test
    public void phoneWithoutValidSignatureClearsAndStops() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Touchscreen and camera features make the device a phone, the case this test's name
        // describes.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        LiveTvActivity activity = Robolectric.buildActivity(LiveTvActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The channel list is empty, the list view is hidden, the empty message is shown and the
        // player is not playing.
        assertTrue(((List<?>) get(activity, "allChannels")).isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.rvChannels).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmpty).getVisibility());
        assertFalse(((ExoPlayer) get(activity, "player")).isPlaying());
    }

    /**
     * Writes the playlist as UTF-8 into the files-dir file named by SecurityGuard, the file the
     * activity reads as its cache.
     */
    private static void writeCache(String playlist) throws IOException {
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                SecurityGuard.getCacheFileName(RuntimeEnvironment.getApplication()));
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(playlist.getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Channel> waitForChannels(LiveTvActivity activity) throws Exception {
        List<Channel> all = (List<Channel>) get(activity, "allChannels");
        long end = System.currentTimeMillis() + 15000;
        while (all.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(all.isEmpty());
        return all;
    }

    /**
     * An exact 1000x1000 size gives the list room to bind its first rows.
     */
    private static void layout(RecyclerView rv) {
        rv.requestLayout();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
    }

    /**
     * Reads a private field of the target's own class; getDeclaredField does not search
     * superclasses.
     */
    private static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Sets a static field, passing null as the instance.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
