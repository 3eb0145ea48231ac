package com.jalvomex.myno.feedpak.player;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * مصدر بيانات يغلّف المصدر الأصلي ويصحّح مفاتيح تشفير HLS (AES-128).
 *
 * Some panels (Ostora-style servers) answer the #EXT-X-KEY URI with the 16-byte key written as
 * text: 32 hex digits or Base64, sometimes with whitespace. ExoPlayer needs the 16 raw bytes and
 * fails with a decryption error otherwise. For key requests this source reads the whole (small)
 * response and, when it is such a text key, serves the decoded 16 bytes instead. Everything else,
 * including keys already in raw form, passes through unchanged.
 */
@OptIn(markerClass = UnstableApi.class)
public class OstoraKeyDataSource implements DataSource {
    private static final int AES_KEY_LENGTH = 16;
    /** A key response longer than this is not a key: it is returned as read. */
    private static final int MAX_KEY_RESPONSE = 4096;

    private final DataSource upstream;
    /** Non-null while an intercepted key response is being served. */
    @Nullable private byte[] keyBytes;
    private int keyReadPosition;
    /** True when the body was longer than a key: after keyBytes, reading continues upstream. */
    private boolean continueUpstream;

    public OstoraKeyDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        keyBytes = null;
        keyReadPosition = 0;
        continueUpstream = false;
        long length = upstream.open(dataSpec);
        if (!isKeyRequest(dataSpec) || (length != C.LENGTH_UNSET && length > MAX_KEY_RESPONSE)) {
            return length;
        }

        // Key bodies are tiny: read it all now, then serve it (decoded when needed) from memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int read;
        while ((read = upstream.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, read);
            if (out.size() > MAX_KEY_RESPONSE) break;
        }
        byte[] body = out.toByteArray();
        if (body.length > MAX_KEY_RESPONSE) {
            // Not a key after all: replay what was read, then keep reading upstream.
            keyBytes = body;
            continueUpstream = true;
            return length;
        }
        byte[] decoded = decodeTextKey(body);
        keyBytes = decoded != null ? decoded : body;
        return keyBytes.length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (keyBytes == null) {
            return upstream.read(buffer, offset, length);
        }
        if (length == 0) return 0;
        int remaining = keyBytes.length - keyReadPosition;
        if (remaining <= 0) {
            return continueUpstream ? upstream.read(buffer, offset, length) : C.RESULT_END_OF_INPUT;
        }
        int count = Math.min(length, remaining);
        System.arraycopy(keyBytes, keyReadPosition, buffer, offset, count);
        keyReadPosition += count;
        return count;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        keyBytes = null;
        keyReadPosition = 0;
        continueUpstream = false;
        upstream.close();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * A whole-resource HTTP request whose last path segment names a key ("x.key", "key.php",
     * "getkey"), and not a playlist or media file.
     */
    private static boolean isKeyRequest(DataSpec dataSpec) {
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) return false;
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.toLowerCase(Locale.ROOT).startsWith("http")) return false;
        String segment = uri.getLastPathSegment();
        if (segment == null) return false;
        segment = segment.toLowerCase(Locale.ROOT);
        if (segment.endsWith(".m3u8") || segment.endsWith(".m3u") || segment.endsWith(".ts")
                || segment.endsWith(".m4s") || segment.endsWith(".mp4") || segment.endsWith(".aac")
                || segment.endsWith(".vtt")) {
            return false;
        }
        return segment.contains("key");
    }

    /**
     * 16 raw bytes are left alone (null). A text body of 32 hex digits (optional "0x") or Base64
     * of 16 bytes is decoded. Anything else also gives null.
     */
    @Nullable
    static byte[] decodeTextKey(byte[] body) {
        if (body.length == AES_KEY_LENGTH) return null;
        String text = new String(body, StandardCharsets.US_ASCII).trim().replaceAll("\\s+", "");
        if (text.startsWith("0x") || text.startsWith("0X")) text = text.substring(2);
        if (text.length() == AES_KEY_LENGTH * 2 && text.matches("[0-9a-fA-F]+")) {
            byte[] key = new byte[AES_KEY_LENGTH];
            for (int i = 0; i < AES_KEY_LENGTH; i++) {
                key[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            return key;
        }
        if (text.length() >= 22 && text.length() <= 24 && text.matches("[A-Za-z0-9+/_-]+=*")) {
            try {
                byte[] key = Base64.decode(text, text.contains("-") || text.contains("_")
                        ? Base64.URL_SAFE : Base64.DEFAULT);
                if (key.length == AES_KEY_LENGTH) return key;
            } catch (IllegalArgumentException ignored) {
                // not Base64
            }
        }
        return null;
    }
}
