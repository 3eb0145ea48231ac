package com.jalvomex.myno.feedpak.vod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvomex.myno.feedpak.security.SecurityGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final MockWebServer server = new MockWebServer();
    private ProxySelector previous;

    @Before
    public void serveThroughProxy() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestLine();
                if (path != null && path.contains("get_vod_categories")) {
                    return new MockResponse().setBody("[{\"category_id\":\"7\",\"category_name\":\"Action\"},"
                            + "{\"category_id\":\"all\",\"category_name\":\"x\"},"
                            + "{\"category_id\":\"3\",\"category_name\":\"أفلام عربية\"}]");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        previous = com.jalvomex.myno.feedpak.util.LocalHttpsProxy.routeThrough(server);
        SecurityGuard.init(RuntimeEnvironment.getApplication());
        ApiClient.resetConfiguration();
    }

    @After
    public void stop() throws IOException {
        ProxySelector.setDefault(previous);
        server.shutdown();
    }

    @Test
    public void categoriesJsonBecomesSortedListAfterAll() throws Exception {
        AtomicReference<List<VodCategory>> got = new AtomicReference<>();
        new ApiClient().getCategories(false, new ApiClient.ApiCallback<List<VodCategory>>() {
            @Override
            public void onSuccess(List<VodCategory> result) {
                got.set(result);
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        for (int i = 0; i < 100 && got.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<VodCategory> cats = got.get();
        assertEquals(3, cats.size());
        assertEquals("all", cats.get(0).getSlug());
        assertEquals("3", cats.get(1).getSlug());
        assertEquals("7", cats.get(2).getSlug());
    }
}
