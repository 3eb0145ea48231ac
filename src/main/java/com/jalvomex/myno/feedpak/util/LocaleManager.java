/*
 * Stores the user's chosen language code in private shared preferences and turns it into a Locale
 * that is pushed into the process defaults and into the Resources of both the given context and
 * its application context. Callers wrap a base context with applyLocale, or with setLocale when
 * the user picks a new language. On Android N and later the returned context carries the new
 * configuration, while older releases change the existing resources and hand back the same
 * context. Arabic is the default for a missing context, a missing preference and any unknown code.
 */
package com.jalvomex.myno.feedpak.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleManager {
    /**
     * Preference file and key shared by getLanguage and setLanguage; renaming either loses the
     * stored choice.
     */
    private static final String PREF_NAME = "feedpak_locale_pref";
    private static final String KEY_LANGUAGE = "selected_language";

    // Supported languages
    public static final String LANG_ARABIC = "ar";
    public static final String LANG_PERSIAN = "fa";
    public static final String LANG_KURDISH = "ku";
    public static final String LANG_SPANISH = "es";
    public static final String LANG_ENGLISH = "en";
    public static final String LANG_FRENCH = "fr";

    /**
     * Returns the code exactly as it was saved, without normalising case; with no context or no
     * stored value the result is Arabic.
     */
    public static String getLanguage(Context context) {
        if (context == null) return LANG_ARABIC;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_LANGUAGE, LANG_ARABIC);
    }

    /**
     * apply() updates the in-memory preferences at once, so a getLanguage call right after sees
     * the new value even while the disk write is pending. A null context or language leaves the
     * stored choice unchanged.
     */
    public static void setLanguage(Context context, String language) {
        if (context == null || language == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_LANGUAGE, language).apply();
    }

    // Apply the locale to a given base context (Activity or Application)
    public static Context applyLocale(Context context) {
        String lang = getLanguage(context);
        return updateResources(context, lang);
    }

    // Save the language and apply it immediately
    public static Context setLocale(Context context, String language) {
        // If language is null nothing is saved, but updateResources still runs and maps null to
        // Arabic.
        setLanguage(context, language);
        return updateResources(context, language);
    }

    /**
     * Sets the JVM default locale before touching resources so that code using Locale.getDefault()
     * agrees with the UI strings. The current configuration is copied rather than edited in place
     * so that only the locale fields change.
     */
    private static Context updateResources(Context context, String language) {
        Locale locale = getLocaleForCode(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            // The single-item LocaleList replaces the system list, so resource matching sees only
            // this language; the layout direction follows the locale, which gives right-to-left
            // for the Arabic-script codes.
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            config.setLayoutDirection(locale);
            
            // Always update configuration of the base context resources
            try {
                // updateConfiguration also changes Resources objects already held elsewhere; any
                // error here is swallowed so the configuration context below is still created and
                // returned.
                res.updateConfiguration(config, res.getDisplayMetrics());
                
                // Also update application resources explicitly so any caching outside of context is updated
                if (context.getApplicationContext() != null) {
                    Resources appRes = context.getApplicationContext().getResources();
                    if (appRes != null) {
                        appRes.updateConfiguration(config, appRes.getDisplayMetrics());
                    }
                }
            } catch (Throwable e) {
            }
            return context.createConfigurationContext(config);
        } else {
            // Before N only the legacy locale field is set, and the original context is returned
            // with its resources changed in place.
            config.locale = locale;
            config.setLayoutDirection(locale);
            try {
                res.updateConfiguration(config, res.getDisplayMetrics());
                
                if (context.getApplicationContext() != null) {
                    Resources appRes = context.getApplicationContext().getResources();
                    if (appRes != null) {
                        appRes.updateConfiguration(config, appRes.getDisplayMetrics());
                    }
                }
            } catch (Throwable e) {
            }
            return context;
        }
    }

    /**
     * Lowercasing with Locale.ROOT makes codes such as "EN" match whatever the device language is.
     * Null and any code outside the six constants map to Arabic; for example "de" yields an Arabic
     * locale.
     */
    public static Locale getLocaleForCode(String code) {
        if (code == null) return new Locale(LANG_ARABIC);
        switch (code.toLowerCase(Locale.ROOT)) {
            case LANG_ENGLISH:
                return Locale.ENGLISH;
            case LANG_FRENCH:
                return Locale.FRENCH;
            case LANG_KURDISH:
                // Sorani is written in Arabic script; bare "ku" would resolve to Latin script.
                return Locale.forLanguageTag("ku-Arab");
            case LANG_PERSIAN:
                return new Locale(LANG_PERSIAN);
            case LANG_SPANISH:
                return new Locale(LANG_SPANISH);
            case LANG_ARABIC:
            default:
                return new Locale(LANG_ARABIC);
        }
    }

    /**
     * Gives each language's name in its own script, with the same matching and Arabic default as
     * getLocaleForCode.
     */
    public static String getLanguageDisplayName(String code) {
        if (code == null) return "العربية";
        switch (code.toLowerCase(Locale.ROOT)) {
            case LANG_ENGLISH:
                return "English";
            case LANG_FRENCH:
                return "Français";
            case LANG_KURDISH:
                return "کوردی";
            case LANG_PERSIAN:
                return "فارسی";
            case LANG_SPANISH:
                return "Español";
            case LANG_ARABIC:
            default:
                return "العربية";
        }
    }
}
