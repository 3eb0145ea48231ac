/*
 * Builds and shows two modal dialogs over a caller's Activity: a settings panel and a list of
 * offline video downloads reached from it. showSettingsDialog inflates the settings layout, sizes
 * its window, then wires each row to ThemeManager, LocaleManager, SpeedTestManager,
 * FontScaleManager or showDownloadsDialog. Font percent, language and font-style changes are saved
 * at once, and a restart is then requested through the caller's Runnable, or by recreating the
 * activity when none is given. Steps that restart on their own clear the dismiss listener before
 * dismissing, so one change never triggers two restarts. showDownloadsDialog reads
 * VodDownloadManager's list once and backs a RecyclerView adapter with it; deletions remove
 * entries from that same list.
 */
package com.jalvomex.myno.feedpak.util;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.R;
import com.jalvomex.myno.feedpak.vod.VodDownloadManager;
import com.jalvomex.myno.feedpak.vod.VodPlayerActivity;

public class SettingsDialogHelper {

    /**
     * Returns without doing anything when the activity is null or finishing, because showing a
     * dialog on a finishing window can fail. The Runnable may be null; every restart path then
     * falls back to activity.recreate().
     */
    public static void showSettingsDialog(android.app.Activity activity, Runnable onRestartNeeded) {
        if (activity == null || activity.isFinishing()) return;

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            boolean isTV = DeviceUtils.isTvOrTablet(activity);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // The width is a fraction of the screen's pixel width, cast down to an int. A 1080 px
            // phone gets 1080 × 0.92 = 993.6, so 993 px; a 1920 px TV or tablet gets 1920 × 0.55 =
            // 1056 px. Height wraps the content.
            lp.width = (int) (metrics.widthPixels * (isTV ? 0.55f : 0.92f));
            lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        // Runs after setContentView so the inflated views exist and the custom font reaches them.
        FontScaleManager.applyIphoneFontToView(dialog.findViewById(android.R.id.content));

        // Close button
        View btnClose = dialog.findViewById(R.id.btnCloseSettings);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        // Setup Theme
        View btnSettingTheme = dialog.findViewById(R.id.btnSettingTheme);
        TextView tvCurrentThemeName = dialog.findViewById(R.id.tvCurrentThemeName);
        if (tvCurrentThemeName != null) {
            // Shows the active theme's name as it was when the dialog opened; it is not refreshed
            // later.
            tvCurrentThemeName.setText(ThemeManager.getInstance(activity).getCurrentTheme().getName());
        }
        if (btnSettingTheme != null) {
            btnSettingTheme.setOnClickListener(v -> {
                // Dismissing first fires the dismiss listener, so a font percent changed earlier
                // in this session is applied before the theme dialog opens.
                dialog.dismiss();
                ThemeManager.getInstance(activity).showThemeDialog(activity);
            });
        }

        // Setup Language (6 languages)
        highlightActiveLanguage(activity, dialog);

        setupLanguageButton(activity, dialog, R.id.btnLangArabic, "ar", onRestartNeeded);
        setupLanguageButton(activity, dialog, R.id.btnLangEnglish, "en", onRestartNeeded);
        setupLanguageButton(activity, dialog, R.id.btnLangFrench, "fr", onRestartNeeded);
        setupLanguageButton(activity, dialog, R.id.btnLangKurdish, "ku", onRestartNeeded);
        setupLanguageButton(activity, dialog, R.id.btnLangPersian, "fa", onRestartNeeded);
        setupLanguageButton(activity, dialog, R.id.btnLangSpanish, "es", onRestartNeeded);

        // Setup SpeedTest
        View btnSettingSpeedTest = dialog.findViewById(R.id.btnSettingSpeedTest);
        if (btnSettingSpeedTest != null) {
            btnSettingSpeedTest.setOnClickListener(v -> {
                dialog.dismiss();
                SpeedTestManager.showSpeedTestDialog(activity);
            });
        }

        // Font Scale
        int[] currentFontPercent = {FontScaleManager.getFontScalePercent(activity)};
        int initialFontPercent = currentFontPercent[0];
        TextView tvFontScaleValue = dialog.findViewById(R.id.tvFontScaleValue);
        View btnFontMinus = dialog.findViewById(R.id.btnFontMinus);
        View btnFontPlus = dialog.findViewById(R.id.btnFontPlus);
        View btnApplyFontScale = dialog.findViewById(R.id.btnApplyFontScale);

        if (tvFontScaleValue != null) {
            tvFontScaleValue.setText(currentFontPercent[0] + "%");
        }

        if (btnFontMinus != null) {
            btnFontMinus.setOnClickListener(v -> {
                // The bound check stops further steps at the minimum; pressing minus there does
                // nothing. Each accepted step is saved at once, not only when Apply is pressed.
                if (currentFontPercent[0] > FontScaleManager.MIN_FONT_PERCENT) {
                    currentFontPercent[0] -= FontScaleManager.STEP_FONT_PERCENT;
                    FontScaleManager.setFontScalePercent(activity, currentFontPercent[0]);
                    if (tvFontScaleValue != null) tvFontScaleValue.setText(currentFontPercent[0] + "%");
                }
            });
        }

        if (btnFontPlus != null) {
            btnFontPlus.setOnClickListener(v -> {
                // Mirrors the minus button: no step past MAX_FONT_PERCENT. For example, from 100
                // with a step of 10, one press saves and shows 110%.
                if (currentFontPercent[0] < FontScaleManager.MAX_FONT_PERCENT) {
                    currentFontPercent[0] += FontScaleManager.STEP_FONT_PERCENT;
                    FontScaleManager.setFontScalePercent(activity, currentFontPercent[0]);
                    if (tvFontScaleValue != null) tvFontScaleValue.setText(currentFontPercent[0] + "%");
                }
            });
        }

        if (btnApplyFontScale != null) {
            btnApplyFontScale.setOnClickListener(v -> {
                // The value is saved again even if unchanged. The dismiss listener is cleared
                // first so dismiss() does not restart a second time after this handler does.
                FontScaleManager.setFontScalePercent(activity, currentFontPercent[0]);
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                if (onRestartNeeded != null) {
                    onRestartNeeded.run();
                } else {
                    activity.recreate();
                }
            });
        }

        // Runs on every dismissal, including the dismiss() calls from the theme, speed test and
        // downloads buttons. Apply, the language buttons and the iPhone font toggle restart by
        // themselves, so they remove it first. If the percent differs from the value at open
        // time, it is saved again and the restart callback runs, or the activity is recreated.
        dialog.setOnDismissListener(d -> {
            if (currentFontPercent[0] != initialFontPercent) {
                FontScaleManager.setFontScalePercent(activity, currentFontPercent[0]);
                if (onRestartNeeded != null) {
                    onRestartNeeded.run();
                } else {
                    activity.recreate();
                }
            }
        });

        // Iphone Font
        View btnSettingIphoneFont = dialog.findViewById(R.id.btnSettingIphoneFont);
        TextView tvIphoneFontStatus = dialog.findViewById(R.id.tvIphoneFontStatus);
        android.widget.ImageView ivIphoneFontCheck = dialog.findViewById(R.id.ivIphoneFontCheck);

        // Read once to draw the initial state; the click handler reads the stored value again
        // instead of this local, so repeated taps keep toggling correctly.
        boolean isIphoneFont = FontScaleManager.isIphoneFontEnabled(activity);
        updateIphoneFontUi(activity, tvIphoneFontStatus, ivIphoneFontCheck, isIphoneFont);

        if (btnSettingIphoneFont != null) {
            btnSettingIphoneFont.setOnClickListener(v -> {
                // Flips the stored flag, redraws the row, and shows a toast.
                boolean newState = !FontScaleManager.isIphoneFontEnabled(activity);
                FontScaleManager.setIphoneFontEnabled(activity, newState);
                updateIphoneFontUi(activity, tvIphoneFontStatus, ivIphoneFontCheck, newState);
                Toast.makeText(activity, newState ? "تم تفعيل خط الآيفون SF Pro" : "تم إلغاء خط الآيفون", Toast.LENGTH_SHORT).show();
                // A restart is requested only when a callback exists. With no callback the dialog
                // stays open and no recreate happens, so the change takes effect on a later
                // restart, and the dismiss listener stays in place.
                if (onRestartNeeded != null) {
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    onRestartNeeded.run();
                }
            });
        }

        // Offline Downloads
        View btnSettingDownloads = dialog.findViewById(R.id.btnSettingDownloads);
        TextView tvDownloadsCount = dialog.findViewById(R.id.tvDownloadsCount);
        // Counted once when the dialog opens; deletions made later in the downloads dialog do not
        // update this text.
        int downloadsCount = VodDownloadManager.getInstance(activity).getAllDownloads().size();
        // With zero downloads the label keeps whatever text the layout gives it.
        if (tvDownloadsCount != null && downloadsCount > 0) {
            tvDownloadsCount.setText(downloadsCount + " " + activity.getString(R.string.channels_count).replace("قناة", "").trim() + " " + activity.getString(R.string.settings_downloads_desc));
        }
        if (btnSettingDownloads != null) {
            btnSettingDownloads.setOnClickListener(v -> {
                dialog.dismiss();
                showDownloadsDialog(activity);
            });
        }

        dialog.show();
    }

    /**
     * Sets the status text, its color, the check icon and its tint from one boolean. Either view
     * may be null and is then skipped.
     */
    private static void updateIphoneFontUi(android.app.Activity activity, TextView tvStatus, android.widget.ImageView ivCheck, boolean enabled) {
        if (tvStatus != null) {
            tvStatus.setText(activity.getString(enabled ? R.string.settings_iphone_font_desc : R.string.settings_iphone_font_disabled));
            tvStatus.setTextColor(Color.parseColor(enabled ? "#34d399" : "#94a3b8"));
        }
        if (ivCheck != null) {
            ivCheck.setImageResource(enabled ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);
            ivCheck.setColorFilter(Color.parseColor(enabled ? "#10b981" : "#64748b"));
        }
    }

    /**
     * Buttons missing from the layout get no listener. The locale is stored before the dismiss
     * listener is cleared and the dialog closed, so the restart that follows loads the new
     * language, and a pending font change is not handled by the listener.
     */
    private static void setupLanguageButton(android.app.Activity activity, Dialog dialog, int viewId, String langCode, Runnable onRestartNeeded) {
        View view = dialog.findViewById(viewId);
        if (view == null) return;
        view.setOnClickListener(v -> {
            LocaleManager.setLocale(activity, langCode);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            // Shown before the restart so the confirmation appears even while the activity is
            // being recreated.
            Toast.makeText(activity, "تم تغيير اللغة إلى " + LocaleManager.getLanguageDisplayName(langCode), Toast.LENGTH_SHORT).show();
            if (onRestartNeeded != null) {
                onRestartNeeded.run();
            } else {
                activity.recreate();
            }
        });
    }

    /**
     * Colors the button whose code matches the stored language and sets a highlight background on
     * it. The others only get white text; their backgrounds are not reset.
     */
    private static void highlightActiveLanguage(android.app.Activity activity, Dialog dialog) {
        String currentLang = LocaleManager.getLanguage(activity);
        // langIds and langCodes are parallel arrays: entry i of one matches entry i of the other,
        // so both must keep the same order and length as the setupLanguageButton calls.
        int[] langIds = {
            R.id.btnLangArabic,
            R.id.btnLangEnglish,
            R.id.btnLangFrench,
            R.id.btnLangKurdish,
            R.id.btnLangPersian,
            R.id.btnLangSpanish
        };
        String[] langCodes = {
            "ar",
            "en",
            "fr",
            "ku",
            "fa",
            "es"
        };

        for (int i = 0; i < langIds.length; i++) {
            TextView tv = dialog.findViewById(langIds[i]);
            if (tv != null) {
                // equalsIgnoreCase returns false for a null argument, so if no language is stored,
                // every button is drawn as not current.
                boolean isCurrent = langCodes[i].equalsIgnoreCase(currentLang);
                if (isCurrent) {
                    tv.setTextColor(Color.parseColor("#38bdf8"));
                    tv.setBackgroundResource(R.drawable.bg_tv_action_btn); // selected layout style
                } else {
                    tv.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Same guard and window setup as the settings dialog, with slightly wider fractions: a 1080 px
     * phone gets 1080 × 0.94 = 1015.2, so 1015 px.
     */
    public static void showDownloadsDialog(android.app.Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_downloads);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            boolean isTV = DeviceUtils.isTvOrTablet(activity);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            lp.width = (int) (metrics.widthPixels * (isTV ? 0.60f : 0.94f));
            lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        View btnClose = dialog.findViewById(R.id.btnCloseDownloads);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        RecyclerView rv = dialog.findViewById(R.id.rvDownloadsList);
        TextView tvEmpty = dialog.findViewById(R.id.tvEmptyDownloads);

        // The adapter reads and deletes from this list directly, so the rows always follow it.
        java.util.List<VodDownloadManager.DownloadItem> downloads = VodDownloadManager.getInstance(activity).getAllDownloads();

        // Either the empty message or the list is visible, never both. Each view is null-checked
        // on its own.
        if (downloads.isEmpty()) {
            if (tvEmpty != null) tvEmpty.setVisibility(View.VISIBLE);
            if (rv != null) rv.setVisibility(View.GONE);
        } else {
            if (tvEmpty != null) tvEmpty.setVisibility(View.GONE);
            if (rv != null) {
                rv.setVisibility(View.VISIBLE);
                rv.setLayoutManager(new LinearLayoutManager(activity));
                rv.setAdapter(new RecyclerView.Adapter<DownloadsViewHolder>() {
                    @NonNull
                    @Override
                    public DownloadsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        // Inflated with the parent but not attached (false), so the row's layout
                        // params come from the RecyclerView and the adapter controls when it is
                        // attached.
                        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
                        return new DownloadsViewHolder(v);
                    }

                    @Override
                    public void onBindViewHolder(@NonNull DownloadsViewHolder holder, int position) {
                        VodDownloadManager.DownloadItem item = downloads.get(position);
                        // A null title falls back to a fixed label.
                        holder.tvTitle.setText(item.title != null ? item.title : "فيديو");
                        
                        // File existence is checked at bind time and captured in exists, which the
                        // play handler uses later. A null path counts as missing.
                        java.io.File f = item.localPath != null ? new java.io.File(item.localPath) : null;
                        boolean exists = f != null && f.exists();

                        String sizeStr = "جاري التحميل أو مكتمل في النظام";
                        if (exists) {
                            // Bytes divided by 1,048,576 and shown with one decimal in US format.
                            // A 52,428,800-byte file gives 50.0 MB. A missing file keeps the
                            // default text.
                            double sizeMb = f.length() / (1024.0 * 1024.0);
                            sizeStr = String.format(java.util.Locale.US, "%.1f MB", sizeMb);
                        }

                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", java.util.Locale.US);
                        // A timestamp of zero or less is replaced by the current time, so such
                        // rows show when they were drawn.
                        String dateStr = sdf.format(new java.util.Date(item.timestamp > 0 ? item.timestamp : System.currentTimeMillis()));

                        holder.tvDetails.setText(sizeStr + " • " + dateStr);

                        holder.btnPlay.setOnClickListener(v -> {
                            if (exists) {
                                Intent intent = new Intent(activity, VodPlayerActivity.class);
                                intent.putExtra("stream_url", android.net.Uri.fromFile(f).toString());
                                intent.putExtra("title", item.title);
                                activity.startActivity(intent);
                                dialog.dismiss();
                            } else {
                                Toast.makeText(activity, "جاري اكتمال التنزيل عبر مدير تنزيلات الجهاز", Toast.LENGTH_SHORT).show();
                            }
                        });

                        holder.btnDelete.setOnClickListener(v -> {
                            // The manager deletes the download by its id, then the entry is
                            // removed from the adapter's list at the position captured at bind
                            // time. notifyDataSetChanged rebinds every row, so each handler gets
                            // the new positions.
                            VodDownloadManager.getInstance(activity).deleteDownload(item.downloadId);
                            downloads.remove(position);
                            notifyDataSetChanged();
                            // When the last entry is deleted, the view switches to the empty
                            // message, but only if that message view exists.
                            if (downloads.isEmpty() && tvEmpty != null) {
                                tvEmpty.setVisibility(View.VISIBLE);
                                rv.setVisibility(View.GONE);
                            }
                            Toast.makeText(activity, "تم حذف الملف", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public int getItemCount() {
                        // Reads the live list, so the count shrinks as rows are deleted.
                        return downloads.size();
                    }
                });
            }
        }

        dialog.show();
    }

    /**
     * Looks up a row's title, details, play and delete views once when the row is created, so
     * onBindViewHolder can reuse them without searching the layout again.
     */
    private static class DownloadsViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDetails;
        android.widget.ImageView btnPlay, btnDelete;
        public DownloadsViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvDownloadTitle);
            tvDetails = itemView.findViewById(R.id.tvDownloadDetails);
            btnPlay = itemView.findViewById(R.id.btnPlayDownloaded);
            btnDelete = itemView.findViewById(R.id.btnDeleteDownloaded);
        }
    }
}
