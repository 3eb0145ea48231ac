/*
 * Keeps four fixed color palettes, stores the chosen palette's id in shared preferences, and
 * paints that palette onto a few known views of an activity. getInstance builds one shared
 * instance. getCurrentTheme reads the stored id again on every call, so a change shows on screen
 * only when setTheme runs and applyTheme follows it. The dialog lists the palettes through a
 * nested adapter. Picking a row stores and applies that palette at once as a live preview, and the
 * apply button stores it again, shows a toast and closes the dialog. Palettes are immutable
 * values, and the code matches them by id, not by reference.
 */
package com.jalvomex.myno.feedpak.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ThemeManager {

    private static final String PREF_NAME = "feedpak_theme_prefs";
    private static final String KEY_THEME_ID = "active_theme_id";

    /**
     * Created on the first getInstance call and kept in this static field from then on, so every
     * caller shares one palette list and one preferences handle.
     */
    private static ThemeManager instance;

    /**
     * Filled once by initThemes in the constructor, where ids 1 to 4 land at indexes 0 to 3. The
     * fallback in getCurrentTheme depends on index 1 holding id 2.
     */
    private final List<ThemePalette> themes = new ArrayList<>();
    private final SharedPreferences prefs;

    private ThemeManager(Context context) {
        // This private preferences file holds only the active theme id.
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        initThemes();
    }

    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            // Passes the application context rather than the caller, so the singleton's
            // preferences handle does not come from the activity that happened to call first.
            instance = new ThemeManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The eight-digit card strings carry an alpha byte in front of the RGB digits, and
     * Color.parseColor accepts both lengths. The order of adds fixes list indexes, which
     * getCurrentTheme's fallback relies on.
     */
    private void initThemes() {
        // 1. Warm (eye protection)
        themes.add(new ThemePalette(
                1,
                "الوضع الدافئ (حماية العين 🌅)",
                "ألوان كهرمانية ناعمة بدون إشعاع أزرق لإراحة العين أثناء الليل",
                Color.parseColor("#D97706"), // Primary
                Color.parseColor("#F59E0B"), // Accent
                Color.parseColor("#120B06"), // BG
                Color.parseColor("#B3291507"), // Card Start
                Color.parseColor("#CC180C03")  // Card End
        ));

        // 2. Calm night blue (default)
        themes.add(new ThemePalette(
                2,
                "الأزرق الليلي الهادئ 🌌",
                "أزرق ياقوتي مهدئ مع شاشات OLED السوداء الملكية",
                Color.parseColor("#0284C7"), // Primary
                Color.parseColor("#38BDF8"), // Accent
                Color.parseColor("#060A14"), // BG
                Color.parseColor("#B30D1E36"), // Card Start
                Color.parseColor("#CC060D18")  // Card End
        ));

        // 3. Natural emerald green
        themes.add(new ThemePalette(
                3,
                "الأخضر الزمردي الطبيعي 🌲",
                "ألوان طبيعية مريحة للأعصاب والنظر لفترات طويلة",
                Color.parseColor("#059669"), // Primary
                Color.parseColor("#10B981"), // Accent
                Color.parseColor("#05110A"), // BG
                Color.parseColor("#B30E2619"), // Card Start
                Color.parseColor("#CC06140D")  // Card End
        ));

        // 4. Soft royal purple
        themes.add(new ThemePalette(
                4,
                "الأرجواني الملكي الناعم 🔮",
                "تدرجات بنفسجية هادئة وفخمة تعطي راحة وشياكة فائقة",
                Color.parseColor("#7C3AED"), // Primary
                Color.parseColor("#C084FC"), // Accent
                Color.parseColor("#0E0716"), // BG
                Color.parseColor("#B325103A"), // Card Start
                Color.parseColor("#CC0E0517")  // Card End
        ));
    }

    public List<ThemePalette> getThemes() {
        // Returns the live backing list, not a copy. The dialog's adapter is handed this same
        // list, so any change a caller makes here alters what the dialog shows.
        return themes;
    }

    public ThemePalette getCurrentTheme() {
        // Reading preferences on each call, with no cached field, lets a setTheme be seen by the
        // very next call. When nothing is stored, id 2 is used.
        int activeId = prefs.getInt(KEY_THEME_ID, 2); // Default to the night blue theme (2)
        for (ThemePalette pal : themes) {
            if (pal.getId() == activeId) {
                return pal;
            }
        }
        // Reached when the stored id matches no palette, for example a stored 7. Index 1 holds id
        // 2, so this fallback agrees with the default above.
        return themes.get(1);
    }

    public void setTheme(int themeId) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an immediate getCurrentTheme, as in applyTheme, already sees the new id.
        prefs.edit().putInt(KEY_THEME_ID, themeId).apply();
    }

    /**
     * Dynamically injects the current selected theme hex colors into the views of the Activity.
     */
    public void applyTheme(Activity activity) {
        // A finishing activity is skipped, so nothing is repainted while it closes.
        if (activity == null || activity.isFinishing()) return;
        // The palette is read once, so every view below gets colors from the same palette.
        ThemePalette theme = getCurrentTheme();

        try {
            // Make the root background transparent
            android.view.View root = activity.findViewById(R.id.homeMainContent);
            // Each view is looked up by id and skipped when absent. The method can therefore be
            // called on any activity, and it paints only the ids that activity has.
            if (root != null) {
                root.setBackgroundColor(Color.TRANSPARENT);
            }

            // Card backgrounds & strokes
            android.view.View cardLiveTv = activity.findViewById(R.id.cardLiveTv);
            if (cardLiveTv != null) {
                // All three cards get the same gradient with an accent stroke. Each call builds
                // its own drawable, so the cards share no drawable state.
                applyCardGradient(cardLiveTv, theme.getCardStartColor(), theme.getCardEndColor(), theme.getAccentColor());
            }

            android.view.View cardMovies = activity.findViewById(R.id.cardMovies);
            if (cardMovies != null) {
                applyCardGradient(cardMovies, theme.getCardStartColor(), theme.getCardEndColor(), theme.getAccentColor());
            }

            android.view.View cardSeries = activity.findViewById(R.id.cardSeries);
            if (cardSeries != null) {
                applyCardGradient(cardSeries, theme.getCardStartColor(), theme.getCardEndColor(), theme.getAccentColor());
            }

            // Apply accent colored texts
            TextView tvClock = activity.findViewById(R.id.tvHomeClock);
            if (tvClock != null) {
                tvClock.setTextColor(theme.getAccentColor());
            }

            TextView tvSettingsBtn = activity.findViewById(R.id.tvHeaderSettings);
            if (tvSettingsBtn != null) {
                tvSettingsBtn.setTextColor(theme.getAccentColor());
            }
        } catch (Throwable e) {
            // Safe fail
        }
    }

    /**
     * Draws a top-left to bottom-right gradient with rounded corners and an outline. Sizes are
     * given in dp and multiplied by density: at density 2.0 the radius is 36 px and the stroke 4
     * px.
     */
    private void applyCardGradient(android.view.View view, int startColor, int endColor, int strokeColor) {
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor}
        );
        float radius = 18 * view.getResources().getDisplayMetrics().density;
        gd.setCornerRadius(radius);
        // The cast truncates, so at density 0.75 the stroke is 1 px (1.5 rounded down), and at 1.5
        // it is 3 px.
        int strokeWidth = (int) (2 * view.getResources().getDisplayMetrics().density);
        gd.setStroke(strokeWidth, strokeColor);
        view.setBackground(gd);
    }

    /**
     * Displays a tv-friendly dialog for choosing from the themes list.
     */
    public void showThemeDialog(Activity activity) {
        // Opens the same dialog with no callback.
        showThemeDialog(activity, null);
    }

    /**
     * A listener is called after each row pick and again on apply, so it can receive the same
     * palette twice.
     */
    public interface OnThemeSelectedListener {
        void onThemeSelected(ThemePalette theme);
    }

    /**
     * Each row pick already stores and applies its palette. Close only dismisses the dialog, so
     * the last previewed palette stays active after closing.
     */
    public void showThemeDialog(Activity activity, final OnThemeSelectedListener listener) {
        if (activity == null || activity.isFinishing()) return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        android.view.View v = LayoutInflater.from(activity).inflate(R.layout.dialog_theme, null);
        dialog.setContentView(v);
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Sizes the window in pixels. A 1920 px wide screen at density 2 gives min(1766, 880)
            // = 880, and a 720 px screen at density 2 gives min(662, 880) = 662.
            float density = activity.getResources().getDisplayMetrics().density;
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Limit width to 92% of screen width or max 440dp (whichever is smaller)
            int maxWidth = (int) (440 * density);
            int desiredWidth = Math.min((int) (screenWidth * 0.92f), maxWidth);
            dialog.getWindow().setLayout(desiredWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        RecyclerView rvThemes = v.findViewById(R.id.rvThemes);
        Button btnApply = v.findViewById(R.id.btnThemeApply);
        Button btnClose = v.findViewById(R.id.btnThemeClose);

        // A one-element array lets the lambdas below, which may only capture effectively final
        // locals, replace the current pick.
        final ThemePalette[] selectedTheme = {getCurrentTheme()};

        rvThemes.setLayoutManager(new LinearLayoutManager(activity));
        // Lets rows take focus before the list itself, so D-pad focus lands on an item.
        rvThemes.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // This callback runs from a row click, after the adapter has already moved its own
        // selection to this palette.
        final ThemeAdapter adapter = new ThemeAdapter(themes, selectedTheme[0], theme -> {
            // Live Preview Changes immediately
            selectedTheme[0] = theme;
            // The id is stored before applyTheme because applyTheme reads the preference, not this
            // palette.
            setTheme(theme.getId());
            applyTheme(activity); // Immediately update the background and cards!
            
            if (listener != null) {
                listener.onThemeSelected(theme);
            }
            try {
                // Update apply button primary color to match preview!
                btnApply.setBackgroundColor(theme.getPrimaryColor());
            } catch (Throwable ignored) {}
        });
        rvThemes.setAdapter(adapter);

        // The button starts in the stored palette's primary color and is recolored on each
        // preview.
        btnApply.setBackgroundColor(selectedTheme[0].getPrimaryColor());
        btnApply.setOnClickListener(view -> {
            // The id is usually already stored by a preview. Storing it again covers the case
            // where the dialog opened and the user pressed apply with no row picked.
            setTheme(selectedTheme[0].getId());
            applyTheme(activity);
            Toast.makeText(activity, "تم تفعيل " + selectedTheme[0].getName() + " بنجاح", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            if (listener != null) {
                listener.onThemeSelected(selectedTheme[0]);
            }
        });

        // Buttons focus elevations on TV
        android.view.View.OnFocusChangeListener focusListener = (view, hasFocus) -> {
            if (hasFocus) {
                view.animate().scaleX(1.06f).scaleY(1.06f).translationZ(10f).setDuration(100).start();
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(100).start();
            }
        };
        btnApply.setOnFocusChangeListener(focusListener);
        btnClose.setOnFocusChangeListener(focusListener);

        btnClose.setOnClickListener(view -> dialog.dismiss());

        // The dialog is shown first so the list can lay out before the posted focus request below
        // runs.
        dialog.show();

        // Focus on the currently selected theme item
        rvThemes.post(() -> {
            // This runs after the list's first layout pass. If the matching row has no view holder
            // yet, findViewHolderForAdapterPosition returns null and focus is left where the
            // system put it.
            int focusPos = 0;
            for (int i = 0; i < themes.size(); i++) {
                if (themes.get(i).getId() == selectedTheme[0].getId()) {
                    focusPos = i;
                    break;
                }
            }
            RecyclerView.ViewHolder holder = rvThemes.findViewHolderForAdapterPosition(focusPos);
            if (holder != null && holder.itemView != null) {
                holder.itemView.requestFocus();
            }
        });
    }

    /**
     * Themes listing adapter
     */
    private static class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ViewHolder> {
        /**
         * The same list object the manager owns. The adapter only reads it.
         */
        private final List<ThemePalette> items;
        /**
         * Changed on each row click, and read both when binding and when a row loses focus, so
         * check marks and tints follow the latest pick.
         */
        private ThemePalette selected;
        private final OnSelectListener onSelect;

        interface OnSelectListener {
            void onSelect(ThemePalette palette);
        }

        ThemeAdapter(List<ThemePalette> items, ThemePalette selected, OnSelectListener onSelect) {
            this.items = items;
            this.selected = selected;
            this.onSelect = onSelect;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            android.view.View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme_palette, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each bind rebuilds the swatch, the background and the listeners for this row, so a
            // recycled view keeps nothing from its previous item.
            ThemePalette item = items.get(position);
            holder.tvName.setText(item.getName());
            holder.tvName.setTextColor(item.getAccentColor());
            holder.tvDesc.setText(item.getDescription());

            // Render swatch circle
            GradientDrawable swatchDrawable = new GradientDrawable();
            swatchDrawable.setShape(GradientDrawable.OVAL);
            swatchDrawable.setColor(item.getPrimaryColor());
            // This stroke width of 3 is in raw pixels, unlike the density-scaled widths used for
            // the row background.
            swatchDrawable.setStroke(3, item.getAccentColor());
            holder.viewSwatch.setBackground(swatchDrawable);

            // Set checked
            boolean isSelected = (item.getId() == selected.getId());
            // Only the row whose id equals the adapter's selection is checked, so exactly one row
            // shows as picked.
            holder.rbSelected.setChecked(isSelected);

            // Background tint
            float density = holder.itemView.getResources().getDisplayMetrics().density;
            GradientDrawable bgDraw = new GradientDrawable();
            bgDraw.setCornerRadius(10 * density);
            if (isSelected) {
                // Builds a translucent primary color. Integer.toHexString of an opaque color gives
                // eight digits, substring(2) drops the alpha pair, and "33" is put in front:
                // #0284C7 becomes "ff0284c7", then "0284c7", then "#330284c7". This needs an alpha
                // byte of at least 0x10 so the string has eight digits.
                bgDraw.setColor(Color.parseColor("#33" + Integer.toHexString(item.getPrimaryColor()).substring(2)));
                bgDraw.setStroke((int)(1.5f * density), item.getAccentColor());
            } else {
                // Unselected rows share one fixed tint that does not depend on their palette.
                bgDraw.setColor(Color.parseColor("#1A0D1E36"));
            }
            holder.itemView.setBackground(bgDraw);

            // Interactive TV focus
            holder.itemView.setFocusable(true);
            holder.itemView.setClickable(true);
            // On focus gain the row is drawn with a stronger "44" tint and a 2.5 dp stroke. On
            // focus loss the bind-time look is rebuilt, checking the selection again because it
            // may have changed since this row was bound.
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    // Scale up on TV focus
                    view.animate().scaleX(1.04f).scaleY(1.04f).translationZ(12f).setDuration(100).start();
                    GradientDrawable focusDraw = new GradientDrawable();
                    focusDraw.setColor(Color.parseColor("#44" + Integer.toHexString(item.getPrimaryColor()).substring(2)));
                    focusDraw.setCornerRadius(10 * density);
                    focusDraw.setStroke((int)(2.5f * density), item.getAccentColor());
                    view.setBackground(focusDraw);
                } else {
                    // Scale back
                    view.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(100).start();
                    boolean itemIsSelected = (item.getId() == selected.getId());
                    GradientDrawable defDraw = new GradientDrawable();
                    defDraw.setCornerRadius(10 * density);
                    if (itemIsSelected) {
                        defDraw.setColor(Color.parseColor("#33" + Integer.toHexString(item.getPrimaryColor()).substring(2)));
                        defDraw.setStroke((int)(1.5f * density), item.getAccentColor());
                    } else {
                        defDraw.setColor(Color.parseColor("#1A0D1E36"));
                    }
                    view.setBackground(defDraw);
                }
            });

            // Handle DPAD center and Click interactions smoothly
            holder.itemView.setOnKeyListener((view, keyCode, event) -> {
                // Turns center and enter key-down events into a click, so remote presses select a
                // row. Returning true consumes the key-down, and every other event is left to the
                // default handling.
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN &&
                        (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                                keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                                keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    view.performClick();
                    return true;
                }
                return false;
            });

            holder.itemView.setOnClickListener(view -> {
                // The old id is saved before the selection changes, so its row can be found and
                // redrawn without its check mark.
                int oldId = selected.getId();
                selected = item;

                // Notify changed rows directly by looking up list indices
                int oldPos = -1;
                // A linear search by id over the short list. oldPos stays -1 when no row matches.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getId() == oldId) {
                        oldPos = i;
                        break;
                    }
                }

                // getAdapterPosition returns NO_POSITION for a holder that is being removed, and
                // in that case the new row is not notified.
                int newPos = holder.getAdapterPosition();

                if (oldPos != -1) {
                    // Rebinding the old and the new row moves the check mark and tint. When the
                    // same row is clicked again, both calls hit one position.
                    notifyItemChanged(oldPos);
                }
                if (newPos != RecyclerView.NO_POSITION) {
                    notifyItemChanged(newPos);
                }

                // Call listener onSelect (which triggers real-time preview!)
                onSelect.onSelect(item);
                // The toast names the picked palette on every click, including a repeated click on
                // the current row.
                Toast.makeText(view.getContext(), "تم اختيار: " + item.getName(), Toast.LENGTH_SHORT).show();
                
                // Keep focus on this item after rebinding to prevent focus loss
                view.post(() -> {
                    // notifyItemChanged can rebind or detach this view, so focus is requested
                    // after that settles, and only if the view is still in a window.
                    if (view.isAttachedToWindow()) {
                        view.requestFocus();
                    }
                });
            });
        }

        @Override
        public int getItemCount() {
            // Always four here, because items is the manager's list.
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            android.view.View viewSwatch;
            TextView tvName;
            TextView tvDesc;
            RadioButton rbSelected;

            /**
             * Looks up the four child views once per holder, so binding avoids repeated
             * findViewById calls.
             */
            ViewHolder(android.view.View itemView) {
                super(itemView);
                viewSwatch = itemView.findViewById(R.id.viewThemeSwatch);
                tvName = itemView.findViewById(R.id.tvThemeName);
                tvDesc = itemView.findViewById(R.id.tvThemeDesc);
                rbSelected = itemView.findViewById(R.id.rbThemeSelected);
            }
        }
    }

    /**
     * Data model class for a single color palette
     */
    public static class ThemePalette implements Serializable {
        /**
         * All fields are final and set once in the constructor, so a palette never changes after
         * it is built.
         */
        private final int id;
        private final String name;
        private final String description;
        private final int primaryColor;
        private final int accentColor;
        private final int bgColor;
        private final int cardStartColor;
        private final int cardEndColor;

        public ThemePalette(int id, String name, String description, int primaryColor, int accentColor, int bgColor, int cardStartColor, int cardEndColor) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.primaryColor = primaryColor;
            this.accentColor = accentColor;
            this.bgColor = bgColor;
            this.cardStartColor = cardStartColor;
            this.cardEndColor = cardEndColor;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getPrimaryColor() {
            return primaryColor;
        }

        public int getAccentColor() {
            return accentColor;
        }

        public int getBgColor() {
            return bgColor;
        }

        public int getCardStartColor() {
            return cardStartColor;
        }

        public int getCardEndColor() {
            return cardEndColor;
        }
    }
}
