package com.jalvomex.myno.feedpak.security;

import android.content.Context;
import android.os.Debug;

import com.jalvomex.myno.feedpak.util.DeviceUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Environment integrity checks and decoding of embedded endpoints.
 */
public class SecurityGuard {

    /**
     * Each SEED_ constant belongs to the ENC_ array with the same suffix and is passed to
     * synthesizeEndpoint as the starting LCG state. Changing a seed without re-encoding its array
     * turns the decoded text into garbage.
     */
    private static final int SEED_CACHE = 1049320722;
    private static final int SEED_UPDATE = 1847434066;
    private static final int SEED_TELEGRAM = 712789649;
    private static final int SEED_WEATHER = -1692512920;
    private static final int SEED_JASON = -1942005225;
    
    private static final int SEED_VOD_HOST = 1294700129;
    private static final int SEED_VOD_USER = 1553930811;
    private static final int SEED_VOD_PASS = 982351407;
    private static final int SEED_FB0 = 287454020;
    private static final int SEED_FB1 = 573785173;
    private static final int SEED_FB2 = 860116326;
    private static final int SEED_FB3 = 1146447479;
    private static final int SEED_FB4 = 1432778632;
    private static final int SEED_FB5 = 1719109785;
    private static final int SEED_FB6 = 2005440938;

    // Encrypted stream URL fragments, joined and decoded by resolveSecureStream
    private static final byte[] MATRIX_A1 = {-26, 33, 41, -49, -123, -104, 27, 102, 97, 115, 78, -126, -82};
    /**
     * MATRIX_A2 is appended after MATRIX_A1 before decoding. Each decoded byte feeds into the next
     * through the feedback chain, so swapping the fragments corrupts the whole result, not just
     * one half.
     */
    private static final byte[] MATRIX_A2 = {6, 94, 111, 111, -63, -104, -53, -111, 119, 77, -104, 58, -1, -82};

    /**
     * MATRIX_B1 and MATRIX_B2 are always decoded together with DELTA_POLY_2, in the order B1 then
     * B2.
     */
    private static final byte[] MATRIX_B1 = {-45, 15, -122, 99, 73, 53, -25, 2, -86, 2, -34, -73, 8};
    private static final byte[] MATRIX_B2 = {78, -24, 69, -62, 36, 104, -21, -119, 65, 43, -45, 87, -106, 74};

    /**
     * ENC_ arrays are XOR-masked by synthesizeEndpoint. The decoded string has exactly as many
     * bytes as the array before UTF-8 decoding.
     */
    private static final byte[] ENC_CACHE = {100, -19, -87, 121, -42, 89, -15, -122, -17, 97, -90, -41, 59, 103, 8, -122, 50, 51};
    private static final byte[] ENC_TELEGRAM = {-16, 103, -45, 62, -77, -93, -72, -97, -71, 65, 115, 43, -6, -104, -63, -105, -35, 27, 114, -28};
    private static final byte[] ENC_UPDATE = {-94, -91, 87, 19, 53, 125, -118, -60, -124, -73, 46, 77, -48, 26, -70, -114, -15, -72, 74, -90, -76, -49, -99, 31, 79, 60, -94, 53, 36, 111, 44, 39, 30, 2, -65, 9, 108, -38, 12, -22, -52, 17, -46, -105, -24, 31, -44, 32, 56, 91, -126, -115, -122, 43, 127, -5, -52, -105, -19, -15, 14, 126, -91, 47, -14, -73, 116, 7, -93, 11, -82, -122, 111, 120, -91, -75, -126, 55};
    private static final byte[] ENC_JASON = {13, 54, 107, -74, 100, 112, -116, -40, 123, -36, -23, 21, 118, -9, -31, -84, 17, -41, -17, 56, 110, -123, -35, -112, 8, -108, -14, 61, -62};
    
    private static final byte[] ENC_VOD_HOST = {1, -19, 102, 125, -28, 39, 82, 2, 16, -88, 57, -83, -67, 34, 33, 56, 113, -18, -102};
    private static final byte[] ENC_VOD_USER = {-116, -23, -26, 32, 42, 106};
    private static final byte[] ENC_VOD_PASS = {-125, -41, -82, -51, -51, 103, -108, -99};
    
    private static final byte[] ENC_WEATHER = {-42, -119, 74, 2, -71, 36, -57, 51, -45, 62, -51, 30, 76, -123, 113, -57, -41, -121, 117, -73, -9, -79, -71, 92, 59, 101, 5, -97, 117, 6, 37, -13, -44, 44, -109, -31, 0, -46, -59, -2, -72, 12, 122, 103, 42, -25, -1, 34, -79, -117, -120, 1, -78, -110, -62, -40, 117, 89, 5, -81, 75, 39, 95, -12, -31, 100, -77, -121, -69, 36, -26, 12, 42, -71, -32, -90, -122, -4, -9, -47, -15, -19, -36, 66, -93, 107, -26, -4, 126, 9, 11, 78, -42, -2, -72, -99, 31, 105, 59, 68, 101, 97, 110, -117, -41, 47, 108, 31, 117, -104, -38, -45, -118, -39, -64, -60, 110, -112, 70, 56, -114, 102, -22, 49, -85, -66, 51, 10, -86, 29, -66, 61, 3, -13, 42, -64, 127, -15, 84, 43, 11, -18, 89, 119, -96, -46, -63, 8, -61, -105, 4, 26, 2, -15, 67, -19, 53, -61, 72};
    
    private static final byte[] ENC_FB0 = {-43, 101, 5, -59, -72, -86, -5, 92, -32, -38, 96, 18, -12, 88, -120, 54, -56, -6, 87, 97, -88, 53, 75, 68, -77, -72, -70, -108, -108, 26, 10, -66, -36, 45, 7, 53, -47, 48, 75, 24, 58, 76, 15, 80, 110, -31};
    private static final byte[] ENC_FB1 = {122, -116, 111, -118, -126, 91, -117, 99, 18, 75, 124, -82, 127, -84, 45, 46, -101, -96, 96, -36, -2, 42, -53, -85, -36, -48, 82, -126, 40, -92, -43, -125, -49, 116, -93, -102, 29, -99, -27, -128, 85, 26, 23, 41, 118, -20, -65, -14, -43, 111, -100, -96, 42, -42, 56, -44, 123, 20, 84, 86, -12, -42, -30, 5, 1, 52, 48, 120, 47, 103, 10, 108, 30, 110, -4, 72, -42, -26, 44, -116, 45};
    private static final byte[] ENC_FB2 = {15, -41, 89, 79, -116, 4, 27, 3, 81, -16, 118, -35, -86, -14, -113, 6, 45, 99, -113, -110, 29, 82, 70, -77, -124, -18, -11, -119, -86, -45, -33, -107, -108, 67, -116, 55, -102, -128, -55, 85, 96, 122, -41, -65, -118};
    private static final byte[] ENC_FB3 = {-43, 126, 64, 19, -105, -75, -85, 34, -31, 20, 32, -76, -50, 65, 109, 15, 118, 60, -106, 82, 110, 105, -51, -106, 120, 4, 18, -128, -82, 100, 88, 119, -44, -66, 106, -56, -84, 31, -86, -33, -46, -74, -51, -108, -80, -76, 107, 95, 120};
    private static final byte[] ENC_FB4 = {122, -119, -86, -40, -111, 102, 59, -63, 62, -21, -49, -127, 89, -72, 71, 12, 9, -14, -66, 10, 51, -102, 67, -118, 73, 108, 51, -107, 96, -36, 101, 75, -49, -43, -41, 124, 17, 20, -56, 50, -79, -72, 94, -88, -6, -10, 6, -75, -93, 77, 89, 54, -70, 113, 38, -99, -14, -66, 87, -113, 65, -4, -96, 47, -80, -67, -79, 126, -26, -103, 54, -88, 3, 65, 67, 37};
    private static final byte[] ENC_FB5 = {15, -48, -107, -99, -101, 23, -54, -31, 124, -35, -114, 31, -58, 14, -91, 2, -108, -7, -64, -53, 88, -2, -61, -5, 63, 63, -46, -115, 38, 33, -94, 93, -109, -35, 115, -20, -10, -45, 111, -7, -111, 90, 63, 126, 64, -31};
    private static final byte[] ENC_FB6 = {-43, 123, -1, 34, 102, -64, 90, -128, -119, 123, -121, 116, 78, 88, 91, 122, -28, 6, -38, -79, 110, -101, -68, -21, 3, 86, 13, -117, -34, 93, -9, 46, -43, 123, 3, -119, 113, -123, 74, 101, -85, 87, 63, 21, 82, -84, 40};

    /**
     * DELTA_POLY_1 is the seed for the A fragments and DELTA_POLY_2 for the B fragments. Decoding
     * a pair with the other seed yields unusable bytes.
     */
    private static final int DELTA_POLY_1 = 1250827675;
    private static final int DELTA_POLY_2 = 2133564526;

    public enum SecurityRiskState { NORMAL, SUSPICIOUS, HIGH_RISK }
    public enum SecurityMode { MOBILE_SECURITY_MODE, TV_NO_SECURITY_MODE }

    /**
     * Holds the application context rather than an Activity, so the static field does not keep a
     * screen alive. Every no-argument overload reads it.
     */
    private static volatile Context sAppContext = null;
    /**
     * Shared risk level written by isAuthorized, getRiskState and evaluateLiveTvSecurity. There is
     * no locking, so the last writer wins. Only evaluateLiveTvSecurity ever sets it back to
     * NORMAL.
     */
    private static volatile SecurityRiskState sCurrentRisk = SecurityRiskState.NORMAL;

    /**
     * A null context falls back to sAppContext. Any DeviceUtils mode other than
     * TV_NO_SECURITY_MODE maps to MOBILE_SECURITY_MODE.
     */
    public static SecurityMode getActiveSecurityMode(Context context) {
        Context ctx = context != null ? context : sAppContext;
        DeviceUtils.SecurityMode utilsMode = DeviceUtils.getSecurityMode(ctx);
        return (utilsMode == DeviceUtils.SecurityMode.TV_NO_SECURITY_MODE) ? SecurityMode.TV_NO_SECURITY_MODE : SecurityMode.MOBILE_SECURITY_MODE;
    }

    /**
     * A null context is ignored and the previously stored context stays in place.
     */
    public static void init(Context context) {
        if (context != null) {
            sAppContext = context.getApplicationContext();
        }
    }

    /**
     * Returns false when neither the argument nor sAppContext is available. In TV mode it returns
     * true without running any check.
     */
    public static boolean isAuthorized(Context context) {
        Context ctx = context != null ? context : sAppContext;
        if (ctx == null) {
            return false;
        }
        
        if (getActiveSecurityMode(ctx) == SecurityMode.TV_NO_SECURITY_MODE) {
            return true;
        }
        
        try {
            // The package name must match exactly. A renamed or repackaged build fails here before
            // any signature work.
            String expectedPkg = "com" + "." + "jalvomex" + "." + "myno" + "." + "feedpak";
            if (!expectedPkg.equals(ctx.getPackageName())) {
                // Each failed check raises the shared risk to HIGH_RISK. It stays there until
                // evaluateLiveTvSecurity recomputes it.
                sCurrentRisk = SecurityRiskState.HIGH_RISK;
                return false;
            }

            if (!verifyAppSignature(ctx)) {
                sCurrentRisk = SecurityRiskState.HIGH_RISK;
                return false;
            }

            // The asset check runs only after the package name and signature have both passed.
            if (!verifyAssetIntegrity(ctx)) {
                sCurrentRisk = SecurityRiskState.HIGH_RISK;
                return false;
            }

            return true;
        } catch (Throwable t) {
            // An unexpected exception denies access but leaves sCurrentRisk unchanged.
            return false;
        }
    }

    public static boolean isAuthorized() {
        return isAuthorized(sAppContext);
    }

    /**
     * Runs the full isAuthorized check on every call, so this is not a cheap read of the cached
     * field.
     */
    public static SecurityRiskState getRiskState(Context context) {
        Context ctx = context != null ? context : sAppContext;
        // With no context at all, the last stored risk level is returned unchanged.
        if (ctx == null) return sCurrentRisk;
        
        if (getActiveSecurityMode(ctx) == SecurityMode.TV_NO_SECURITY_MODE) {
            return SecurityRiskState.NORMAL;
        }

        // This writes HIGH_RISK again even though isAuthorized may already have set it.
        if (!isAuthorized(ctx)) {
            sCurrentRisk = SecurityRiskState.HIGH_RISK;
            return SecurityRiskState.HIGH_RISK;
        }
        
        try {
            boolean debuggerAttached = Debug.isDebuggerConnected();
            boolean appDebuggable = (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            
            // A debugger on a debuggable build is expected and not flagged. When flagged,
            // SUSPICIOUS overwrites whatever level was stored before.
            if (debuggerAttached && !appDebuggable) {
                sCurrentRisk = SecurityRiskState.SUSPICIOUS;
            }
        } catch (Throwable ignored) {}

        return sCurrentRisk;
    }

    public static SecurityRiskState getRiskState() {
        return getRiskState(sAppContext);
    }

    /**
     * XORs each byte with the top byte of an LCG state mixed with the index. Running it twice with
     * the same seed returns the input, so the same routine both masks and unmasks.
     */
    private static String synthesizeEndpoint(byte[] obfuscated, int seed) {
        byte[] combined = new byte[obfuscated.length];
        int state = seed;
        
        for (int i = 0; i < obfuscated.length; i++) {
            // int overflow gives the arithmetic mod 2^32. These constants must stay identical to
            // those in matchHash and to whatever produced the arrays.
            state = state * 1664525 + 1013904223;
            // The index term is truncated to a byte. For example, at i = 7, 7 * 37 = 259, which
            // becomes 3 after the cast.
            byte mask = (byte) ((state >>> 24) ^ (i * 37));
            combined[i] = (byte) (obfuscated[i] ^ mask);
        }
        
        return new String(combined, StandardCharsets.UTF_8);
    }

    /**
     * Checks that the call stack contains a frame of this app and no frame of a known hooking framework.
     */
    private static boolean isCallerLegitimate() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // An empty or missing stack is treated as illegitimate, which makes the caller return
            // the fixed URL.
            if (stack == null || stack.length == 0) return false;

            boolean hasLegitimateFrame = false;
            
            for (StackTraceElement element : stack) {
                String className = element.getClassName();
                // Frames without a class name are skipped, not rejected.
                if (className == null) continue;
                
                // Catch injections/hooks (Xposed, Frida artifacts, SandHook, Epic)
                if (className.contains("java.lang.reflect.Method") || 
                    className.contains("de.robv.android.xposed") || 
                    className.contains("io.github.lsposed") || 
                    className.contains("me.weishu") || 
                    className.contains("sandhook") || 
                    className.contains("epic") || 
                    className.contains("pine") || 
                    className.contains("frida") || 
                    className.contains("gumjs")) {
                    // These are case-sensitive substring matches on the full class name. Any frame
                    // whose name contains one of the words anywhere, including a reflective call
                    // through java.lang.reflect.Method, ends the scan with false.
                    return false;
                }
                
                if (className.startsWith("com.jalvomex.myno.feedpak.")) {
                    hasLegitimateFrame = true;
                }
            }
            
            // Only callers from the app's own package are accepted
            return hasLegitimateFrame;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Derives the 32-byte stream key as the SHA-256 of a fixed seed.
     */
    private static byte[] deriveStreamKey() {
        try {
            // The digest is over a fixed string, so every device derives the same 32-byte key.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            
            // Fixed seed
            String seedStr = "STREAM_KEY_SEED_PLACEHOLDER";
            byte[] seed = seedStr.getBytes(StandardCharsets.UTF_8);
            
            // Final Derived Key (32 Bytes)
            return digest.digest(seed);
        } catch (Exception e) {
            return new byte[32];
        }
    }

    /**
     * Decodes a stream URL with an RC4-style cipher keyed by the stream key and a seed.
     *
     * @param matrix1 first ciphertext fragment.
     * @param matrix2 second ciphertext fragment.
     * @param seed seed mixed into the key schedule and the feedback chain.
     * @return Decrypted cleartext url string.
     */
    private static String resolveSecureStream(byte[] matrix1, byte[] matrix2, int seed) {
        // Return a decoy URL when the call stack looks hooked
        if (!isCallerLegitimate()) {
            // Returned as is, without decoding. Callers receive a URL string either way.
            return "https://stream.decoy-host.example/live/edge-01.m3u";
        }

        // 1. Assemble ciphertext fragments
        byte[] cipherBytes = new byte[matrix1.length + matrix2.length];
        // Cipher layout is matrix1 followed by matrix2, with no separator.
        System.arraycopy(matrix1, 0, cipherBytes, 0, matrix1.length);
        System.arraycopy(matrix2, 0, cipherBytes, matrix1.length, matrix2.length);

        // 2. Derive the stream key
        byte[] kBytes = deriveStreamKey();

        // 3. KSA: Key Scheduling Algorithm
        int[] sbox = new int[256];
        // The sbox starts as the identity permutation 0..255 on every call. Calls share no state.
        for (int i = 0; i < 256; i++) {
            sbox[i] = i;
        }

        int i = 0;
        int j = 0;
        int kLen = kBytes.length;
        // Key scheduling differs from plain RC4 because a byte of the seed is added at each step.
        for (i = 0; i < 256; i++) {
            // The shift cycles through 0..23. For example, i = 24 uses shift 0 again, and i = 23
            // takes bits 23 to 30 of the seed.
            int seedByte = (seed >>> (i % 24)) & 0xFF;
            // With a 32-byte key, each key byte is used 8 times across the 256 steps.
            j = (j + sbox[i] + (kBytes[i % kLen] & 0xFF) + seedByte) & 0xFF;
            int temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
        }

        // 4. PRGA: Pseudo-Random Generation Algorithm
        i = 0;
        j = 0;
        byte[] decoded = new byte[cipherBytes.length];
        // The feedback starts from the low byte of the seed XOR 0x5A.
        int feedback = (seed ^ 0x5A) & 0xFF;

        for (int idx = 0; idx < cipherBytes.length; idx++) {
            // i is advanced before its first use, so the first output byte comes from sbox[1], as
            // in RC4.
            i = (i + 1) & 0xFF;
            j = (j + sbox[i]) & 0xFF;
            
            int temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;

            int t = (sbox[i] + sbox[j]) & 0xFF;
            int k = sbox[t];

            // Feedback chain disassembly
            int tempByte = (cipherBytes[idx] ^ 0x6C) & 0xFF;
            // Rotates the byte right by 3. For example, 0x01 becomes 0x20 and 0x08 becomes 0x01.
            tempByte = ((tempByte >>> 3) | (tempByte << 5)) & 0xFF;
            // Per-byte order is: XOR 0x6C, rotate, then XOR the keystream and the feedback. Any
            // encoder must apply the inverse steps in reverse order.
            int plainByte = (tempByte ^ k ^ feedback) & 0xFF;

            decoded[idx] = (byte) plainByte;
            // Each plaintext byte sets the feedback for the next one. A single wrong ciphertext
            // byte therefore garbles every byte after it.
            feedback = (plainByte + 55) & 0xFF;
        }

        // Bytes that are not valid UTF-8 decode to replacement characters, not an exception.
        return new String(decoded, StandardCharsets.UTF_8);
    }

    public static String getCdnChannelsUrl(Context context) {
        // The context argument is not used. This returns the same string as getServer1Url.
        return resolveSecureStream(MATRIX_A1, MATRIX_A2, DELTA_POLY_1);
    }

    public static String getCdnChannelsUrl() {
        return getCdnChannelsUrl(sAppContext);
    }

    public static String getSecondaryChannelsUrl(Context context) {
        // The context argument is not used. getServer2Url and getServer2ArabicUrl return this same
        // string.
        return resolveSecureStream(MATRIX_B1, MATRIX_B2, DELTA_POLY_2);
    }

    public static String getSecondaryChannelsUrl() {
        return getSecondaryChannelsUrl(sAppContext);
    }

    public static String getServer1Url(Context context) {
        return resolveSecureStream(MATRIX_A1, MATRIX_A2, DELTA_POLY_1);
    }

    public static String getServer1Url() {
        return getServer1Url(sAppContext);
    }

    public static String getServer2Url(Context context) {
        return resolveSecureStream(MATRIX_B1, MATRIX_B2, DELTA_POLY_2);
    }

    public static String getServer2Url() {
        return getServer2Url(sAppContext);
    }

    public static String getServer2ArabicUrl(Context context) {
        return resolveSecureStream(MATRIX_B1, MATRIX_B2, DELTA_POLY_2);
    }

    public static String getServer2ArabicUrl() {
        return getServer2ArabicUrl(sAppContext);
    }

    public static String getCacheFileName(Context context) {
        return synthesizeEndpoint(ENC_CACHE, SEED_CACHE);
    }

    public static String getCacheFileName() {
        return getCacheFileName(sAppContext);
    }

    public static String getTelegramUrl(Context context) {
        return synthesizeEndpoint(ENC_TELEGRAM, SEED_TELEGRAM);
    }

    public static String getTelegramUrl() {
        return getTelegramUrl(sAppContext);
    }

    public static String getUpdateUrl(Context context) {
        return synthesizeEndpoint(ENC_UPDATE, SEED_UPDATE);
    }

    public static String getUpdateUrl() {
        return getUpdateUrl(sAppContext);
    }

    public static String getJasonUrl(Context context) {
        // Returns an empty string, not null, when authorization fails, so callers must check
        // isEmpty.
        if (!isAuthorized(context)) {
            return "";
        }
        return synthesizeEndpoint(ENC_JASON, SEED_JASON);
    }

    public static String getJasonUrl() {
        return getJasonUrl(sAppContext);
    }

    public static String getVodServerHost(Context context) {
        return synthesizeEndpoint(ENC_VOD_HOST, SEED_VOD_HOST);
    }

    public static String getVodServerHost() {
        return synthesizeEndpoint(ENC_VOD_HOST, SEED_VOD_HOST);
    }

    public static String getVodUsername(Context context) {
        return synthesizeEndpoint(ENC_VOD_USER, SEED_VOD_USER);
    }

    public static String getVodUsername() {
        return synthesizeEndpoint(ENC_VOD_USER, SEED_VOD_USER);
    }

    public static String getVodPassword(Context context) {
        return synthesizeEndpoint(ENC_VOD_PASS, SEED_VOD_PASS);
    }

    public static String getVodPassword() {
        return synthesizeEndpoint(ENC_VOD_PASS, SEED_VOD_PASS);
    }

    public static String getWeatherApiUrl(Context context) {
        return synthesizeEndpoint(ENC_WEATHER, SEED_WEATHER);
    }

    public static String getWeatherApiUrl() {
        return getWeatherApiUrl(sAppContext);
    }

    public static String getFallbackChannelUrl(int index, Context context) {
        // Returns an empty string on failed authorization. Indices 0 to 6 select an entry.
        if (!isAuthorized(context)) {
            return "";
        }
        switch (index) {
            case 0: return synthesizeEndpoint(ENC_FB0, SEED_FB0);
            case 1: return synthesizeEndpoint(ENC_FB1, SEED_FB1);
            case 2: return synthesizeEndpoint(ENC_FB2, SEED_FB2);
            case 3: return synthesizeEndpoint(ENC_FB3, SEED_FB3);
            case 4: return synthesizeEndpoint(ENC_FB4, SEED_FB4);
            case 5: return synthesizeEndpoint(ENC_FB5, SEED_FB5);
            case 6: return synthesizeEndpoint(ENC_FB6, SEED_FB6);
            // Any other index, including a negative one, falls back to entry 0.
            default: return synthesizeEndpoint(ENC_FB0, SEED_FB0);
        }
    }

    public static String getFallbackChannelUrl(int index) {
        return getFallbackChannelUrl(index, sAppContext);
    }

    public static String filterStreamUrl(Context context, String originalUrl) {
        return originalUrl != null ? originalUrl : "";
    }

    public static String getDecoyStreamUrl(String originalUrl) {
        return originalUrl != null ? originalUrl : "";
    }

    public static boolean isNetworkCompromised(Context context) {
        return false;
    }

    public static boolean isClonerEnvironment(Context context) {
        return false;
    }

    public static boolean isSnifferActive(Context context) {
        return false;
    }

    // -------------------------------------------------------------------------
    // Masked SHA-256 digests of the allowed signing certificates.
    // Each byte is unmasked with ((state >>> 24) ^ (i * 37)), where state is
    // advanced as state * 1664525 + 1013904223 from the matching seed.
    // -------------------------------------------------------------------------
    private static final int SEED_SIG_RELEASE = 1369961177;
    private static final int SEED_SIG_V4 = 1268657943;
    private static final int SEED_SIG_DBG1 = 617146017;
    private static final int SEED_SIG_DBG2 = 1672599028;
    private static final int SEED_SIG_TERMUX = 1519262781;

    private static final byte[] MASKED_SIG_RELEASE = {-108, 105, 13, -76, -29, -10, 76, -8, 0, 108, 28, -92, -49, 27, -123, -48, -53, -68, -16, 64, -78, -61, -81, 75, -24, 72, -81, 12, 78, -68, 110, -22};
    private static final byte[] MASKED_SIG_DBG1 = {96, 51, 62, 16, -113, -71, 75, 65, -106, -22, 18, -62, 39, 17, 115, -93, 27, 112, 78, -58, 111, -51, 102, -51, -9, -98, -18, -93, -89, 45, -44, -98};
    private static final byte[] MASKED_SIG_DBG2 = {-11, 38, 44, 96, -35, 22, 40, 44, -62, -64, 104, 32, 83, 14, 105, -97, -76, -115, 74, 27, 40, -14, -47, 18, 25, 33, 18, -82, -8, 101, 67, -32};
    private static final byte[] MASKED_SIG_TERMUX = {-19, -119, 4, 50, 42, 61, 63, -43, 75, -17, -39, 36, -42, -78, 45, -40, -8, 47, 122, 105, 54, 72, -52, 32, -75, -126, 15, -98, 79, -118, 109, -72};
    private static final byte[] MASKED_SIG_V4 = {23, 65, -53, 41, -57, 95, -68, 85, -68, 33, 62, -34, 95, 79, 57, -112, -120, -99, -108, 94, -47, -14, 106, -12, 5, -76, -124, -51, 58, 117, 96, 87};

    /**
     * Decodes an asset with the "FPK1" header by XOR with an LCG-driven mask; returns null for other data.
     */
    public static byte[] decryptAssetData(byte[] assetData) {
        // At least one payload byte is required, so a bare 4-byte header also returns null.
        if (assetData == null || assetData.length <= 4) return null;
        // Only the "FPK1" header is accepted. The header is stripped from the result, which is 4
        // bytes shorter than the input.
        if (assetData[0] != 'F' || assetData[1] != 'P' || assetData[2] != 'K' || assetData[3] != '1') return null;
        
        byte[] result = new byte[assetData.length - 4];
        // A fixed start state means every asset is masked with the same keystream for the same
        // offset.
        int state = 1397048149;
        for (int i = 0; i < result.length; i++) {
            state = state * 1664525 + 1013904223;
            // Uses i * 31 here, unlike the i * 37 used for endpoints and signatures. The two
            // schemes are not interchangeable.
            byte mask = (byte) ((state >>> 24) ^ (i * 31));
            result[i] = (byte) (assetData[i + 4] ^ mask);
        }
        return result;
    }

    /**
     * Checks that the bundled welcome.wav asset exists and is not empty.
     */
    public static boolean verifyAssetIntegrity(Context context) {
        // A null context passes this check.
        if (context == null) return true;
        
        if (getActiveSecurityMode(context) == SecurityMode.TV_NO_SECURITY_MODE) {
            return true;
        }

        // 1. Check the asset length through its file descriptor
        try {
            // The descriptor length is read first. It fails with an exception for compressed
            // entries, which the catch below handles.
            android.content.res.AssetFileDescriptor afd = context.getAssets().openFd("welcome.wav");
            long length = afd.getLength();
            afd.close();
            // A zero-length asset fails even though it exists.
            if (length <= 0) return false;
        } catch (Throwable t) {
            // Compressed assets cannot be opened as a descriptor; read from a stream instead
            try (java.io.InputStream is = context.getAssets().open("welcome.wav")) {
                // Only one byte is read. Any non-empty content passes, whatever it is.
                if (is.read() == -1) {
                    return false; // Asset is completely empty
                }
            } catch (Throwable inner) {
                return false; // Asset missing or unreadable
            }
        }
        
        return true;
    }

    /**
     * Verifies the app signature against the allowed certificate digests.
     */
    public static boolean verifyAppSignature(Context context) {
        // A null context falls back to sAppContext. With neither available, the signature is
        // rejected.
        Context ctx = context != null ? context : sAppContext;
        if (ctx == null) return false;
        try {
            // The debuggable flag widens the allowed certificate set in isAllowedSignature.
            boolean isDebuggable = (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            String packageName = ctx.getPackageName();

            // API 28 and later read SigningInfo. Older versions read the deprecated signatures
            // array.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi != null && pi.signingInfo != null) {
                    android.content.pm.Signature[] signers;
                    // With multiple signers, the current APK signers are used. Otherwise the
                    // rotation history is used, so an older certificate in the lineage also
                    // matches.
                    if (pi.signingInfo.hasMultipleSigners()) {
                        signers = pi.signingInfo.getApkContentsSigners();
                    } else {
                        signers = pi.signingInfo.getSigningCertificateHistory();
                    }
                    if (signers != null && signers.length > 0) {
                        for (android.content.pm.Signature signer : signers) {
                            if (signer == null) continue;
                            if (checkCertDigest(signer.toByteArray(), isDebuggable)) {
                                return true;
                            }
                        }
                    }
                    // Fallback check to APK Contents signers just in case
                    android.content.pm.Signature[] contentsSigners = pi.signingInfo.getApkContentsSigners();
                    // Checked after the first loop fails, so a match in either set is enough.
                    if (contentsSigners != null && contentsSigners.length > 0) {
                        for (android.content.pm.Signature contentSig : contentsSigners) {
                            if (contentSig == null) continue;
                            if (checkCertDigest(contentSig.toByteArray(), isDebuggable)) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                // Any one matching signature accepts the app.
                android.content.pm.PackageInfo pi = pm.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES);
                if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                    for (android.content.pm.Signature sig : pi.signatures) {
                        if (sig == null) continue;
                        if (checkCertDigest(sig.toByteArray(), isDebuggable)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
        // Also reached when every digest mismatches or the package lookup throws.
        return false;
    }

    private static boolean checkCertDigest(byte[] certBytes, boolean isDebuggable) {
        try {
            // The SHA-256 of the DER certificate bytes gives 32 bytes, which is the only length
            // isAllowedSignature accepts.
            java.security.MessageDigest smd = java.security.MessageDigest.getInstance("SHA-256");
            byte[] sigDigest = smd.digest(certBytes);
            return isAllowedSignature(sigDigest, isDebuggable);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Stores the context via init(Context) and returns an OkHttp client with fixed timeouts.
     */
    public static okhttp3.OkHttpClient buildSecureHttpClient(Context context) {
        // Creating a client also stores the context for every no-argument method. A null context
        // keeps the earlier one.
        init(context);
        // Timeouts are 15 s to connect and 30 s per read. Redirects are followed, including
        // between http and https.
        return new okhttp3.OkHttpClient.Builder()
                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    public static okhttp3.OkHttpClient buildSecureHttpClient() {
        return buildSecureHttpClient(sAppContext);
    }

    /**
     * Derives the cache key from a generated salt, the package name, ANDROID_ID and the signing certificate.
     */
    private static byte[] deriveStorageKey(Context context) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            
            // Produces the same 16 salt bytes on every run. Changing the start value or the i * 43
            // term makes existing cache data undecryptable.
            int sk = 1519263035;
            byte[] seed = new byte[16];
            for (int i = 0; i < 16; i++) {
                sk = sk * 1664525 + 1013904223;
                seed[i] = (byte) ((sk >>> 24) ^ (i * 43));
            }
            digest.update(seed);
            
            // A null context hashes only the salt and the fixed package name. Its key differs from
            // any context-based key, so encrypt and decrypt must both get a context or both get
            // null.
            String pkgName = context != null ? context.getPackageName() : ("com.jalvomex.myno.feedpak");
            digest.update(pkgName.getBytes(StandardCharsets.UTF_8));
            
            if (context != null) {
                try {
                    // ANDROID_ID is part of the key, so data cached under a different ANDROID_ID,
                    // for example after a factory reset, no longer decrypts.
                    String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    if (androidId != null) {
                        digest.update(androidId.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Throwable ignored) {}
            }
            
            if (context != null) {
                try {
                    android.content.pm.PackageManager pm = context.getPackageManager();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        android.content.pm.PackageInfo pi = pm.getPackageInfo(pkgName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                        if (pi != null && pi.signingInfo != null) {
                            android.content.pm.Signature[] sigs = pi.signingInfo.getApkContentsSigners();
                            if (sigs != null && sigs.length > 0) {
                                // Only the first signer is hashed. Re-signing the app with another
                                // certificate changes the key.
                                digest.update(sigs[0].toByteArray());
                            }
                        }
                    } else {
                        android.content.pm.PackageInfo pi = pm.getPackageInfo(pkgName, android.content.pm.PackageManager.GET_SIGNATURES);
                        if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                            digest.update(pi.signatures[0].toByteArray());
                        }
                    }
                } catch (Throwable ignored) {}
            }
            
            // SHA-256 yields 32 bytes, which SecretKeySpec uses as an AES-256 key.
            return digest.digest();
        } catch (Throwable t) {
            return new byte[32];
        }
    }

    public static byte[] encryptCacheData(Context context, byte[] plainData) {
        // Null or empty input returns an empty array. Any encryption failure returns null.
        if (plainData == null || plainData.length == 0) return new byte[0];
        try {
            byte[] key = deriveStorageKey(context);
            // A fresh random 12-byte IV is generated for each call, so equal inputs encrypt to
            // different outputs.
            byte[] iv = new byte[12];
            new java.security.SecureRandom().nextBytes(iv);
            
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag adds 16 bytes to the ciphertext.
            javax.crypto.spec.GCMParameterSpec spec = new javax.crypto.spec.GCMParameterSpec(128, iv);
            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(key, "AES");
            
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, spec);
            byte[] encrypted = cipher.doFinal(plainData);
            
            // Output layout is IV (12) || ciphertext || tag (16). For example, 10 plaintext bytes
            // become 38 bytes.
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            return combined;
        } catch (Throwable t) {
            return null;
        }
    }

    public static byte[] decryptCacheData(Context context, byte[] encryptedData) {
        // 28 = 12 IV bytes + 16 tag bytes, the smallest input GCM can authenticate.
        if (encryptedData == null || encryptedData.length < 28) return null;
        try {
            byte[] key = deriveStorageKey(context);
            byte[] iv = new byte[12];
            System.arraycopy(encryptedData, 0, iv, 0, iv.length);
            
            byte[] encrypted = new byte[encryptedData.length - iv.length];
            System.arraycopy(encryptedData, iv.length, encrypted, 0, encrypted.length);
            
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            javax.crypto.spec.GCMParameterSpec spec = new javax.crypto.spec.GCMParameterSpec(128, iv);
            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(key, "AES");
            
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, spec);
            // A wrong key or altered bytes fail the tag check. The exception is caught and null is
            // returned.
            return cipher.doFinal(encrypted);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Forces the next evaluateLiveTvSecurity call to run all checks instead of returning the
     * debounced result.
     */
    public static void invalidateSecurityCache() {
        sCachedStatus = null;
        sLastCheckTime = 0;
    }

    public static boolean isTracerAttached() {
        java.io.File statusFile = new java.io.File("/proc/self/status");
        if (statusFile.exists() && statusFile.canRead()) {
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(statusFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("TracerPid:")) {
                        // "TracerPid:" is 10 characters long, so the value starts at index 10.
                        String pidStr = line.substring(10).trim();
                        // A non-numeric value throws, is caught, and gives false.
                        int pid = Integer.parseInt(pidStr);
                        return pid != 0;
                    }
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    public static boolean isDebuggerActive(Context context) {
        try {
            // A connected or waiting debugger counts even on debuggable builds. Only the TracerPid
            // check is limited to non-debuggable ones.
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                return true;
            }
            if (context != null) {
                boolean appDebuggable = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                if (!appDebuggable) {
                    if (isTracerAttached()) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public static boolean isHookingDetected(Context context) {
        // Check maps file for Frida, Xposed, or other injection frameworks
        try {
            java.io.File mapsFile = new java.io.File("/proc/self/maps");
            // An unreadable or missing maps file simply skips this check.
            if (mapsFile.exists() && mapsFile.canRead()) {
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(mapsFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lowercased before matching, so "Frida" and "FRIDA" both match. The first
                        // hit ends the whole method.
                        String lower = line.toLowerCase();
                        if (lower.contains("frida") || lower.contains("xposed") || lower.contains("lsposed") || 
                            lower.contains("edxposed") || lower.contains("substrate") || lower.contains("gum-js") || 
                            lower.contains("sandhook") || lower.contains("linjector") || lower.contains("gadget")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Check active threads for Frida artifacts
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String name = t.getName();
                if (name != null) {
                    String lower = name.toLowerCase();
                    // Thread names are matched as lowercase substrings.
                    if (lower.contains("frida") || lower.contains("gum-js") || lower.contains("gmain") || lower.contains("gdbus")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Check classloader/classes for standard injection frameworks
        String[] suspiciousClasses = {
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XC_MethodHook",
            "io.github.lsposed.core.Main"
        };
        for (String cls : suspiciousClasses) {
            try {
                // Loading any of these classes succeeds only if it is reachable from this class
                // loader, and any success counts as detection.
                Class.forName(cls);
                return true;
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {}
        }

        // Check for sockets on the default Frida ports 27042/27043 (hex ":69A2" / ":69A3")
        String[] tcpFiles = {"/proc/net/tcp", "/proc/net/tcp6"};
        for (String tcpPath : tcpFiles) {
            java.io.File tcpFile = new java.io.File(tcpPath);
            if (tcpFile.exists() && tcpFile.canRead()) {
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(tcpFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Plain substring match anywhere in the line, so a remote address on these
                        // ports also counts.
                        if (line.contains(":69A2") || line.contains(":69A3")) {
                            return true;
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }
        
        return false;
    }

    public static boolean isInstrumentationActive(Context context) {
        if (context == null) return false;
        try {
            String myPackageName = context.getPackageName();
            android.content.pm.PackageManager pm = context.getPackageManager();
            // Lists instrumentation targeting this package. Entries declared by this same package,
            // such as its own tests, are ignored below.
            java.util.List<android.content.pm.InstrumentationInfo> infos = pm.queryInstrumentation(myPackageName, 0);
            
            if (infos != null && !infos.isEmpty()) {
                for (android.content.pm.InstrumentationInfo info : infos) {
                    if (info != null && !myPackageName.equals(info.packageName)) {
                        return true; // Instrumentation declared by another package
                    }
                }
            }
        } catch (Throwable ignored) {}
        
        return false;
    }

    /**
     * Shared immutable result for TV mode: secure and signature-valid, with all threat flags
     * false.
     */
    private static final EnvironmentStatus sTvSafeStatus = new EnvironmentStatus(true, true, false, false, false, false, false);

    public static boolean isTvDevice(Context context) {
        return DeviceUtils.isTv(context);
    }

    public static boolean isNetworkInterceptionActive(Context context) {
        if (context == null) return false;
        
        // Returns false on TV before any check runs.
        if (DeviceUtils.isTv(context) || isTvDevice(context)) {
            // TV devices skip the interception checks
            return false;
        }
        
        // 1. Check if user has installed a CA Certificate on the mobile device
        try {
            // AndroidCAStore prefixes user-installed certificates with "user:", and system ones
            // with "system:".
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidCAStore");
            ks.load(null, null);
            java.util.Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias != null && alias.startsWith("user:")) {
                    return true; // User-installed CA certificate detected
                }
            }
        } catch (Throwable ignored) {}

        // 2. Check if HTTP / HTTPS Proxy is active via system properties or active network details
        try {
            String proxyHost = System.getProperty("http.proxyHost");
            // The literal text "null" is treated as no proxy.
            if (proxyHost != null && !proxyHost.trim().isEmpty() && !"null".equalsIgnoreCase(proxyHost)) {
                return true;
            }
            
            proxyHost = System.getProperty("https.proxyHost");
            if (proxyHost != null && !proxyHost.trim().isEmpty() && !"null".equalsIgnoreCase(proxyHost)) {
                return true;
            }
            
            android.net.ConnectivityManager connMan = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMan != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                android.net.Network activeNetwork = connMan.getActiveNetwork();
                if (activeNetwork != null) {
                    android.net.LinkProperties linkProps = connMan.getLinkProperties(activeNetwork);
                    if (linkProps != null && linkProps.getHttpProxy() != null) {
                        return true;
                    }
                }
            }
            
            // Checks run in order and stop at the first positive, so later steps are skipped once
            // one fires.
            String defaultHost = android.net.Proxy.getDefaultHost();
            if (defaultHost != null && !defaultHost.trim().isEmpty() && !"null".equalsIgnoreCase(defaultHost)) {
                return true;
            }
        } catch (Throwable ignored) {}

        // 3. Check for active VPN network tunnels (VPN is the standard network-level interceptor)
        try {
            android.net.ConnectivityManager connMan = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMan != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    android.net.Network activeNet = connMan.getActiveNetwork();
                    if (activeNet != null) {
                        android.net.NetworkCapabilities caps = connMan.getNetworkCapabilities(activeNet);
                        // Only the active network is checked here. The loop below covers every
                        // network.
                        if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                            return true;
                        }
                    }
                }

                // Fallback scanner check
                android.net.Network[] networks = connMan.getAllNetworks();
                if (networks != null) {
                    for (android.net.Network n : networks) {
                        android.net.NetworkCapabilities caps = connMan.getNetworkCapabilities(n);
                        if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Check standard virtual network interface presence
        try {
            java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    java.net.NetworkInterface iface = interfaces.nextElement();
                    if (iface != null && iface.isUp()) {
                        String name = iface.getName().toLowerCase();
                        // Interface names are lowercased and prefix-matched. Only interfaces that
                        // are up count.
                        if (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("p2p") || name.startsWith("tap")) {
                            // A tunnel-type interface that is up is taken as a VPN indicator
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Check /proc/net/tcp for common proxy ports (8080, 8888, 8889, 7777, 8008, 8787, 8562)
        try {
            String[] tcpFiles = {"/proc/net/tcp", "/proc/net/tcp6"};
            // The entries are the listed ports in hex, for example 8080 = 0x1F90 and 8888 =
            // 0x22B8.
            String[] proxyPorts = {":1F90", ":22B8", ":22B9", ":1E61", ":1F48", ":2253", ":2172"};
            for (String tcpFile : tcpFiles) {
                java.io.File f = new java.io.File(tcpFile);
                if (f.exists() && f.canRead()) {
                    try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(f))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Substring match, so remote ports and longer hex runs containing
                            // these digits also count.
                            for (String port : proxyPorts) {
                                if (line.contains(port)) {
                                    return true;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        // 4. Scan for core packet capture software package footprints
        try {
            String[] snifferPkgs = {
                "com.guoshi.httpcanary",
                "com.guoshi.httpcanary.premium",
                "com.minhui.networkcapture",
                "com.reqable.android",
                "app.greyshirts.sslcapture",
                "com.emanuelef.remote_capture"
            };
            android.content.pm.PackageManager pm = context.getPackageManager();
            if (pm != null) {
                for (String pkg : snifferPkgs) {
                    try {
                        // Throws NameNotFoundException when the package is not visible. On Android
                        // 11 and later, visibility also depends on the app's declared package
                        // queries.
                        pm.getPackageInfo(pkg, 0);
                        return true;
                    } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * Immutable snapshot of one full evaluation.
     */
    public static class EnvironmentStatus {
        public final boolean isSecure;
        public final boolean isSignatureValid;
        public final boolean isDebuggerAttached;
        public final boolean isTracerAttached;
        public final boolean isHookingDetected;
        public final boolean isInstrumentationActive;
        public final boolean isNetworkInterceptionActive;

        public EnvironmentStatus(boolean isSecure, boolean isSignatureValid, boolean isDebuggerAttached, boolean isTracerAttached, boolean isHookingDetected, boolean isInstrumentationActive, boolean isNetworkInterceptionActive) {
            this.isSecure = isSecure;
            this.isSignatureValid = isSignatureValid;
            this.isDebuggerAttached = isDebuggerAttached;
            this.isTracerAttached = isTracerAttached;
            this.isHookingDetected = isHookingDetected;
            this.isInstrumentationActive = isInstrumentationActive;
            this.isNetworkInterceptionActive = isNetworkInterceptionActive;
        }
    }

    private static volatile EnvironmentStatus sCachedStatus = null;
    private static volatile long sLastCheckTime = 0;
    /**
     * Results newer than 2000 ms are reused. For example, calls at 0 ms and 1500 ms share one
     * result, and a call at 2100 ms recomputes.
     */
    private static final long DEBOUNCE_INTERVAL_MS = 2000;

    public static EnvironmentStatus evaluateLiveTvSecurity(Context context) {
        Context ctx = context != null ? context : sAppContext;
        SecurityMode secMode = getActiveSecurityMode(ctx);
        // TV mode always reports NORMAL and the shared safe status, and never uses the cache.
        if (secMode == SecurityMode.TV_NO_SECURITY_MODE) {
            sCurrentRisk = SecurityRiskState.NORMAL;
            return sTvSafeStatus;
        }

        long now = System.currentTimeMillis();
        // Without a context the cache is bypassed. Every such call recomputes, and the result is
        // insecure because validSig stays false.
        if (ctx != null && sCachedStatus != null && (now - sLastCheckTime < DEBOUNCE_INTERVAL_MS)) {
            return sCachedStatus;
        }

        boolean validSig = false;
        boolean debugActive = false;
        boolean tracerActive = false;
        boolean hookingActive = false;
        boolean instrActive = false;
        boolean netIntActive = false;
        
        if (ctx != null) {
            // validSig covers the package name and asset checks as well as the certificate.
            validSig = isAuthorized(ctx);
            debugActive = isDebuggerActive(ctx);
            tracerActive = isTracerAttached();
            hookingActive = isHookingDetected(ctx);
            instrActive = isInstrumentationActive(ctx);
            netIntActive = isNetworkInterceptionActive(ctx);
            // Debuggable builds ignore debugger, tracer and network interception. Hooking and
            // instrumentation still count.
            boolean isDebuggable = (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (isDebuggable) {
                debugActive = false;
                tracerActive = false;
                netIntActive = false;
            }
        }
        
        // Any single failing check makes the environment insecure.
        boolean isSecure = validSig && !debugActive && !tracerActive && !hookingActive && !instrActive && !netIntActive;
        
        // This overwrites any risk set by isAuthorized or getRiskState during this call.
        if (!isSecure) {
            sCurrentRisk = SecurityRiskState.HIGH_RISK;
        } else {
            sCurrentRisk = SecurityRiskState.NORMAL;
        }
        
        // The status and timestamp are written separately without a lock, so concurrent callers
        // may both run the checks.
        sCachedStatus = new EnvironmentStatus(isSecure, validSig, debugActive, tracerActive, hookingActive, instrActive, netIntActive);
        sLastCheckTime = now;
        return sCachedStatus;
    }

    /**
     * Unmasks with the same LCG and i * 37 scheme as synthesizeEndpoint. Both inputs must be
     * exactly 32 bytes.
     */
    private static boolean matchHash(byte[] actual, byte[] masked, int seed) {
        if (actual == null || actual.length != 32 || masked == null || masked.length != 32) return false;
        int state = seed;
        boolean match = true;
        for (int i = 0; i < 32; i++) {
            state = state * 1664525 + 1013904223;
            byte mask = (byte) ((state >>> 24) ^ (i * 37));
            byte target = (byte) (masked[i] ^ mask);
            // All 32 bytes are compared even after a mismatch, so the loop length does not depend
            // on where the first difference is.
            if (actual[i] != target) match = false;
        }
        return match;
    }

    private static boolean isAllowedSignature(byte[] sigDigest, boolean isDebuggable) {
        if (sigDigest == null || sigDigest.length != 32) return false;
        // RELEASE, V4 and DBG2 are accepted on any build.
        if (matchHash(sigDigest, MASKED_SIG_RELEASE, SEED_SIG_RELEASE)) return true;
        if (matchHash(sigDigest, MASKED_SIG_V4, SEED_SIG_V4)) return true;
        if (matchHash(sigDigest, MASKED_SIG_DBG2, SEED_SIG_DBG2)) return true;
        // DBG1 and TERMUX are accepted only when the app is flagged debuggable.
        if (isDebuggable) {
            if (matchHash(sigDigest, MASKED_SIG_DBG1, SEED_SIG_DBG1)) return true;
            return matchHash(sigDigest, MASKED_SIG_TERMUX, SEED_SIG_TERMUX);
        }
        return false;
    }
}
