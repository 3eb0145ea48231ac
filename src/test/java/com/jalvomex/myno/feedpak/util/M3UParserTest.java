package com.jalvomex.myno.feedpak.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvomex.myno.feedpak.model.Channel;

import org.junit.Test;

import java.util.List;

public class M3UParserTest {

    @Test
    public void entriesBecomeChannelsWithNameGroupAndLogo() {
        String m3u = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"http://\" group-title=\"News\",Alpha\n"
                + "#EXTVLCOPT:http-user-agent=x\n"
                + "http://127.0.0.1/a.m3u8\n"
                + "#EXTINF:-1 tvg-logo='http://127.0.0.1/b.png' group-title='',Beta\n"
                + "not-a-url\n"
                + "https://127.0.0.1/b.m3u8\n"
                + "rtmp://127.0.0.1/c\n";
        List<Channel> channels = M3UParser.parse(m3u);
        assertEquals(3, channels.size());
        Channel a = channels.get(0);
        assertEquals("Alpha", a.getName());
        assertEquals("News", a.getCategory());
        assertEquals("", a.getLogo());
        assertEquals("http://127.0.0.1/a.m3u8", a.getUrl());
        assertEquals("Beta", channels.get(1).getName());
        assertEquals("عام", channels.get(1).getCategory());
        assertEquals("http://127.0.0.1/b.png", channels.get(1).getLogo());
        // A URL with no EXTINF before it is numbered by its place in the list.
        assertEquals("قناة 3", channels.get(2).getName());
        assertTrue(M3UParser.parse("   ").isEmpty());
    }
}
