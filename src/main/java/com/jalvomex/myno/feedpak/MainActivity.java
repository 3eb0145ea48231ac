/*
 * Runs the home screen: on creation it runs a security check that can end the app, inflates the
 * home layout, wires focus scaling and click navigation on three section cards and the header
 * items, preloads channels through the playlist repository, and plays a 1.9-second splash progress
 * before fading the overlay away. A main-thread handler refreshes the clock and date every 30
 * seconds until onDestroy removes it. lastFocusedSection is shared state: focus and click
 * listeners write it, and onResume and D-pad handling read it to send focus back to the section
 * last used. Once the splash finishes, the automatic Telegram prompt appears at most once per ten
 * hours, with the time kept in shared preferences.
 */
package com.jalvomex.myno.feedpak;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvomex.myno.feedpak.util.AppUpdateManager;
import com.jalvomex.myno.feedpak.util.DeviceUtils;
import com.jalvomex.myno.feedpak.util.PlaylistRepository;
import com.jalvomex.myno.feedpak.util.SettingsDialogHelper;
import com.jalvomex.myno.feedpak.util.SpeedTestManager;
import com.jalvomex.myno.feedpak.util.ThemeManager;
import com.jalvomex.myno.feedpak.util.WeatherManager;
import com.jalvomex.myno.feedpak.vod.VodActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BaseActivity {

    /**
     * Section cards looked up in initViews. Listeners are attached only when a card is non-null,
     * so a layout without one of them still loads.
     */
    private View cardLiveTv, cardMovies, cardSeries;
    private LinearLayout layoutSectionsContainer;
    private TextView tvWeather;
    private TextView tvClock, tvDate;
    /**
     * Holds the section card that last gained focus or was clicked. It stays null until then, and
     * readers fall back to cardLiveTv.
     */
    private View lastFocusedSection = null;

    /**
     * Splash overlay views, driven by startSplashAnimation and hidden when its fade ends.
     */
    private View splashOverlay;
    private ProgressBar pbSplashProgress;
    private TextView tvSplashPercent, tvSplashStatus;

    private PlaylistRepository playlistRepository;

    /**
     * Bound to the main looper so timeRunnable's TextView updates run on the UI thread.
     */
    private final Handler timeHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            updateClockAndDate();
            // Reschedules itself, so after the first post in onCreate the clock refreshes every 30
            // 000 ms until onDestroy removes the callback. With an "hh:mm" format, the minute
            // shown can lag real time by up to 30 seconds.
            timeHandler.postDelayed(this, 30000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 1. تفعيل الحماية البرمجية الأولية Early Security Guard
        com.jalvomex.myno.feedpak.security.SecurityGuard.init(this);

        // 2. تطبيق اتجاه الشاشة المناسب للجهاز قبل إنشاء الواجهة
        DeviceUtils.applyDeviceOrientation(this);

        // 3. إعداد وضع ملء الشاشة وإخفاء أشرطة النظام
        enableImmersiveMode();

        // 4. التحقق من ترخيص النسخة ما لم يكن وضع الحماية معطلاً
        if (com.jalvomex.myno.feedpak.security.SecurityGuard.getActiveSecurityMode(this) != com.jalvomex.myno.feedpak.security.SecurityGuard.SecurityMode.TV_NO_SECURITY_MODE) {
            // Authorization is checked only when the active mode is not TV_NO_SECURITY_MODE. On
            // failure, finishAffinity closes the task's activities, and return skips
            // setContentView so no view lookups run.
            if (!com.jalvomex.myno.feedpak.security.SecurityGuard.isAuthorized(this)) {
                Toast.makeText(this, "⚠️ نسخة غير مصرح بها أو تم العبث بملفات التطبيق!", Toast.LENGTH_LONG).show();
                finishAffinity();
                return;
            }
        }

        // Must come before initViews, because findViewById returns null until a layout is set.
        setContentView(R.layout.activity_home);

        // Catching Throwable keeps the activity alive, but a failure skips every later step in
        // this block. For example, if setupFocusEffects throws, no click listeners are attached
        // and no intro sound plays.
        try {
            initViews();
            setupFocusEffects();
            setupListeners();
            playIntroSound();
        } catch (Throwable e) {
            // Keep app open even if some UI elements fail
        }

        // Kept in its own try so a preload failure still lets the splash, weather, clock and
        // update check run. loadChannels is called with null.
        try {
            playlistRepository = new PlaylistRepository(this);
            playlistRepository.loadInitialChannels();
            
            // تحميل مسبق للقنوات
            playlistRepository.loadChannels(null);
        } catch (Throwable e) {
            // Ignore preloading errors
        }

        // The clock is filled at once by updateClockAndDate, and timeRunnable is first posted 30 s
        // later to continue the refresh.
        try {
            startSplashAnimation();
            loadBaghdadWeather();
            updateClockAndDate();
            timeHandler.postDelayed(timeRunnable, 30000);

            // Check for app updates
            AppUpdateManager updateManager = new AppUpdateManager(this);
            updateManager.checkForUpdates(false);

            // Apply the current theme
            ThemeManager.getInstance(this).applyTheme(this);
        } catch (Throwable e) {
            // Ignore startup visual errors
        }
    }

    /**
     * Enables immersive full-screen mode, hiding the status and navigation bars,
     * allowing layout into the display cutout and keeping the screen on.
     */
    private void enableImmersiveMode() {
        // Cutout mode exists only from API 28, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // These flags are re-applied from onWindowFocusChanged, onConfigurationChanged and
        // onResume, because the system can clear them and show the bars again. The sticky flag
        // lets a swipe reveal the bars only briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // إخفاء شريط التنقل
                | View.SYSTEM_UI_FLAG_FULLSCREEN      // إخفاء شريط الحالة بالكامل
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // إظهار الأشرطة مؤقتاً عند السحب
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus re-hides the bars, for example after a dialog on top of this activity
        // closes.
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    /**
     * Any id missing from the layout leaves its field null. Later code null-checks these fields
     * before using them.
     */
    private void initViews() {
        tvWeather = findViewById(R.id.tvHomeWeather);
        tvClock = findViewById(R.id.tvHomeClock);
        tvDate = findViewById(R.id.tvHomeDate);

        layoutSectionsContainer = findViewById(R.id.layoutSectionsContainer);
        cardLiveTv = findViewById(R.id.cardLiveTv);
        cardMovies = findViewById(R.id.cardMovies);
        cardSeries = findViewById(R.id.cardSeries);

        splashOverlay = findViewById(R.id.homeSplashOverlay);
        pbSplashProgress = findViewById(R.id.homeSplashProgressBar);
        tvSplashPercent = findViewById(R.id.tvHomeSplashPercent);
        tvSplashStatus = findViewById(R.id.tvHomeSplashStatus);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-apply immersive mode so the system bars remain hidden
        // after a configuration change such as rotation.
        enableImmersiveMode();
    }

    private void setupFocusEffects() {
        View btnHeaderSettings = findViewById(R.id.btnHeaderSettings);
        View btnHeaderTelegram = findViewById(R.id.btnHeaderTelegram);
        
        // إضافة عنصر الطقس لقائمة عناصر تأثير التركيز
        View layoutWeather = findViewById(R.id.layoutHomeWeather);

        // The array may hold nulls for missing views, and the loop skips them.
        View[] focusables = {cardLiveTv, cardMovies, cardSeries, btnHeaderSettings, btnHeaderTelegram, layoutWeather};
        for (View v : focusables) {
            if (v != null) {
                v.setOnFocusChangeListener((view, hasFocus) -> {
                    // Track the last focused card in the main sections layout
                    if (hasFocus && (view == cardLiveTv || view == cardMovies || view == cardSeries)) {
                        // Only the three section cards are remembered; header items and weather
                        // never become the return target.
                        lastFocusedSection = view;
                    }

                    // Cancelling the running animation stops a quick focus change from leaving the
                    // view partly scaled by the earlier animation.
                    view.animate().cancel();
                    if (hasFocus) {
                        // Focus grows the view to 105% with 15 elevation over 120 ms. Losing focus
                        // restores 100% and zero elevation over 100 ms.
                        view.animate().scaleX(1.05f).scaleY(1.05f).translationZ(15f).setDuration(120).setInterpolator(new DecelerateInterpolator()).start();
                    } else {
                        view.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(100).start();
                    }
                });
            }
        }

        // تحديد التركيز الأولي على بطاقة البث المباشر في التلفاز والأجهزة اللوحية
        if (DeviceUtils.isTvOrTablet(this)) {
            if (cardLiveTv != null) {
                // Posting defers requestFocus until the view is attached and laid out, so the card
                // can actually take focus.
                cardLiveTv.post(() -> cardLiveTv.requestFocus());
            }
        }
    }

    private void setupListeners() {
        View btnHeaderSettings = findViewById(R.id.btnHeaderSettings);
        if (btnHeaderSettings != null) {
            // The settings dialog gets a callback that calls recreate(). onCreate then runs again,
            // including the security check, splash, intro sound and preload.
            btnHeaderSettings.setOnClickListener(v -> SettingsDialogHelper.showSettingsDialog(this, () -> recreate()));
        }

        if (cardLiveTv != null) {
            cardLiveTv.setOnClickListener(v -> {
                // Set on click as well as on focus, so a touch tap also makes onResume return
                // focus to this card.
                lastFocusedSection = cardLiveTv;
                Intent intent = new Intent(this, LiveTvActivity.class);
                startActivity(intent);
            });
        }

        if (cardMovies != null) {
            cardMovies.setOnClickListener(v -> {
                lastFocusedSection = cardMovies;
                Intent intent = new Intent(this, VodActivity.class);
                // The extra_type value ("movies" here, "series" below) tells VodActivity which
                // content to show.
                intent.putExtra("extra_type", "movies");
                startActivity(intent);
            });
        }

        if (cardSeries != null) {
            cardSeries.setOnClickListener(v -> {
                lastFocusedSection = cardSeries;
                Intent intent = new Intent(this, VodActivity.class);
                intent.putExtra("extra_type", "series");
                startActivity(intent);
            });
        }

        View layoutWeather = findViewById(R.id.layoutHomeWeather);
        if (layoutWeather != null) {
            layoutWeather.setOnClickListener(v -> {
                // The loading text is shown first. The weather callback replaces it with fresh
                // text, or with cached or fallback text on error.
                tvWeather.setText(R.string.weather_loading);
                loadBaghdadWeather();
                Toast.makeText(this, R.string.weather_loading, Toast.LENGTH_SHORT).show();
            });
        }

        View btnTelegram = findViewById(R.id.btnHeaderTelegram);
        if (btnTelegram != null) {
            btnTelegram.setOnClickListener(v -> showTelegramDialog());
        }
    }

    /**
     * Plays the bundled welcome.wav once. The descriptor is closed right after setDataSource, and
     * prepare() runs synchronously. Any exception, such as a missing asset, leaves the app silent
     * without crashing.
     */
    private void playIntroSound() {
        try {
            android.content.res.AssetFileDescriptor afd = getAssets().openFd("welcome.wav");
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.prepare();
            // Releasing on completion frees the player after playback, because no field keeps a
            // reference to it.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (Exception ignored) {}
    }

    private void startSplashAnimation() {
        // Counts from 0 to 100 over 1900 ms. The decelerate curve makes the percent climb fast and
        // then slow down near the end.
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(1900);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            int progress = (int) animation.getAnimatedValue();
            if (pbSplashProgress != null) pbSplashProgress.setProgress(progress);
            if (tvSplashPercent != null) tvSplashPercent.setText(progress + "%");

            if (tvSplashStatus != null) {
                // Status text thresholds: 0–39 shows splash_connecting_m3u, 40–79 shows
                // splash_loading_second, and 80–100 shows splash_complete. For example, progress
                // 55 picks the second string.
                if (progress < 40) {
                    tvSplashStatus.setText(R.string.splash_connecting_m3u);
                } else if (progress < 80) {
                    tvSplashStatus.setText(R.string.splash_loading_second);
                } else {
                    tvSplashStatus.setText(R.string.splash_complete);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If the overlay view is missing, the fade and the Telegram prompt check never
                // run.
                if (splashOverlay != null) {
                    splashOverlay.animate().alpha(0f).setDuration(350).withEndAction(() -> {
                        splashOverlay.setVisibility(View.GONE);
                        // The prompt check waits until the overlay is gone, so the dialog never
                        // opens behind the splash.
                        checkAndShowTelegramDialog10Hours();
                    });
                }
            }
        });
        animator.start();
    }

    private void checkAndShowTelegramDialog10Hours() {
        // The end action runs after two animations, so the activity may already be finishing by
        // then. Showing a dialog at that point would be skipped.
        if (isFinishing() || isDestroyed()) return;
        android.content.SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        // The default of 0 means the first run always prompts, because currentTime minus 0 far
        // exceeds the interval.
        long lastPromptTime = prefs.getLong("last_telegram_prompt_timestamp", 0);
        long currentTime = System.currentTimeMillis();

        // The 10L literal keeps the product in long arithmetic: 10 × 60 × 60 × 1000 = 36 000 000
        // ms.
        long tenHoursInMillis = 10L * 60 * 60 * 1000;

        // If the device clock was set back, the difference is negative and no prompt appears until
        // ten hours past the stored time. The timestamp is saved only when the dialog is shown.
        if (currentTime - lastPromptTime >= tenHoursInMillis) {
            showTelegramDialog();
            prefs.edit().putLong("last_telegram_prompt_timestamp", currentTime).apply();
        }
    }

    private void showTelegramDialog() {
        // Called both from the header button and after the splash, so it guards against a closing
        // activity.
        if (isFinishing() || isDestroyed()) return;
        android.app.Dialog dialog = new android.app.Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_telegram, null);
        dialog.setContentView(dialogView);

        if (dialog.getWindow() != null) {
            // The transparent window background lets the dialog layout's own background and shape
            // show, and WRAP_CONTENT sizes the window to the layout.
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        Button btnJoin = dialogView.findViewById(R.id.btnTelegramJoin);
        Button btnDismiss = dialogView.findViewById(R.id.btnTelegramDismiss);

        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.06f).scaleY(1.06f).translationZ(8f).setDuration(100).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(100).start();
            }
        };

        if (btnJoin != null) {
            btnJoin.setOnFocusChangeListener(focusListener);
            btnJoin.setOnClickListener(v -> {
                dialog.dismiss();
                try {
                    // The URL comes from SecurityGuard.getTelegramUrl. Any exception, such as no
                    // app handling ACTION_VIEW, shows the "could not open link" toast instead of
                    // crashing.
                    Intent telegramIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(com.jalvomex.myno.feedpak.security.SecurityGuard.getTelegramUrl()));
                    startActivity(telegramIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show();
                }
            });
            // Gives the join button initial focus so D-pad users can act at once.
            btnJoin.requestFocus();
        }

        if (btnDismiss != null) {
            btnDismiss.setOnFocusChangeListener(focusListener);
            btnDismiss.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }

    private void loadBaghdadWeather() {
        // On success the display text is shown. On error the cached text is used, and a null or
        // empty cache falls back to a fixed "could not update weather" message.
        WeatherManager.fetchBaghdadWeather(this, new WeatherManager.WeatherCallback() {
            @Override
            public void onWeatherLoaded(String temperature, String condition, String displayText) {
                if (tvWeather != null) {
                    tvWeather.setText(displayText);
                }
            }

            @Override
            public void onWeatherError() {
                if (tvWeather != null) {
                    String cached = WeatherManager.getCachedWeather(MainActivity.this);
                    if (cached != null && !cached.isEmpty()) {
                        tvWeather.setText(cached);
                    } else {
                        tvWeather.setText("تعذر تحديث الطقس");
                    }
                }
            }
        });
    }

    private void updateClockAndDate() {
        try {
            // The time uses a 12-hour clock with an AM/PM marker in the device locale. The date
            // always uses the Arabic locale, with the full weekday and month names. Formatters are
            // built on every call.
            SimpleDateFormat timeFmt = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            SimpleDateFormat dateFmt = new SimpleDateFormat("EEEE, d MMMM", new Locale("ar"));
            Date now = new Date();

            if (tvClock != null) {
                tvClock.setText(timeFmt.format(now));
            }
            if (tvDate != null) {
                tvDate.setText(dateFmt.format(now));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds a speed test dialog. runTest resets the readouts and starts a SpeedTestManager run,
     * and it executes once on show and again on each restart click.
     */
    private void showSpeedTestDialog() {
        android.app.Dialog dialog = new android.app.Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_speed_test, null);
        dialog.setContentView(dialogView);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Limit dialog width to prevent ultra-wide expansion on tablets/landscape screens
            float density = getResources().getDisplayMetrics().density;
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // The width is the smaller of 92% of the screen and 400 dp. For example, a 1080 px
            // screen at density 3 gives min(993, 1200) = 993 px, and a 2560 px screen at density 2
            // gives min(2355, 800) = 800 px.
            int targetWidth = Math.min((int) (screenWidth * 0.92f), (int) (400 * density));
            dialog.getWindow().setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvPing = dialogView.findViewById(R.id.tvSpeedPing);
        TextView tvValue = dialogView.findViewById(R.id.tvSpeedValue);
        android.widget.ProgressBar pbProgress = dialogView.findViewById(R.id.pbSpeedProgress);
        TextView tvRating = dialogView.findViewById(R.id.tvSpeedRating);
        Button btnRestart = dialogView.findViewById(R.id.btnSpeedRestart);
        Button btnClose = dialogView.findViewById(R.id.btnSpeedClose);

        btnClose.setOnClickListener(v -> dialog.dismiss());

        SpeedTestManager speedTester = new SpeedTestManager();

        Runnable runTest = () -> {
            // Restart stays disabled until onFinished or onError re-enables it, so this button
            // cannot start overlapping tests.
            btnRestart.setEnabled(false);
            tvPing.setText("-- ms");
            tvValue.setText("0.0");
            pbProgress.setProgress(0);
            tvRating.setText("جاري قياس سرعة الاتصال...");

            speedTester.startSpeedTest(new SpeedTestManager.SpeedTestListener() {
                @Override
                public void onPingMeasured(long pingMs) {
                    tvPing.setText(pingMs + " ms");
                }

                @Override
                public void onProgress(int percent, double currentMbps) {
                    pbProgress.setProgress(percent);
                    // Locale.US keeps the decimal point a dot whatever the device locale. For
                    // example, 12.345 Mbps shows as "12.3".
                    tvValue.setText(String.format(Locale.US, "%.1f", currentMbps));
                }

                @Override
                public void onFinished(double finalMbps, long pingMs, String rating) {
                    tvValue.setText(String.format(Locale.US, "%.1f", finalMbps));
                    tvPing.setText(pingMs + " ms");
                    pbProgress.setProgress(100);
                    tvRating.setText(rating);
                    btnRestart.setEnabled(true);
                }

                @Override
                public void onError(String message) {
                    tvRating.setText(message);
                    btnRestart.setEnabled(true);
                }
            });
        };

        btnRestart.setOnClickListener(v -> runTest.run());
        dialog.show();
        runTest.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-apply orientation and immersion mode on return from Live TV or VOD
        DeviceUtils.applyDeviceOrientation(this);
        enableImmersiveMode();
        loadBaghdadWeather();
        updateClockAndDate();

        // Re-apply the current theme in case it changed
        ThemeManager.getInstance(this).applyTheme(this);

        // Ensure focus is restored back to the category when returning from VOD/Live TV on TV/Tablets
        if (DeviceUtils.isTvOrTablet(this)) {
            // Returns focus to the last used section, or to the live TV card if none was used yet.
            View target = (lastFocusedSection != null) ? lastFocusedSection : cardLiveTv;
            if (target != null) {
                target.post(() -> {
                    // The posted runnable can run after the activity starts finishing, so focus is
                    // requested only while it is still alive.
                    if (!isFinishing() && !isDestroyed()) {
                        target.requestFocus();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback ends the 30-second chain. Otherwise the handler would keep running
        // timeRunnable and hold this activity in memory.
        timeHandler.removeCallbacks(timeRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // On D-pad up from any section card, focus goes to the settings button, but only if it is
        // visible. The event is consumed so default focus search doesn't move elsewhere.
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
            // Move focus from category buttons up to the header buttons (Settings)
            View focusedView = getCurrentFocus();
            if (focusedView == cardLiveTv || focusedView == cardMovies || focusedView == cardSeries) {
                View btnHeaderSettings = findViewById(R.id.btnHeaderSettings);
                if (btnHeaderSettings != null && btnHeaderSettings.getVisibility() == View.VISIBLE) {
                    btnHeaderSettings.requestFocus();
                    return true;
                }
            }
        } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
            // Move focus from header items (Settings, Telegram, Weather) down to the last focused section card
            View focusedView = getCurrentFocus();
            View btnHeaderSettings = findViewById(R.id.btnHeaderSettings);
            View btnHeaderTelegram = findViewById(R.id.btnHeaderTelegram);
            View layoutWeather = findViewById(R.id.layoutHomeWeather);

            // Settings, Telegram and weather all return focus to the remembered section card,
            // falling back to live TV.
            if (focusedView == btnHeaderSettings || focusedView == btnHeaderTelegram || focusedView == layoutWeather) {
                // عندما يضغط المستخدم سهم السفل القادم من الأزرار العلوية سيتم إرجاعه لأحدث عنصر رئيسي تم لمسه (مثلاً الأفلام)
                if (lastFocusedSection != null) {
                    lastFocusedSection.requestFocus();
                } else if (cardLiveTv != null) {
                    cardLiveTv.requestFocus();
                }
                // Returns true even when both targets are null, so the down key is consumed from
                // the header in every case. Other keys go to the default handling.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
