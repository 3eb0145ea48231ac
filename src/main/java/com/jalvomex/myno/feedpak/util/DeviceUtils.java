package com.jalvomex.myno.feedpak.util;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceUtils {

    private static final String PREF_NAME = "feedpak_display_prefs";
    private static final String KEY_DISPLAY_MODE = "user_display_mode";

    public static final int MODE_AUTO = 0; // تلقائي حسب الجهاز
    public static final int MODE_TV_SATELLITE = 1; // عرض أفقي (Landscape)
    public static final int MODE_PHONE = 2; // عرض هاتفي (Portrait)

    public enum SecurityMode {
        MOBILE_SECURITY_MODE,  // للهواتف والأجهزة المحمولة
        TV_NO_SECURITY_MODE   // للتلفاز والستالايت
    }

    /**
     * Only a positive TV result selects the TV mode. Every other case, including a null context
     * with nothing cached, selects the mobile mode.
     */
    public static SecurityMode getSecurityMode(Context context) {
        if (isTv(context)) {
            return SecurityMode.TV_NO_SECURITY_MODE;
        }
        return SecurityMode.MOBILE_SECURITY_MODE;
    }


    // ======================= 1. كشف نوع الجهاز =======================

    // كاش للأداء السريع
    private static volatile Boolean sIsTvCached = null;

    /**
     * The first completed detection is cached for the process lifetime, and later calls return it
     * whatever context they pass. The checks run in order and the first positive one wins. A null
     * context returns false without caching anything.
     */
    public static boolean isTv(Context context) {
        if (sIsTvCached != null)
            return sIsTvCached;

        if (context == null)
            return false;

        // الفحص 1: UiModeManager - الطريقة الرسمية لأندرويد TV
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            sIsTvCached = true;
            return true;
        }

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            // الفحص 2: ميزات أندرويد TV في PackageManager
            if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    pm.hasSystemFeature("android.hardware.type.television") ||
                    pm.hasSystemFeature("android.software.live_tv")) {
                sIsTvCached = true;
                return true;
            }

            // الفحص 3: ميزة leanback_only في إصدارات أندرويد الحديثة
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) {
                sIsTvCached = true;
                return true;
            }

            // الفحص 4: الجهاز الذي لا يدعم لمس الشاشة يُعامل كتلفاز
            if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                // Lacking the touchscreen feature alone is enough to count as a TV.
                sIsTvCached = true;
                return true;
            }

            // Check for installed TV launchers
            String[] tvLaunchers = {
                    "com.google.android.tvlauncher",
                    "com.google.android.leanbacklauncher",
                    "com.google.android.apps.tv.launcherx",
                    "com.amazon.tv.launcher"
            };
            // getPackageInfo throws NameNotFoundException when the package is absent. Finding any
            // one of the listed packages counts as a TV.
            for (String launcher : tvLaunchers) {
                try {
                    pm.getPackageInfo(launcher, 0);
                    sIsTvCached = true;
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            // No camera, accelerometer or telephony (often missing on TV boxes)
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
                    !pm.hasSystemFeature("android.hardware.sensor.accelerometer") &&
                    !pm.hasSystemFeature("android.hardware.telephony")) {
                // Reached only when all three features are missing. Having any one of them skips
                // this check.
                sIsTvCached = true;
                return true;
            }
        }

        // الفحص 5: قراءة خصائص النظام عبر Reflection
        try {
            // SystemProperties is reached by reflection. Any failure, including Errors since
            // Throwable is caught, is ignored and detection falls through to the name match.
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method getMethod = spClass.getMethod("get", String.class);
            String characteristics = (String) getMethod.invoke(null, "ro.build.characteristics");
            if (characteristics != null
                    && (characteristics.contains("tv") || characteristics.contains("box")
                            || characteristics.contains("leanback"))) {
                sIsTvCached = true;
                return true;
            }
        } catch (Throwable ignored) {
        }

        // Locale.US keeps the lowercasing independent of the device locale. Matching is by
        // substring, so "tv" anywhere in any field counts.
        String info = (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT + " "
                + Build.BRAND + " " + Build.HARDWARE + " " + Build.MANUFACTURER)
                .toLowerCase(Locale.US);

        boolean isTvByModel = info.contains("tv") ||
                info.contains("box") ||
                info.contains("aft") ||
                info.contains("firetv") ||
                info.contains("shield") ||
                info.contains("mibox") ||
                info.contains("x96") ||
                info.contains("h96") ||
                info.contains("tanix") ||
                info.contains("tx9") ||
                info.contains("t95") ||
                info.contains("chromecast") ||
                info.contains("google_tv") ||
                info.contains("smarttv") ||
                info.contains("formuler") ||
                // كلمات مفتاحية عامة لأجهزة TV
                info.contains("amlogic") ||
                info.contains("allwinner") ||
                info.contains("rockchip") ||
                info.contains("realtek") ||
                info.contains("sunxi") ||
                info.contains("mstar") ||
                info.contains("meson");

        // The name-based result is cached whether it is true or false.
        sIsTvCached = isTvByModel;
        return isTvByModel;
    }

    public static boolean isTvDevice(Context context) {
        return isTv(context);
    }

    public static boolean isTablet(Context context) {
        if (context == null)
            return false;
        // The TV check runs first, so a TV never counts as a tablet, even at 600dp or wider.
        if (isTv(context))
            return false; // Safety shield: TVs are NOT tablets
        Configuration config = context.getResources().getConfiguration();
        // A smallest width of 600dp or more is a tablet. Below that, the model, device and product
        // names decide.
        if (config.smallestScreenWidthDp >= 600) {
            return true;
        }
        String info = (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT)
                .toLowerCase(Locale.US);
        return info.contains("pad") ||
                info.contains("tab") ||
                info.contains("tablet") ||
                info.contains("ipad") ||
                info.contains("sm-t") || // Samsung Tab ID
                info.contains("sm-x") || // Samsung Tab Pro series ID
                info.contains("lenovo tb") ||
                info.contains("matepad");
    }

    public static boolean isTvOrTablet(Context context) {
        return isTv(context) || isTablet(context);
    }

    // ======================= 2. قراءة وحفظ وضع العرض المحفوظ =======================

    public static int getDisplayMode(Context context) {
        // Without a context, or with nothing saved, the mode is auto.
        if (context == null)
            return MODE_AUTO;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_DISPLAY_MODE, MODE_AUTO);
    }

    public static void setDisplayMode(Context context, int mode) {
        if (context == null)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_DISPLAY_MODE, mode).apply();
    }

    /**
     * تبديل (Toggle) وضع العرض بين وضع الستالايت ووضع الهاتف
     */
    public static int toggleDisplayMode(Context context) {
        // Base the toggle on the mode that is actually displayed
        boolean currentIsSatellite = isSatelliteMode(context);
        // Satellite view switches to phone and phone switches to satellite. The new mode is saved
        // and returned.
        int newMode = currentIsSatellite ? MODE_PHONE : MODE_TV_SATELLITE;
        setDisplayMode(context, newMode);
        return newMode;
    }

    /**
     * يقوم بإرجاع true إذا كان يجب عرض الواجهة بنمط الستالايت (Satellite Style)
     */
    public static boolean isSatelliteMode(Context context) {
        // A saved mode wins. In auto mode phones show the phone style, while TV and tablets
        // show the satellite style.
        int mode = getDisplayMode(context);
        if (mode != MODE_AUTO) return mode == MODE_TV_SATELLITE;
        return isTvOrTablet(context);
    }

    /**
     * يضبط تلقائياً اتجاه شاشة النشاط (Screen Orientation)
     * Landscape (6) for Tablets and TV
     * Portrait (1) for Mobile
     */
    public static void applyDeviceOrientation(Activity activity) {
        // Finishing activities are skipped. Sensor landscape still lets the screen turn between
        // the two landscape directions.
        if (activity == null || activity.isFinishing())
            return;
        if (isTvOrTablet(activity)) {
            // Lock to Landscape
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // Lock to Portrait for Mobile
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
