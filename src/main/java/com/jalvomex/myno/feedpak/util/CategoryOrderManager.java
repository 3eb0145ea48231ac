/*
 * Persists two preferences: the order of the three home sections, and an ordered list of
 * prioritized TV categories. The section order is stored as a comma-joined string. The category
 * list is stored as a newline-joined string, with an older string-set key read only as a fallback.
 * Every change reads the current list, edits it in memory, and writes the whole list back with
 * apply(). A single shared instance holds the SharedPreferences.
 */
package com.jalvomex.myno.feedpak.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * إدارة ترتيب أقسام الصفحة الرئيسية (بث تلفزيوني / مسلسلات / فحص سرعة) + التصنيفات ذات الأولوية
 */
public class CategoryOrderManager {
    private static final String PREF_NAME = "feedpak_section_order";
    private static final String KEY_HOME_ORDER = "home_section_order";
    private static final String KEY_PRIORITIZED_CATS = "prioritized_tv_categories";
    private static final String KEY_PRIORITIZED_ORDER = "prioritized_tv_categories_order";

    public static final String SECTION_LIVE_TV = "live_tv";
    public static final String SECTION_SERIES = "series";
    public static final String SECTION_SPEED_TEST = "speed_test";

    /**
     * Created lazily in the synchronized getInstance, so concurrent callers get the same object.
     */
    private static CategoryOrderManager instance;
    private final SharedPreferences prefs;

    public static synchronized CategoryOrderManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is passed in, so no activity stays referenced by the
            // singleton.
            instance = new CategoryOrderManager(context.getApplicationContext());
        }
        return instance;
    }

    private CategoryOrderManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ============ Home sections order ============

    public List<String> getHomeSectionOrder() {
        String saved = prefs.getString(KEY_HOME_ORDER, null);
        if (saved == null || saved.isEmpty()) {
            return new ArrayList<>(Arrays.asList(SECTION_LIVE_TV, SECTION_SERIES, SECTION_SPEED_TEST));
        }
        // Entries are trimmed and blanks are skipped. Unknown keys and duplicates are kept as they
        // are.
        String[] parts = saved.split(",");
        List<String> order = new ArrayList<>();
        for (String p : parts) {
            if (!p.trim().isEmpty()) order.add(p.trim());
        }
        // Ensure all three sections are present
        if (!order.contains(SECTION_LIVE_TV)) order.add(SECTION_LIVE_TV);
        if (!order.contains(SECTION_SERIES)) order.add(SECTION_SERIES);
        if (!order.contains(SECTION_SPEED_TEST)) order.add(SECTION_SPEED_TEST);
        return order;
    }

    public void saveHomeSectionOrder(List<String> order) {
        // Keys must not contain commas, because the reader splits on them.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < order.size(); i++) {
            sb.append(order.get(i));
            if (i < order.size() - 1) sb.append(",");
        }
        prefs.edit().putString(KEY_HOME_ORDER, sb.toString()).apply();
    }

    /** Places a section at the top of the home order */
    public void setHomeSectionFirst(String sectionKey) {
        List<String> order = getHomeSectionOrder();
        // Only the first occurrence is removed, and a key not yet present is simply inserted. For
        // example, [live_tv, series, speed_test] with series gives [series, live_tv, speed_test].
        order.remove(sectionKey);
        order.add(0, sectionKey);
        saveHomeSectionOrder(order);
    }

    // ============ Prioritized TV categories ============

    public List<String> getPrioritizedCategories() {
        // A string set keeps no order once stored, so the order is kept as one newline-joined
        // string; the older set is read only when no ordered value exists.
        String ordered = prefs.getString(KEY_PRIORITIZED_ORDER, null);
        // Once the ordered key exists, even as an empty string, the legacy set is never read. An
        // empty string yields an empty list because the single blank piece is skipped.
        if (ordered != null) {
            List<String> list = new ArrayList<>();
            for (String c : ordered.split("\n")) {
                if (!c.isEmpty()) list.add(c);
            }
            return list;
        }
        Set<String> set = prefs.getStringSet(KEY_PRIORITIZED_CATS, null);
        if (set == null) return new ArrayList<>();
        // The legacy set has no defined order, so this list's order is arbitrary.
        return new ArrayList<>(set);
    }

    public boolean isCategoryPrioritized(String category) {
        return getPrioritizedCategories().contains(category);
    }

    public void toggleCategoryPriority(String category) {
        // LinkedHashSet keeps the current order and drops duplicates. A newly added category goes
        // to the end.
        Set<String> set = new LinkedHashSet<>(getPrioritizedCategories());
        if (set.contains(category)) {
            set.remove(category);
        } else {
            set.add(category);
        }
        // Writing the ordered key means the legacy set is ignored from now on. Category names must
        // not contain newlines.
        prefs.edit().putString(KEY_PRIORITIZED_ORDER, android.text.TextUtils.join("\n", set)).apply();
    }

    public void prioritizeCategoryToTop(String category) {
        // Putting the category in first keeps it at the front even if it is already present. For
        // example, [a, b, c] with b gives [b, a, c].
        Set<String> set = new LinkedHashSet<>();
        set.add(category);
        set.addAll(getPrioritizedCategories());
        prefs.edit().putString(KEY_PRIORITIZED_ORDER, android.text.TextUtils.join("\n", set)).apply();
    }
}
