package com.jalvomex.myno.feedpak.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StreamUrlResolverTest {

    @Test
    public void playlistHeadersAreSplitOffTheUrl() {
        StreamUrlResolver.ResolvedStream plain = StreamUrlResolver.resolve(" http://127.0.0.1/live.m3u8 ");
        assertEquals("http://127.0.0.1/live.m3u8", plain.streamUrl);
        assertNull(plain.userAgent);

        StreamUrlResolver.ResolvedStream withHeaders = StreamUrlResolver.resolve(
                "http://127.0.0.1/a.m3u8|User-Agent=My%20Player&referer=http://127.0.0.1/");
        assertEquals("http://127.0.0.1/a.m3u8", withHeaders.streamUrl);
        assertEquals("My Player", withHeaders.userAgent);
        assertEquals("http://127.0.0.1/", withHeaders.referer);

        assertEquals("", StreamUrlResolver.resolve(null).streamUrl);
    }
}
