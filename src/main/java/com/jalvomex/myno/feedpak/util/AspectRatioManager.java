/*
 * Keeps one video display mode string in private SharedPreferences. It maps that string to a
 * media3 AspectRatioFrameLayout resize constant, moves it to the next mode in a cycle, and gives
 * it a label. Saved values are lowercased and every lookup ignores case. A null or unknown mode
 * therefore falls back to fill in all three mappings: FILL resize, FIT as the next mode, and the
 * fill label.
 */
package com.jalvomex.myno.feedpak.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * إدارة نسب عرض الفيديو وحفظها في الإعدادات
 */
public class AspectRatioManager {
    private static final String PREF_NAME = "feedpak_video_settings";
    public static final String KEY_ASPECT_RATIO = "aspect_ratio";

    // القيم المعتمدة
    public static final String MODE_FILL = "fill";     // ملء الشاشة مع التمديد
    public static final String MODE_FIT = "fit";       // ملائمة الشاشة
    public static final String MODE_ZOOM = "zoom";     // تكبير وقص
    public static final String MODE_ORIGINAL = "original"; // الأبعاد الأصلية للفيديو

    /**
     * جلب إعداد العرض المحفوظ (Global)
     */
    public static String getSavedAspectRatio(Context context) {
        // A null context yields the default fill mode instead of failing.
        if (context == null) return MODE_FILL;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ASPECT_RATIO, MODE_FILL);
    }

    public static void saveAspectRatio(Context context, String ratio) {
        // A null ratio is ignored, so the stored value stays as it was. Lowercasing makes later
        // case-insensitive comparisons against the constants match.
        if (context == null || ratio == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_ASPECT_RATIO, 
            ratio.toLowerCase())
            .apply();
    }

    /**
     * تحويل الإعداد إلى ثابت ResizeMode الخاص بـ ExoPlayer
     */
    public static int getResizeMode(String mode) {
        if (MODE_FIT.equalsIgnoreCase(mode)) {
            return androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT;
        } else if (MODE_ZOOM.equalsIgnoreCase(mode)) {
            return androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        } else if (MODE_ORIGINAL.equalsIgnoreCase(mode)) {
            // Original shares the FIT constant, so these two modes render identically.
            return androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT; // الأبعاد الأصلية تُعرض بوضع الملائمة
        }
        // Fill and any null or unrecognised mode both end here.
        return androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL; // ✅ Fill كافتراضي
    }

    /**
     * تدوير الأوضاع الأربعة عند الضغط على الأيقونة
     */
    public static String getNextMode(String currentMode) {
        // The cycle runs fill, fit, zoom, original, then back to fill. For example, "ORIGINAL" and
        // an unknown "stretch" both return fill.
        if (MODE_FILL.equalsIgnoreCase(currentMode)) {
            return MODE_FIT;
        } else if (MODE_FIT.equalsIgnoreCase(currentMode)) {
            return MODE_ZOOM;
        } else if (MODE_ZOOM.equalsIgnoreCase(currentMode)) {
            return MODE_ORIGINAL;
        } else {
            return MODE_FILL;
        }
    }

    /**
     * الاسم الدقيق المكتوب تحت الأيقونة
     */
    public static String getModeDisplayName(String mode) {
        if (MODE_FIT.equalsIgnoreCase(mode)) {
            return "ملائمة الشاشة (Fit)";
        } else if (MODE_ZOOM.equalsIgnoreCase(mode)) {
            return "تكبير وقص (Zoom)";
        } else if (MODE_ORIGINAL.equalsIgnoreCase(mode)) {
            return "الأبعاد الأصلية (Original)";
        } else {
            return "ملء الشاشة تمديد (Fill)";
        }
    }
}
