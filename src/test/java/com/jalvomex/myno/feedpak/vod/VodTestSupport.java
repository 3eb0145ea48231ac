package com.jalvomex.myno.feedpak.vod;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Serves JSON bodies by API action through a local MockWebServer set as the JVM proxy. */
final class VodTestSupport {
    final MockWebServer server = new MockWebServer();
    private ProxySelector previous;

    /** Keys are substrings of the request line (e.g. "get_vod_streams"); the first match answers. */
    void start(Map<String, String> bodies) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String line = request.getRequestLine();
                for (Map.Entry<String, String> e : bodies.entrySet()) {
                    if (line != null && line.contains(e.getKey())) {
                        return new MockResponse().setBody(e.getValue());
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        previous = com.jalvomex.myno.feedpak.util.LocalHttpsProxy.routeThrough(server);
        ApiClient.resetConfiguration();
        // The managers are process-wide singletons holding the preferences of an earlier test.
        resetSingleton(VodFavoritesManager.class);
        resetSingleton(RecentWatchManager.class);
        resetSingleton(VodDownloadManager.class);
    }

    /** Holds each request whose line contains key until the latch opens, at most 5 s. */
    void holdUntil(CountDownLatch latch, String key) {
        Dispatcher served = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getRequestLine().contains(key)) latch.await(5, TimeUnit.SECONDS);
                return served.dispatch(request);
            }
        });
    }

    void stop() throws IOException {
        ProxySelector.setDefault(previous);
        server.shutdown();
    }

    /** Lays the list out on a TV-sized screen and returns the row at pos. */
    static RecyclerView.ViewHolder holderAt(RecyclerView rv, int pos) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1920, 1080);
        return rv.findViewHolderForAdapterPosition(pos);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetSingleton(Class<?> c) {
        try {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
