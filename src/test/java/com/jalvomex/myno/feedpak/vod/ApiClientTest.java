package com.jalvomex.myno.feedpak.vod;

import static org.junit.Assert.assertEquals;

import com.jalvomex.myno.feedpak.security.SecurityGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final VodTestSupport net = new VodTestSupport();

    @Before
    public void serveThroughProxy() throws Exception {
        net.start(Collections.singletonMap("get_vod_categories", "[{\"category_id\":\"7\",\"category_name\":\"Action\"},"
                + "{\"category_id\":\"all\",\"category_name\":\"x\"},"
                + "{\"category_id\":\"3\",\"category_name\":\"أفلام عربية\"}]"));
        SecurityGuard.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        net.stop();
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
        VodTestSupport.waitFor(() -> got.get() != null);
        List<VodCategory> cats = got.get();
        assertEquals(3, cats.size());
        assertEquals("all", cats.get(0).getSlug());
        assertEquals("3", cats.get(1).getSlug());
        assertEquals("7", cats.get(2).getSlug());
    }
}
