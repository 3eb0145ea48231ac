package com.jalvomex.myno.feedpak.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.jalvomex.myno.feedpak.R;

/**
 * إدارة حجم الخط في التطبيق وتفعيل خط SF Pro على الواجهات.
 */
public class FontScaleManager {

    private static final String PREF_NAME = "feedpak_font_prefs";
    private static final String KEY_FONT_SCALE_INDEX = "font_scale_index"; // للنظام القديم
    private static final String KEY_FONT_SCALE_PERCENT = "font_scale_percent"; // ✅ النظام الجديد (70% إلى 160%)
    private static final String KEY_USE_IPHONE_FONT = "use_iphone_font"; // ✅ لتفعيل خط iPhone (SF Pro)

    /** الحد الأدنى للنسبة المئوية (70%) */
    public static final int MIN_FONT_PERCENT = 70;
    /** الحد الأقصى للنسبة المئوية (160%) */
    public static final int MAX_FONT_PERCENT = 160;
    /** قيمة الدرجة الواحدة (10%) */
    public static final int STEP_FONT_PERCENT = 10;
    /** الحجم الافتراضي (100%) */
    public static final int DEFAULT_FONT_PERCENT = 100;

    /** القيم المسموحة لنظام التكبير القديم (للتوافق) */
    public static final float[] FONT_SCALES = {0.85f, 1.0f, 1.15f, 1.30f};
    /** تسميات قياسات التكبير القديمة (للتوافق) */
    public static final String[] FONT_SCALE_LABELS = {"صغير", "عادي", "كبير", "كبير جداً"};

    /**
     * Typefaces are cached after the first successful load. They stay null when loading failed, so
     * the next call tries again.
     */
    private static Typeface sIphoneRegularTypeface = null;
    private static Typeface sIphoneBoldTypeface = null;

    /** يعيد حجم الخط الحالي كنسبة مئوية صحيحة (70 - 160) */
    public static int getFontScalePercent(Context context) {
        if (context == null)
            return DEFAULT_FONT_PERCENT;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // إذا كان النظام الجديد مفعلاً ومتاحاً، نقرأه مباشرة
        if (prefs.contains(KEY_FONT_SCALE_PERCENT)) {
            return prefs.getInt(KEY_FONT_SCALE_PERCENT, DEFAULT_FONT_PERCENT);
        }

        // خلاف ذلك، نقرأ العداد القديم ونحوله للمعيار الجديد للتوافق التام
        int legacyIdx = prefs.getInt(KEY_FONT_SCALE_INDEX, 1);
        switch (legacyIdx) {
            case 0: return 85;
            case 2: return 115;
            case 3: return 130;
            case 1:
            default: return 100;
        }
    }

    /** يحفظ نسبة حجم الخط الجديدة (ضمن حدود 70 إلى 160) */
    public static void setFontScalePercent(Context context, int percent) {
        if (context == null) return;
        // Out-of-range values are clamped: 50 is saved as 70 and 200 as 160.
        if (percent < MIN_FONT_PERCENT) percent = MIN_FONT_PERCENT;
        if (percent > MAX_FONT_PERCENT) percent = MAX_FONT_PERCENT;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_FONT_SCALE_PERCENT, percent).apply();
    }

    /** يزيد أو ينقص حجم الخط بمقدار نقطة محددة */
    public static int stepFontScale(Context context, int deltaPercent) {
        int current = getFontScalePercent(context);
        // At 150, a step of +10 gives 160, and a further step stays at 160. Saving writes the
        // percent key, so the legacy index is not read afterwards.
        int updated = current + deltaPercent;
        if (updated < MIN_FONT_PERCENT) updated = MIN_FONT_PERCENT;
        if (updated > MAX_FONT_PERCENT) updated = MAX_FONT_PERCENT;
        setFontScalePercent(context, updated);
        return updated;
    }

    /** يعيد فهرس الحجم الحالي — للتوافق مع الكود القديم */
    public static int getFontScaleIndex(Context context) {
        int percent = getFontScalePercent(context);
        // The thresholds are ≤85→0, 86–100→1, 101–120→2, and above 120→3. For example, 110 gives
        // index 2.
        if (percent <= 85) return 0;
        if (percent <= 100) return 1;
        if (percent <= 120) return 2;
        return 3;
    }

    /** يحفظ فهرس الحجم — للتوافق مع الكود القديم */
    public static void setFontScaleIndex(Context context, int index) {
        // Indices outside 0–3 save nothing.
        if (index == 0) setFontScalePercent(context, 85);
        else if (index == 1) setFontScalePercent(context, 100);
        else if (index == 2) setFontScalePercent(context, 115);
        else if (index == 3) setFontScalePercent(context, 130);
    }

    /** يعيد قيمة المضاعف الحالي (مثل 1.0f للقياس الطبيعي) */
    public static float getCurrentFontScale(Context context) {
        // For example, 130 percent gives 1.3f.
        return getFontScalePercent(context) / 100.0f;
    }

    /** ✅ يفحص إن كان المستخدم مفعل خيار الخط (iPhone SF Pro) */
    public static boolean isIphoneFontEnabled(Context context) {
        // The option is on by default, including when there is no context.
        if (context == null)
            return true;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_USE_IPHONE_FONT, true);
    }

    /** ✅ يحفظ إن كان المستخدم مفعل خيار الخط (iPhone SF Pro) */
    public static void setIphoneFontEnabled(Context context, boolean enabled) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_USE_IPHONE_FONT, enabled).apply();
    }

    /**
     * يُغلّف Context لتطبيق مضاعف حجم الخط الحالي
     */
    public static Context applyFontScale(Context baseContext) {
        if (baseContext == null) return baseContext;

        float fontScale = getCurrentFontScale(baseContext);
        Resources res = baseContext.getResources();
        // The configuration is copied, so the live one is changed only through
        // updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());

        // ✅ نضبط مضاعف الخط المطلوب في كائن التهيئة
        config.fontScale = fontScale;

        // ✅ نحدّث موارد الـ Context الحالي مباشرة ثم موارد الـ Application Context
        try {
            // This updates the existing Resources of this context and of the application in place,
            // so views inflated from either use the scale. Failures are ignored, so on API 24+ the
            // returned context still carries the scale.
            res.updateConfiguration(config, res.getDisplayMetrics());
            Context appContext = baseContext.getApplicationContext();
            if (appContext != null) {
                Resources appRes = appContext.getResources();
                if (appRes != null) {
                    appRes.updateConfiguration(config, appRes.getDisplayMetrics());
                }
            }
        } catch (Throwable ignored) {}

        // على أجهزة أندرويد الجديدة، نُنشئ سياقاً يحمل التهيئة الجديدة
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 a new context carrying the configuration is returned. Below that, the
            // base context is returned after the in-place update.
            return baseContext.createConfigurationContext(config);
        }

        return baseContext;
    }

    /** ✅ يجلب خط SF Pro Regular ويحتفظ به للاستخدام اللاحق */
    public static Typeface getIphoneRegularTypeface(Context context) {
        if (sIphoneRegularTypeface != null) return sIphoneRegularTypeface;
        try {
            // Returns null if the font cannot be loaded, and views then keep their current
            // typeface.
            sIphoneRegularTypeface = ResourcesCompat.getFont(context, R.font.sf_pro_regular);
        } catch (Throwable ignored) {}
        return sIphoneRegularTypeface;
    }

    /** ✅ يجلب خط SF Pro Bold (للنص العريض) ويحتفظ به للاستخدام اللاحق */
    public static Typeface getIphoneBoldTypeface(Context context) {
        if (sIphoneBoldTypeface != null) return sIphoneBoldTypeface;
        try {
            sIphoneBoldTypeface = ResourcesCompat.getFont(context, R.font.sf_pro_bold);
        } catch (Throwable ignored) {}
        return sIphoneBoldTypeface;
    }

    /**
     * ✅ يطبّق خط SF Pro على كل نصوص شجرة العرض إن كان الخيار مفعلاً،
     * مع الحفاظ على النص العريض بخط Bold.
     */
    public static void applyIphoneFontToView(View view) {
        if (view == null) return;
        Context context = view.getContext();
        // When the option is off, views are left as they are. Typefaces already applied are not
        // reverted.
        if (!isIphoneFontEnabled(context)) return;

        Typeface regularTf = getIphoneRegularTypeface(context);
        Typeface boldTf = getIphoneBoldTypeface(context);
        applyFontRecursively(view, regularTf, boldTf);
    }

    private static void applyFontRecursively(View view, Typeface regularTf, Typeface boldTf) {
        // Bold is read from the current typeface so bold text gets the bold face. If only the bold
        // face failed to load, bold text gets the regular face. TextView subclasses such as Button
        // and EditText are included.
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            Typeface originalTf = tv.getTypeface();
            boolean isBold = originalTf != null && originalTf.isBold();
            if (isBold && boldTf != null) {
                tv.setTypeface(boldTf);
            } else if (regularTf != null) {
                tv.setTypeface(regularTf);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyFontRecursively(vg.getChildAt(i), regularTf, boldTf);
            }
        }
    }
}
