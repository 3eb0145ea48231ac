/*
 * Tests OkRuExtractor against embed pages built here and served by a LocalHttpsProxy whose
 * dispatcher answers by path. page() wraps a metadata object in the escaped HTML attribute the
 * extractor parses. extract() starts the asynchronous call and polls the main looper until a
 * callback fires. Three cases are checked: an HLS manifest with a title, a list of MP4 qualities
 * without HLS, and a page with no player data.
 */
package com.jalvomex.myno.feedpak.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvomex.myno.feedpak.util.LocalHttpsProxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Embed pages made here, served through the local HTTPS proxy; the callback runs on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class OkRuExtractorTest {

    private static String page(JSONObject metadata) throws Exception {
        String options = new JSONObject().put("flashvars", new JSONObject().put("metadata", metadata.toString())).toString();
        // "&" is escaped first, so the "&" inside each "&quot;" is not escaped again. The expected
        // URLs and title show the extractor undoes both the HTML and the JSON layers.
        return "<div data-module=\"OKVideo\" data-options=\"" + options.replace("&", "&amp;").replace("\"", "&quot;") + "\"></div>";
    }

    /** Returns {streamUrl, title, failure message}. */
    private static String[] extract(String url) throws InterruptedException {
        // onSuccess fills slots 0 and 1 and onFailure fills slot 2; each stays null unless its
        // callback runs.
        String[] got = new String[3];
        OkRuExtractor.extract(url, new OkRuExtractor.ExtractionCallback() {
            @Override
            public void onSuccess(String streamUrl, String title) {
                got[0] = streamUrl;
                got[1] = title;
            }

            @Override
            public void onFailure(Exception e) {
                // String.valueOf turns a null message into the text "null", so the polling loop
                // still sees a result.
                got[2] = String.valueOf(e.getMessage());
            }
        });
        // Waits up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so the
        // callback can run there.
        for (int i = 0; i < 400 && got[0] == null && got[2] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    @Test
    public void embedPageGivesHlsUrlAndTitleElseBestVideoElseFailure() throws Exception {
        String live = page(new JSONObject().put("hlsManifestUrl", "https://cdn.local.test/777/master.m3u8?a=1&b=2")
                .put("movie", new JSONObject().put("title", "Channel \"777\"")));
        String videos = page(new JSONObject().put("videos", new JSONArray()
                .put(new JSONObject().put("name", "sd").put("url", "//cdn.local.test/778/sd.mp4"))
                .put(new JSONObject().put("name", "full").put("url", "//cdn.local.test/778/full.mp4"))
                .put(new JSONObject().put("name", "mobile").put("url", "//cdn.local.test/778/mobile.mp4"))));
        LocalHttpsProxy proxy = new LocalHttpsProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if ("/videoembed/777".equals(path)) return new MockResponse().setBody(live);
                if ("/videoembed/778".equals(path)) return new MockResponse().setBody(videos);
                return new MockResponse().setBody("<html><body>no player here</body></html>");
            }
        });
        proxy.start();
        try {
            String[] hls = extract("https://ok.ru/video/777");
            // The query's "&" comes back intact after passing through both the JSON and the HTML
            // escaping.
            assertEquals("https://cdn.local.test/777/master.m3u8?a=1&b=2", hls[0]);
            assertEquals("Channel \"777\"", hls[1]);

            // No HLS: the best quality by name, and a protocol-relative URL becomes https.
            String[] best = extract("https://m.ok.ru/live/778");
            // "full" wins over "sd" and "mobile" although it is second in the array, so array
            // order does not decide. The title is null because this page has no movie object.
            assertEquals("https://cdn.local.test/778/full.mp4", best[0]);
            assertNull(best[1]);

            // Path 779 falls through to the default page with no data-options, and the failure
            // message names what was missing.
            String[] none = extract("https://ok.ru/video/779");
            assertNull(none[0]);
            assertTrue(none[2], none[2].contains("data-options/flashvars not found"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the proxy running.
            proxy.stop();
        }
    }
}
