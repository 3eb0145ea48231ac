package com.jalvomex.myno.feedpak.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.BaseActivity;
import com.jalvomex.myno.feedpak.R;
import com.jalvomex.myno.feedpak.vod.VodDownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogHelperTest {

    @After
    public void forgetDeviceKind() throws Exception {
        // The dialogs ask DeviceUtils for the device kind, which it caches for the process.
        Field f = DeviceUtils.class.getDeclaredField("sIsTvCached");
        f.setAccessible(true);
        f.set(null, null);
    }

    private Dialog open(Activity activity, AtomicInteger restarts) {
        SettingsDialogHelper.showSettingsDialog(activity, restarts::incrementAndGet);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void choicesAreSavedAndAskForRestart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger restarts = new AtomicInteger();

        open(activity, restarts).findViewById(R.id.btnLangEnglish).performClick();
        assertEquals("en", LocaleManager.getLanguage(activity));
        assertEquals(1, restarts.get());

        Dialog d = open(activity, restarts);
        d.findViewById(R.id.btnFontPlus).performClick();
        assertEquals("110%", ((TextView) d.findViewById(R.id.tvFontScaleValue)).getText().toString());
        assertEquals(110, FontScaleManager.getFontScalePercent(activity));
        d.findViewById(R.id.btnApplyFontScale).performClick();
        assertFalse(d.isShowing());
        shadowOf(Looper.getMainLooper()).idle(); // the dismiss listener runs here
        assertEquals(2, restarts.get()); // once, although Apply also dismisses the dialog

        boolean before = FontScaleManager.isIphoneFontEnabled(activity);
        int r = restarts.get();
        open(activity, restarts).findViewById(R.id.btnSettingIphoneFont).performClick();
        assertEquals(!before, FontScaleManager.isIphoneFontEnabled(activity));
        assertEquals(r + 1, restarts.get());

        open(activity, restarts).findViewById(R.id.btnSettingTheme).performClick();
        Dialog themes = ShadowDialog.getLatestDialog();
        RecyclerView rv = themes.findViewById(R.id.rvThemes);
        shadowOf(Looper.getMainLooper()).idle();
        ThemeManager tm = ThemeManager.getInstance(activity);
        int pick = tm.getThemes().get(0).getId() == tm.getCurrentTheme().getId() ? 1 : 0;
        rv.findViewHolderForAdapterPosition(pick).itemView.performClick();
        themes.findViewById(R.id.btnThemeApply).performClick();
        assertEquals(tm.getThemes().get(pick).getId(), tm.getCurrentTheme().getId());

        // What the restart builds reads the saved language and font scale.
        RuntimeEnvironment.setQualifiers("ar"); // an Arabic device: only the saved choice can make it English
        Activity next = Robolectric.buildActivity(Recreated.class).setup().get();
        assertEquals("en", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Settings", next.getString(R.string.settings_title));
        assertEquals(1.1f, next.getResources().getConfiguration().fontScale, 0.001f);

        // Kurdish (Sorani) is written right to left.
        open(next, restarts).findViewById(R.id.btnLangKurdish).performClick();
        Activity kurdish = Robolectric.buildActivity(Recreated.class).setup().get();
        assertEquals(android.view.View.LAYOUT_DIRECTION_RTL, kurdish.getResources().getConfiguration().getLayoutDirection());
    }

    public static class Recreated extends BaseActivity {
    }

    @Test
    public void downloadsListShowsItemAndDeletesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VodDownloadManager dm = VodDownloadManager.getInstance(activity);
        for (VodDownloadManager.DownloadItem old : dm.getAllDownloads()) dm.deleteDownload(old.downloadId);
        dm.startDownload("Episode 1", "http://127.0.0.1/ep1.mp4", "mp4", true);
        assertEquals(1, dm.getAllDownloads().size());

        open(activity, new AtomicInteger()).findViewById(R.id.btnSettingDownloads).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        RecyclerView rv = list.findViewById(R.id.rvDownloadsList);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        assertEquals("Episode 1", ((TextView) row.itemView.findViewById(R.id.tvDownloadTitle)).getText().toString());

        row.itemView.findViewById(R.id.btnDeleteDownloaded).performClick();
        assertTrue(dm.getAllDownloads().isEmpty());
        assertEquals(android.view.View.VISIBLE, list.findViewById(R.id.tvEmptyDownloads).getVisibility());
    }
}
