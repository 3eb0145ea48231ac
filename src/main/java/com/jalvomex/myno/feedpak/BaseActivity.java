package com.jalvomex.myno.feedpak;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvomex.myno.feedpak.util.FontScaleManager;
import com.jalvomex.myno.feedpak.util.LocaleManager;
import com.jalvomex.myno.feedpak.util.ThemeManager;

/**
 * Base activity that applies the saved theme from ThemeManager.
 * Also applies the locale and font scale when the base context is attached.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Apply locale first (language/RTL), then font scale on top.
        Context context = LocaleManager.applyLocale(newBase);
        context = FontScaleManager.applyFontScale(context);
        // The activity's resources then reflect both the locale and the font scale.
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance(this).applyTheme(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Also covers content set through setContentView overloads not overridden here.
        FontScaleManager.applyIphoneFontToView(getWindow().getDecorView());
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Runs after super so the newly inflated views are already under the decor view; repeats
        // on every layout change.
        FontScaleManager.applyIphoneFontToView(getWindow().getDecorView());
    }

}
