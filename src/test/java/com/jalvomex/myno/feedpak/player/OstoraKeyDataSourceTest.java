/*
 * Checks that OstoraKeyDataSource, wrapping a ByteArrayDataSource, turns key responses sent as hex
 * or Base64 text into raw key bytes. It also checks that raw binary keys pass through and that
 * other URIs, such as .ts segments, are left untouched. serve() opens the source for a URI, reads
 * it to the end and closes it even when reading fails.
 */
package com.jalvomex.myno.feedpak.player;

import static org.junit.Assert.assertArrayEquals;

import android.net.Uri;

import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class OstoraKeyDataSourceTest {
    private static final byte[] KEY = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
            (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};

    private static byte[] serve(String uri, byte[] body) throws Exception {
        OstoraKeyDataSource source = new OstoraKeyDataSource(new ByteArrayDataSource(body));
        source.open(new DataSpec(Uri.parse(uri)));
        try {
            return DataSourceUtil.readToEnd(source);
        } finally {
            source.close();
        }
    }

    @Test
    public void textKeysAreServedAsRawBytesAndEverythingElsePassesThrough() throws Exception {
        // Hex text with a trailing newline is expected to come back as KEY's raw bytes.
        byte[] hex = "00112233445566778899AABBCCDDEEFF\n".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(KEY, serve("https://keys.local.test/hls/key.php?id=1", hex));

        String b64 = Base64.getEncoder().encodeToString(KEY);
        // The Base64 text is split by CRLF and padded with spaces, so whitespace anywhere in the
        // body must be ignored.
        byte[] spaced = (" " + b64.substring(0, 10) + "\r\n" + b64.substring(10) + " ").getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(KEY, serve("https://keys.local.test/hls/getkey", spaced));

        // A body that is already the raw 16 bytes comes back unchanged.
        assertArrayEquals(KEY, serve("https://keys.local.test/hls/aes.key", KEY));
        // A segment is no key request, even when its body looks like one.
        assertArrayEquals(hex, serve("https://keys.local.test/hls/key7.ts", hex));
    }
}
