/*
 * Plays one on-demand video, or an episode from a shared episode list, full screen with an
 * ExoPlayer, a custom auto-hiding control overlay and remote-control key handling. onCreate reads
 * the launch extras, restores a stored resume position and aspect mode, and wires views, listeners
 * and focus effects. It then calls startPlayback, which hands the URL to startExoPlayer; that
 * method builds the player once, and on each later call resolves the URL, picks an HLS, DASH or
 * default media source and restarts playback. Episode navigation moves the static
 * activeEpisodeList index and goes back through startPlayback. A main-thread handler drives the
 * progress refresh, HUD auto-hide and seek-indicator fade, progress is saved on pause and stop,
 * and the player is released in onDestroy.
 */
package com.jalvomex.myno.feedpak.vod;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.jalvomex.myno.feedpak.BaseActivity;
import com.jalvomex.myno.feedpak.R;
import com.jalvomex.myno.feedpak.player.OstoraKeyDataSource;
import com.jalvomex.myno.feedpak.player.StreamUrlResolver;
import com.jalvomex.myno.feedpak.security.SecurityGuard;
import com.jalvomex.myno.feedpak.util.AspectRatioManager;
import com.jalvomex.myno.feedpak.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every view field may stay null when the inflated layout lacks the matching id, so every use
 * below is null-checked and a missing control simply drops out of the listeners, focus effects and
 * D-pad chains.
 */
public class VodPlayerActivity extends BaseActivity {

    private PlayerView exoPlayerView;
    private ProgressBar pbLoading;
    private ExoPlayer player;
    /**
     * Created together with the player and kept so the audio and subtitle dialogs can rebuild its
     * parameters; while it is null those dialogs return at once.
     */
    private DefaultTrackSelector trackSelector;

    private TextView tvTitle;
    private ImageButton btnBack;
    private ImageButton btnVolume;
    private ImageButton btnAudioTrack;
    private ImageButton btnSubtitles;
    private ImageButton btnAspect;

    private View vodControlsOverlay;
    private SeekBar playerSeekbar;
    private TextView tvTimeCurrent, tvTimeTotal;
    private TextView btnSpeed;

    private ImageButton btnPlayPause;
    private ImageButton btnRewind10;
    private ImageButton btnForward10;
    private ImageButton btnNextEpisode;

    private TextView btnEpisodesSheet;
    private TextView tvAspectLabel;
    private TextView tvVodQuality;

    private LinearLayout layoutSeekIndicator;
    private TextView tvSeekIndicator;

    private ImageButton btnPrevEpisode;

    private String streamUrl;
    private String title;
    /**
     * True only while a finger drags the seek bar; it stops the periodic refresh from moving the
     * thumb under the finger and makes hideHud do nothing during the drag.
     */
    private boolean isUserSeeking = false;
    /**
     * Index 0 to 3 into the modes of applyAspectRatioMode: 0 fit, 1 fill, 2 zoom, 3 original.
     * cycleAspectRatio wraps it modulo 4, so it stays in range.
     */
    private int currentAspectIndex = 0;

    /**
     * Main-looper handler, so the HUD hide, seek-indicator fade and progress refresh all run on
     * the UI thread; onDestroy clears every callback on it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so scheduleHideHud and the seek bar listener can cancel a pending
     * hide by identity with removeCallbacks.
     */
    private final Runnable hideHudRunnable = this::hideHud;

    /**
     * Fades the indicator over 200 ms and only then sets it GONE; showSeekIndicator cancels a
     * running fade and resets alpha to 1 when new text arrives, so a fresh message is never half
     * transparent.
     */
    private final Runnable hideSeekIndicatorRunnable = () -> {
        if (layoutSeekIndicator != null) {
            layoutSeekIndicator.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                layoutSeekIndicator.setVisibility(View.GONE);
            }).start();
        }
    };

    /**
     * Self-reposting refresher posted once after the player is built. It reschedules itself every
     * 800 ms even when the player is null, the user is seeking or the duration is unknown, and
     * stops only when onDestroy removes all handler callbacks.
     */
    private final Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped while dragging so the thumb and time label follow the finger instead of
            // jumping back; the repost at the end still runs.
            if (player != null && !isUserSeeking) {
                try {
                    long currentPos = player.getCurrentPosition();
                    long totalDur = player.getDuration();
                    // The duration is negative (unset) until the media is known, so the guard
                    // avoids dividing by zero or a negative value. The seek bar is treated as a 0
                    // to 1000 scale.
                    if (totalDur > 0) {
                        // Example: 30,000 ms played of 120,000 ms gives 1000 * 30000 / 120000 =
                        // 250. The multiply happens in long arithmetic before the divide, so short
                        // positions are not truncated to 0.
                        int progress = (int) (1000 * currentPos / totalDur);
                        if (playerSeekbar != null) playerSeekbar.setProgress(progress);
                        if (tvTimeCurrent != null) tvTimeCurrent.setText(formatTime(currentPos));
                        if (tvTimeTotal != null) tvTimeTotal.setText(formatTime(totalDur));
                    }
                } catch (Throwable ignored) {}
            }
            // Reposted outside the try, so one failing read does not end the refresh loop.
            handler.postDelayed(this, 800);
        }
    };

    /**
     * Static episode context shared by every instance of this activity and kept after it finishes.
     * The index moves through next, previous, autoplay and picker choices; a list of more than one
     * entry turns on the episode controls.
     */
    public static List<VodEpisode> activeEpisodeList = null;
    public static int activeEpisodeIndex = -1;
    /**
     * Prefix for generated episode titles; when it is empty, a title is just the episode label.
     */
    public static String seriesBaseTitle = "";

    private String itemId;
    private String itemPoster;
    private boolean isSeries;
    private String realId;
    private String seriesSlug;
    private String seasonSlug;
    private String containerExt;
    /**
     * Milliseconds to seek to on the first READY state; hasResumed makes that seek happen at most
     * once per activity instance, so later episode switches start from the beginning.
     */
    private long resumePosition = 0;
    private boolean hasResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ══ تهيئة الحماية وقفل الدوران المطلق ══
        try {
            // Each setup stage sits in its own try, so a failing stage is logged or ignored and
            // the later ones still run; only a failed layout or a blank URL ends the activity.
            SecurityGuard.init(this);
        } catch (Throwable ignored) {}

        try {
            // Landscape in either direction, chosen by the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } catch (Throwable ignored) {}
        // Window flags are set before the content view; onWindowFocusChanged reapplies them each
        // time focus returns, for example after a dialog closes.
        enableImmersiveMode();

        try {
            // Nothing else can work without the layout, so a failure here closes the screen with a
            // toast and returns.
            setContentView(R.layout.activity_vod_player);
        } catch (Throwable t) {
            Log.e("VodPlayerActivity", "Error setting content view", t);
            Toast.makeText(this, "خطأ في تحميل واجهة المشغل: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            // Extras fill the fields that later feed the progress record; a missing string extra
            // stays null and a missing resume_position reads as 0.
            Intent intent = getIntent();
            if (intent != null) {
                streamUrl = intent.getStringExtra("stream_url");
                title = intent.getStringExtra("title");
                itemId = intent.getStringExtra("item_id");
                itemPoster = intent.getStringExtra("item_poster");
                isSeries = intent.getBooleanExtra("is_series", false);
                realId = intent.getStringExtra("real_id");
                seriesSlug = intent.getStringExtra("series_slug");
                seasonSlug = intent.getStringExtra("season_slug");
                containerExt = intent.getStringExtra("container_ext");
                resumePosition = intent.getLongExtra("resume_position", 0);

                // An explicit resume_position above zero wins. Otherwise the stored position is
                // looked up by item_id or, when that is null or empty, by real_id, which are the
                // first two keys saveRecentProgress uses when recording.
                if (resumePosition <= 0) {
                    String checkId = (this.itemId != null && !this.itemId.isEmpty()) ? this.itemId : this.realId;
                    if (checkId != null && !checkId.isEmpty()) {
                        resumePosition = RecentWatchManager.getInstance(this).getLastPosition(checkId);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("VodPlayerActivity", "Error reading intent extras", t);
        }

        try {
            initViews();
            // The stored mode string maps to the index used by applyAspectRatioMode; any unknown
            // or missing value, including fit, falls to 0.
            String savedMode = AspectRatioManager.getSavedAspectRatio(this);
            if ("fill".equalsIgnoreCase(savedMode)) {
                currentAspectIndex = 1;
            } else if ("zoom".equalsIgnoreCase(savedMode)) {
                currentAspectIndex = 2;
            } else if ("original".equalsIgnoreCase(savedMode)) {
                currentAspectIndex = 3;
            } else {
                currentAspectIndex = 0;
            }
            // Applied now without a toast, and again once the player is attached to the view; each
            // call also writes the mode back to storage.
            applyAspectRatioMode(currentAspectIndex, false);
        } catch (Throwable t) {
            Log.e("VodPlayerActivity", "Error initializing views", t);
        }

        try {
            setupListeners();
        } catch (Throwable t) {
            Log.e("VodPlayerActivity", "Error setting up listeners", t);
        }

        try {
            setupFocusEffects();
        } catch (Throwable t) {
            Log.e("VodPlayerActivity", "Error setting up focus effects", t);
        }

        // Checked after views and listeners exist, so a URL that is null, empty or only spaces
        // closes the screen with a toast before any player is built.
        if (streamUrl == null || streamUrl.trim().isEmpty()) {
            Toast.makeText(this, "رابط التشغيل غير متوفر", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            startPlayback(streamUrl, title);
        } catch (Throwable t) {
            Log.e("VodPlayerActivity", "Fatal error starting playback", t);
            Toast.makeText(this, "تعذر تشغيل العرض: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets content draw into the display cutout on API 28 and higher, hides the status and
     * navigation bars with sticky immersive mode, and lays the content out behind them; any error
     * is swallowed.
     */
    private void enableImmersiveMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().getAttributes().layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Keeps the screen from sleeping while this window is shown, including while playback
            // is paused.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        } catch (Throwable ignored) {}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    /**
     * Must run before setupListeners and setupFocusEffects, which only wire the views found here.
     * It also sets the first title and episode control visibility.
     */
    private void initViews() {
        exoPlayerView = findViewById(R.id.vodExoPlayerView);
        pbLoading = findViewById(R.id.pbVodPlayerLoading);
        
        vodControlsOverlay = findViewById(R.id.layoutControls);
        layoutSeekIndicator = findViewById(R.id.layoutSeekIndicator);
        tvSeekIndicator = findViewById(R.id.tvSeekIndicator);

        // Overlay controls are searched inside the overlay when it exists, otherwise in the whole
        // window.
        View parentRoot = vodControlsOverlay != null ? vodControlsOverlay : getWindow().getDecorView();

        tvTitle = parentRoot.findViewById(R.id.tvVodPlayerTitle);
        btnBack = parentRoot.findViewById(R.id.btnVodPlayerBack);
        
        // The volume button is looked up by name at runtime; getIdentifier returns 0 when no such
        // id exists, leaving btnVolume null, and the D-pad chains then skip to the neighbouring
        // button.
        int volId = getResources().getIdentifier("btnVodVolume", "id", getPackageName());
        if (volId != 0) {
            btnVolume = parentRoot.findViewById(volId);
        }

        btnAudioTrack = parentRoot.findViewById(R.id.btnVodAudioTrack);
        btnSubtitles = parentRoot.findViewById(R.id.btnVodSubtitles);
        btnAspect = parentRoot.findViewById(R.id.btnVodPlayerAspect);

        btnPrevEpisode = parentRoot.findViewById(R.id.btnPrevChannel);
        btnRewind10 = parentRoot.findViewById(R.id.exo_rew);
        btnPlayPause = parentRoot.findViewById(R.id.btnPlayerPlayPause);
        btnForward10 = parentRoot.findViewById(R.id.exo_ffwd);
        btnNextEpisode = parentRoot.findViewById(R.id.btnNextChannel);

        playerSeekbar = parentRoot.findViewById(R.id.exo_progress);
        tvTimeCurrent = parentRoot.findViewById(R.id.exo_position);
        tvTimeTotal = parentRoot.findViewById(R.id.exo_duration);

        tvAspectLabel = parentRoot.findViewById(R.id.tvAspectRatio);
        btnSpeed = parentRoot.findViewById(R.id.exo_playback_speed);
        btnEpisodesSheet = parentRoot.findViewById(R.id.btnEpisodesSheet);
        tvVodQuality = parentRoot.findViewById(R.id.tvVodQuality);

        if (title != null && tvTitle != null) {
            tvTitle.setText(title);
        }
        
        // The episode picker is offered only for lists of two or more;
        // updateEpisodeNavigationButtons applies the same rule again right after.
        boolean hasEpisodeList = activeEpisodeList != null && activeEpisodeList.size() > 1;
        if (btnEpisodesSheet != null) {
            btnEpisodesSheet.setVisibility(hasEpisodeList ? View.VISIBLE : View.GONE);
        }

        updateEpisodeNavigationButtons();
    }

    /**
     * Gives each existing control a grow-and-lift effect on focus and restarts the auto-hide
     * timer, so moving focus with a remote keeps the HUD on screen.
     */
    private void setupFocusEffects() {
        View[] focusableButtons = {
            btnBack, btnVolume, btnAudioTrack, btnSubtitles, btnAspect, btnPrevEpisode,
            btnRewind10, btnPlayPause, btnForward10, btnNextEpisode,
            playerSeekbar, tvAspectLabel, btnSpeed,
            btnEpisodesSheet, tvVodQuality
        };

        for (View v : focusableButtons) {
            if (v == null) continue;
            v.setOnFocusChangeListener((view, hasFocus) -> {
                // Cancelling first stops a running grow or shrink from fighting the new one when
                // focus moves quickly between buttons.
                view.animate().cancel();
                if (hasFocus) {
                    scheduleHideHud();
                    // Play/pause grows to 1.15, every other control to 1.12; losing focus returns
                    // to 1.0 with no elevation.
                    float scale = (view == btnPlayPause) ? 1.15f : 1.12f;
                    view.animate().scaleX(scale).scaleY(scale).translationZ(16f)
                            .setDuration(160).setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    view.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f)
                            .setDuration(120).start();
                }
            });
        }

        if (btnPlayPause != null) {
            // Posted so the focus request runs after layout, when the button can take focus.
            btnPlayPause.post(() -> btnPlayPause.requestFocus());
        }
    }

    /**
     * Click handlers route to this class's actions; a tap on either the video surface or the
     * overlay toggles the HUD.
     */
    private void setupListeners() {
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());
        if (btnVolume != null) btnVolume.setOnClickListener(v -> showVolumeDialog());

        if (btnAudioTrack != null) btnAudioTrack.setOnClickListener(v -> showAudioTrackSelector());
        if (btnSubtitles != null) btnSubtitles.setOnClickListener(v -> showSubtitleSelector());
        
        if (btnAspect != null) btnAspect.setOnClickListener(v -> cycleAspectRatio());
        if (tvAspectLabel != null) tvAspectLabel.setOnClickListener(v -> cycleAspectRatio());

        if (btnSpeed != null) btnSpeed.setOnClickListener(v -> showSpeedSelector());
        if (btnEpisodesSheet != null) btnEpisodesSheet.setOnClickListener(v -> showEpisodesQuickPicker());

        if (btnPlayPause != null) btnPlayPause.setOnClickListener(v -> togglePlayPause());
        // On-screen rewind and forward step 10 s; the media rewind and fast-forward keys in
        // dispatchKeyEvent step 15 s.
        if (btnRewind10 != null) btnRewind10.setOnClickListener(v -> seekBy(-10000));
        if (btnForward10 != null) btnForward10.setOnClickListener(v -> seekBy(10000));
        if (btnPrevEpisode != null) btnPrevEpisode.setOnClickListener(v -> playPrevEpisode());
        if (btnNextEpisode != null) btnNextEpisode.setOnClickListener(v -> playNextEpisode());

        if (exoPlayerView != null) exoPlayerView.setOnClickListener(v -> toggleHud());
        if (vodControlsOverlay != null) vodControlsOverlay.setOnClickListener(v -> toggleHud());

        if (playerSeekbar != null) {
            playerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While dragging, only the time label follows the thumb; the seek itself waits
                    // for onStopTrackingTouch. Example: progress 500 on a 600,000 ms video shows
                    // 500 * 600000 / 1000 = 300,000 ms, printed as 05:00.
                    if (fromUser && player != null) {
                        try {
                            long duration = player.getDuration();
                            if (duration > 0) {
                                long newPos = progress * duration / 1000;
                                if (tvTimeCurrent != null) {
                                    tvTimeCurrent.setText(formatTime(newPos));
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the refresh from moving the thumb and cancels the pending auto-hide,
                    // so the HUD stays for the whole drag.
                    isUserSeeking = true;
                    handler.removeCallbacks(hideHudRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (player != null) {
                        try {
                            long duration = player.getDuration();
                            if (duration > 0) {
                                // One seek on release maps the 0 to 1000 progress back to
                                // milliseconds; an unknown duration skips the seek. The flag is
                                // cleared after it and a fresh hide timer starts.
                                long newPos = seekBar.getProgress() * duration / 1000;
                                player.seekTo(newPos);
                            }
                        } catch (Throwable ignored) {}
                    }
                    isUserSeeking = false;
                    scheduleHideHud();
                }
            });
        }

        // Starts the first auto-hide countdown as soon as the listeners exist.
        scheduleHideHud();
    }

    /**
     * Shared entry for the first play and every episode switch: refreshes the title and episode
     * button states, then hands the raw URL to startExoPlayer.
     */
    private void startPlayback(String url, String displayTitle) {
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "رابط التشغيل غير متوفر", Toast.LENGTH_SHORT).show();
            return;
        }

        if (displayTitle != null && tvTitle != null) {
            tvTitle.setText(displayTitle);
        }

        try {
            updateEpisodeNavigationButtons();
        } catch (Throwable t) {
            Log.e("VodPlayerActivity", "Error updating episode buttons", t);
        }

        startExoPlayer(url);
    }

    @OptIn(markerClass = UnstableApi.class)
    private void startExoPlayer(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return;
        // Outer spaces are trimmed and inner spaces encoded as %20 before parsing; other
        // characters are left as they are.
        String url = rawUrl.trim().replace(" ", "%20");

        if (exoPlayerView != null) {
            exoPlayerView.setVisibility(View.VISIBLE);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.VISIBLE);
        }

        if (player == null) {
            try {
                // Buffer targets in ms: at least 8 s and at most 45 s buffered, playback starts
                // once 1.5 s is ready and resumes after a rebuffer at 3 s. Time thresholds take
                // priority over the byte-size limit.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                8000,
                                45000,
                                1500,
                                3000
                        )
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build();

                // Decoder fallback lets the renderer try a lower-priority decoder when the
                // preferred one fails to initialise.
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                        .setEnableDecoderFallback(true);

                // Kept in a field before the builder runs, so the audio and subtitle dialogs can
                // read it.
                trackSelector = new DefaultTrackSelector(this);

                // Constant-bitrate seeking lets progressive files without a seek index still be
                // seeked by estimating the byte offset.
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                        .setConstantBitrateSeekingEnabled(true);

                // Follows redirects between http and https, keeps POST on 302, times out after 15
                // s connecting and 25 s reading, and sends a fixed user agent.
                DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true)
                        .setKeepPostFor302Redirects(true)
                        .setConnectTimeoutMs(15000)
                        .setReadTimeoutMs(25000)
                        .setUserAgent("FeedPak-IPTV/4.0");

                DefaultDataSource.Factory defaultDataSourceFactory =
                        new DefaultDataSource.Factory(this, httpDataSourceFactory);

                // Each data source this factory makes wraps a DefaultDataSource, which serves
                // local, asset and HTTP URIs, in OstoraKeyDataSource.
                DataSource.Factory ostoraDataSourceFactory = () ->
                        new OstoraKeyDataSource(defaultDataSourceFactory.createDataSource());

                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this, extractorsFactory)
                        .setDataSourceFactory(ostoraDataSourceFactory);

                // If the fully configured builder throws, the player is built again with only the
                // track selector, then with defaults; each fallback drops more of the custom load,
                // renderer and source setup.
                try {
                    player = new ExoPlayer.Builder(this, renderersFactory)
                            .setMediaSourceFactory(mediaSourceFactory)
                            .setTrackSelector(trackSelector)
                            .setLoadControl(loadControl)
                            .build();
                } catch (Throwable builderErr) {
                    Log.w("VodPlayerActivity", "Fallback to standard track selector builder", builderErr);
                    try {
                        player = new ExoPlayer.Builder(this)
                                .setTrackSelector(trackSelector)
                                .build();
                    } catch (Throwable fallbackErr) {
                        Log.w("VodPlayerActivity", "Fallback to basic ExoPlayer builder", fallbackErr);
                        player = new ExoPlayer.Builder(this).build();
                    }
                }

                if (exoPlayerView != null) {
                    exoPlayerView.setPlayer(player);
                    // Reapplied now that the view has a player to size.
                    applyAspectRatioMode(currentAspectIndex, false);
                }

                // Registered once with the player, so it stays in effect across every episode
                // switch.
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_BUFFERING) {
                            if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
                        } else if (state == Player.STATE_READY) {
                            if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                            if (btnPlayPause != null) {
                                btnPlayPause.setImageResource(R.drawable.ic_pause);
                            }

                            // Resume runs on the first READY only, and only when the position is
                            // over 5 s and at least 15 s before the end. Example: 60,000 ms in a
                            // 3,600,000 ms video seeks; 3,590,000 ms is past 3,585,000 and is
                            // skipped, though hasResumed is still set.
                            if (!hasResumed && resumePosition > 5000 && player != null) {
                                hasResumed = true;
                                long totalDur = player.getDuration();
                                if (totalDur > 0 && resumePosition < totalDur - 15000) {
                                    player.seekTo(resumePosition);
                                    Toast.makeText(VodPlayerActivity.this, 
                                            "تم استئناف المشاهدة ▶", 
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (state == Player.STATE_ENDED) {
                            if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                            if (btnPlayPause != null) {
                                btnPlayPause.setImageResource(R.drawable.ic_play);
                            }
                            
                            // Autoplay moves on only when a next episode exists; at the last one
                            // playback just stops, without the toast playNextEpisode would show.
                            if (activeEpisodeList != null && activeEpisodeIndex + 1 < activeEpisodeList.size()) {
                                playNextEpisode();
                            }
                        }
                    }

                    @Override
                    public void onIsPlayingChanged(boolean isPlaying) {
                        if (btnPlayPause != null) {
                            btnPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
                        }
                    }

                    @Override
                    public void onVideoSizeChanged(VideoSize videoSize) {
                        // The label depends on height only: 2160 and above is 4K, 1080 and above
                        // FHD, 720 and above HD, anything lower its raw height, e.g. 480p. A 0x0
                        // size reported before the first frame is skipped.
                        if (tvVodQuality != null && videoSize.width > 0 && videoSize.height > 0) {
                            String resLabel;
                            if (videoSize.height >= 2160) {
                                resLabel = "4K UHD";
                            } else if (videoSize.height >= 1080) {
                                resLabel = "FHD 1080p";
                            } else if (videoSize.height >= 720) {
                                resLabel = "HD 720p";
                            } else {
                                resLabel = videoSize.height + "p";
                            }
                            tvVodQuality.setText(resLabel);
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        // Errors hide the spinner, get logged with the exception and show a toast
                        // with the message.
                        if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                        Log.e("VodPlayerActivity", "ExoPlayer playback error: " + error.getMessage(), error);
                        Toast.makeText(VodPlayerActivity.this,
                                "تعذر تشغيل هذا المقطع: " + error.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });

                // Posted only inside the one-time build, so a single refresher loop runs per
                // activity.
                handler.post(updateProgressRunnable);
            } catch (Throwable t) {
                Log.e("VodPlayerActivity", "Fatal error preparing ExoPlayer", t);
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                Toast.makeText(this, "تعذر تهيئة مشغل الفيديو: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (player == null) {
            if (pbLoading != null) pbLoading.setVisibility(View.GONE);
            Toast.makeText(this, "تعذر تشغيل الفيديو", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The resolver may return a different URL along with data-source settings; a null or
            // empty resolved URL keeps the cleaned input.
            StreamUrlResolver.ResolvedStream resolved = StreamUrlResolver.resolve(url);
            String finalUrl = (resolved.streamUrl != null && !resolved.streamUrl.isEmpty()) 
                    ? resolved.streamUrl 
                    : url;

            Uri mediaUri;
            // A leading slash is read as a local file path and turned into a file URI; anything
            // else is parsed as-is.
            if (finalUrl.startsWith("/")) {
                mediaUri = Uri.fromFile(new File(finalUrl));
            } else {
                mediaUri = Uri.parse(finalUrl);
            }

            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(mediaUri);

            // The format is guessed from substrings of the lowercased URL: a keyword list forces
            // HLS, mpd or dash forces DASH, .ism sets Smooth Streaming, and anything else is left
            // for the default factory to detect. Locale.ROOT keeps lowercasing independent of the
            // device language.
            String lowUrl = finalUrl.toLowerCase(Locale.ROOT);
            boolean isHls = lowUrl.contains(".m3u8") || lowUrl.contains("m3u8") 
                    || lowUrl.contains("hls") || lowUrl.contains("main.php") 
                    || lowUrl.contains("optikl") || lowUrl.contains("uruk")
                    || lowUrl.contains("ostora") || lowUrl.contains("maziika");
            
            // Any URL containing this shorter keyword is also treated as HLS.
            if (!isHls && lowUrl.contains("osta")) {
                isHls = true;
            }
            
            if (isHls) {
                // The MIME type set here is what later decides the DASH branch, read back from
                // localConfiguration.
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
            } else if (lowUrl.contains(".mpd") || lowUrl.contains("mpd") || lowUrl.contains("dash")) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
            } else if (lowUrl.contains(".ism")) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_SS);
            }

            MediaItem mediaItem = mediaItemBuilder.build();

            // The sources below use the resolver's data-source factory, not the one given to the
            // player builder.
            DataSource.Factory dataSourceFactory = StreamUrlResolver.createDataSourceFactory(this, resolved);
            MediaSource mediaSource;

            // HLS allows chunkless preparation, so tracks come from the playlist without loading a
            // first segment where possible; DASH is picked by the MIME type set above; everything
            // else, Smooth Streaming included, goes through a DefaultMediaSourceFactory.
            if (isHls) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItem);
            } else if (MimeTypes.APPLICATION_MPD.equals(mediaItem.localConfiguration != null ? mediaItem.localConfiguration.mimeType : null)) {
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            } else {
                mediaSource = new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem);
            }

            // Stop and clear drop the previous item and its state before the new source is set;
            // prepare starts loading, and playWhenReady starts playback as soon as enough is
            // buffered.
            player.stop();
            player.clearMediaItems();
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
            // The icon is set ahead of time; onIsPlayingChanged corrects it once the actual state
            // changes.
            if (btnPlayPause != null) btnPlayPause.setImageResource(R.drawable.ic_pause);

        } catch (Throwable t) {
            Log.e("VodPlayerActivity", "Error setting media item", t);
            if (pbLoading != null) pbLoading.setVisibility(View.GONE);
            Toast.makeText(this, "خطأ في تشغيل الرابط: " + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses by isPlaying, so a press while buffering calls play rather than pause. The HUD is
     * shown and its timer restarted even when the player call throws.
     */
    private void togglePlayPause() {
        if (player == null) return;
        try {
            if (player.isPlaying()) {
                player.pause();
                if (btnPlayPause != null) btnPlayPause.setImageResource(R.drawable.ic_play);
                showSeekIndicator("⏸ إيقاف مؤقت");
            } else {
                player.play();
                if (btnPlayPause != null) btnPlayPause.setImageResource(R.drawable.ic_pause);
                showSeekIndicator("▶ تشغيل");
            }
        } catch (Throwable ignored) {}
        showHud();
    }

    /**
     * Clamps the target to 0 and, when the duration is known, to the end. Example: at 5,000 ms a
     * -10,000 step seeks to 0; at 118,000 of 120,000 a +10,000 step seeks to 120,000. The label
     * and thumb update at once instead of waiting up to 800 ms for the refresher.
     */
    private void seekBy(long deltaMs) {
        if (player != null) {
            try {
                long currentPos = player.getCurrentPosition();
                long totalDur = player.getDuration();
                long newPos = currentPos + deltaMs;
                if (newPos < 0) newPos = 0;
                if (totalDur > 0 && newPos > totalDur) newPos = totalDur;
                player.seekTo(newPos);

                if (tvTimeCurrent != null) tvTimeCurrent.setText(formatTime(newPos));
                if (totalDur > 0 && playerSeekbar != null) {
                    playerSeekbar.setProgress((int) (1000 * newPos / totalDur));
                }

                // Only forward steps carry a plus sign; Math.abs keeps the seconds positive, so
                // -10,000 shows the rewind arrow with 10.
                String arrow = deltaMs > 0 ? "⏩ +" : "⏪ ";
                long seconds = Math.abs(deltaMs) / 1000;
                String indicatorText = arrow + seconds + " ث  (" + formatTime(newPos) + ")";
                showSeekIndicator(indicatorText);
            } catch (Throwable ignored) {}
            scheduleHideHud();
        }
    }

    /**
     * Each call resets the 1400 ms fade timer, so rapid presses keep the indicator fully visible
     * until 1.4 s after the last one.
     */
    private void showSeekIndicator(String text) {
        if (layoutSeekIndicator != null && tvSeekIndicator != null) {
            tvSeekIndicator.setText(text);
            layoutSeekIndicator.setVisibility(View.VISIBLE);
            layoutSeekIndicator.animate().cancel();
            layoutSeekIndicator.setAlpha(1f);
            handler.removeCallbacks(hideSeekIndicatorRunnable);
            handler.postDelayed(hideSeekIndicatorRunnable, 1400);
        }
    }

    /**
     * Advances the shared index only when a next entry exists, so it never passes the last
     * element; otherwise a toast reports the last episode.
     */
    private void playNextEpisode() {
        if (activeEpisodeList != null && activeEpisodeIndex + 1 < activeEpisodeList.size()) {
            activeEpisodeIndex++;
            playCurrentEpisode();
        } else {
            Toast.makeText(this, "هذه آخر حلقة", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of playNextEpisode: the index never drops below 0, and a toast reports the first
     * episode.
     */
    private void playPrevEpisode() {
        if (activeEpisodeList != null && activeEpisodeIndex > 0) {
            activeEpisodeIndex--;
            playCurrentEpisode();
        } else {
            Toast.makeText(this, "هذه أول حلقة", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns silently for a missing list or an index outside it, e.g. the initial -1.
     */
    private void playCurrentEpisode() {
        if (activeEpisodeList == null || activeEpisodeIndex < 0 || activeEpisodeIndex >= activeEpisodeList.size()) return;
        VodEpisode ep = activeEpisodeList.get(activeEpisodeIndex);
        
        // An episode id that already starts with http or https is played directly; otherwise
        // ApiClient builds a series stream URL from it with an mp4 extension.
        streamUrl = ep.getId();
        if (streamUrl != null && !streamUrl.startsWith("http://") && !streamUrl.startsWith("https://")) {
            streamUrl = ApiClient.getSeriesStreamUrl(streamUrl, "mp4");
        }
        
        // Episodes without a number are labelled by position, index 0 becoming 1.
        String epNum = ep.getNumber();
        if (epNum == null || epNum.trim().isEmpty()) {
            epNum = String.valueOf(activeEpisodeIndex + 1);
        }
        
        // streamUrl and title now hold the episode's values, which saveRecentProgress passes on
        // when it records.
        title = (seriesBaseTitle != null && !seriesBaseTitle.isEmpty() ? seriesBaseTitle + " - " : "") + "الحلقة " + epNum;
        
        startPlayback(streamUrl, title);
    }

    /**
     * With two or more episodes both buttons stay visible, but at either end of the list one is
     * disabled and dimmed to 35% alpha; with one episode or no list they and the picker are
     * hidden.
     */
    private void updateEpisodeNavigationButtons() {
        if (activeEpisodeList != null && activeEpisodeList.size() > 1) {
            if (btnPrevEpisode != null) {
                btnPrevEpisode.setVisibility(View.VISIBLE);
                btnPrevEpisode.setEnabled(activeEpisodeIndex > 0);
                btnPrevEpisode.setAlpha(activeEpisodeIndex > 0 ? 1.0f : 0.35f);
            }
            if (btnNextEpisode != null) {
                btnNextEpisode.setVisibility(View.VISIBLE);
                btnNextEpisode.setEnabled(activeEpisodeIndex + 1 < activeEpisodeList.size());
                btnNextEpisode.setAlpha(activeEpisodeIndex + 1 < activeEpisodeList.size() ? 1.0f : 0.35f);
            }
            if (btnEpisodesSheet != null) {
                btnEpisodesSheet.setVisibility(View.VISIBLE);
            }
        } else {
            if (btnPrevEpisode != null) btnPrevEpisode.setVisibility(View.GONE);
            if (btnNextEpisode != null) btnNextEpisode.setVisibility(View.GONE);
            if (btnEpisodesSheet != null) btnEpisodesSheet.setVisibility(View.GONE);
        }
    }

    /**
     * Lists every episode as its number, or position when there is none, plus the title when
     * present, with the current index preselected; picking one sets the index and plays it.
     */
    private void showEpisodesQuickPicker() {
        if (activeEpisodeList == null || activeEpisodeList.isEmpty()) return;
        String[] titles = new String[activeEpisodeList.size()];
        for (int i = 0; i < activeEpisodeList.size(); i++) {
            VodEpisode ep = activeEpisodeList.get(i);
            String num = ep.getNumber();
            if (num == null || num.isEmpty()) num = String.valueOf(i + 1);
            titles[i] = "الحلقة " + num + (ep.getTitle() != null && !ep.getTitle().isEmpty() ? " : " + ep.getTitle() : "");
        }

        new AlertDialog.Builder(this)
                .setTitle("قائمة الحلقات")
                .setSingleChoiceItems(titles, activeEpisodeIndex, (dialog, which) -> {
                    activeEpisodeIndex = which;
                    playCurrentEpisode();
                    dialog.dismiss();
                    scheduleHideHud();
                })
                .setNegativeButton("إغلاق", null)
                .show();
    }

    private void cycleAspectRatio() {
        // Example: from 3 the next press wraps to 0, the fit mode.
        currentAspectIndex = (currentAspectIndex + 1) % 4;
        applyAspectRatioMode(currentAspectIndex, true);
        scheduleHideHud();
    }

    @OptIn(markerClass = UnstableApi.class)
    private void applyAspectRatioMode(int index) {
        applyAspectRatioMode(index, false);
    }

    @OptIn(markerClass = UnstableApi.class)
    private void applyAspectRatioMode(int index, boolean showToast) {
        if (exoPlayerView == null) return;
        int resizeMode;
        String modeName;
        switch (index) {
            case 1:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                modeName = AspectRatioManager.getModeDisplayName("fill");
                AspectRatioManager.saveAspectRatio(this, "fill");
                break;
            case 2:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                modeName = AspectRatioManager.getModeDisplayName("zoom");
                AspectRatioManager.saveAspectRatio(this, "zoom");
                break;
            case 3:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                modeName = AspectRatioManager.getModeDisplayName("original");
                AspectRatioManager.saveAspectRatio(this, "original");
                break;
            case 0:
            default:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                modeName = AspectRatioManager.getModeDisplayName("fit");
                AspectRatioManager.saveAspectRatio(this, "fit");
                break;
        }
        try {
            exoPlayerView.setResizeMode(resizeMode);
            if (tvAspectLabel != null) tvAspectLabel.setText(modeName);
            if (showToast) Toast.makeText(this, modeName, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /**
     * Preselects the option within 0.05 of the current speed, falling back to the 1.0x entry at
     * index 2 when none matches, e.g. at 1.1x. The label copied onto the button drops the
     * bracketed suffix of the normal entry.
     */
    private void showSpeedSelector() {
        final String[] speedLabels = {"0.5x", "0.75x", "1.0x (طبيعي)", "1.25x", "1.5x", "2.0x"};
        final float[] speedValues = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
        float currentSpeed = player != null && player.getPlaybackParameters() != null ? player.getPlaybackParameters().speed : 1.0f;
        int checkedIndex = 2; // Default to 1.0x
        for(int i=0; i < speedValues.length; i++) {
            if (Math.abs(speedValues[i] - currentSpeed) < 0.05f) {
                checkedIndex = i;
                break;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("سرعة التشغيل")
                .setSingleChoiceItems(speedLabels, checkedIndex, (dialog, which) -> {
                    float newSpeed = speedValues[which];
                    if (player != null) player.setPlaybackSpeed(newSpeed);
                    if (btnSpeed != null) btnSpeed.setText(speedLabels[which].replace(" (طبيعي)", ""));
                    dialog.dismiss();
                    scheduleHideHud();
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    @OptIn(markerClass = UnstableApi.class)
    private void showAudioTrackSelector() {
        if (player == null || trackSelector == null) return;
        Tracks currentTracks = player.getCurrentTracks();
        List<String> trackNames = new ArrayList<>();
        List<TrackGroup> audioGroups = new ArrayList<>();
        List<Integer> trackIndices = new ArrayList<>();

        trackNames.add("افتراضي (تلقائي)");
        audioGroups.add(null);
        trackIndices.add(-1);

        int selectedIndex = 0;
        for (Tracks.Group group : currentTracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                TrackGroup tg = group.getMediaTrackGroup();
                for (int i = 0; i < group.length; i++) {
                    Format format = tg.getFormat(i);
                    String language = format.language;
                    String label = format.label;
                    // The name falls back from the track label, to its language shown in Arabic,
                    // to a numbered placeholder; the number is the current list size, so the first
                    // unnamed track gets 1.
                    String name = (label != null && !label.isEmpty()) ? label : 
                                  (language != null && !language.isEmpty()) ? new Locale(language).getDisplayLanguage(new Locale("ar")) : 
                                  "مسار صوتي " + audioGroups.size();
                    // The channel count is appended only when the format reports one, e.g. 2 or 6.
                    if (format.channelCount > 0) {
                        name += " (" + format.channelCount + " قنوات)";
                    }
                    // Read before the add, so selectedIndex points at this track's own slot; if
                    // several report selected, the last one wins.
                    if (group.isTrackSelected(i)) {
                        selectedIndex = trackNames.size();
                    }
                    trackNames.add(name);
                    audioGroups.add(tg);
                    trackIndices.add(i);
                }
            }
        }

        // Only the automatic entry in the list means no audio track was found.
        if (trackNames.size() <= 1) {
            Toast.makeText(this, "لا توجد مسارات صوتية إضافية", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("المسارات الصوتية (Audio)")
                .setSingleChoiceItems(trackNames.toArray(new String[0]), selectedIndex, (dialog, which) -> {
                    if (which == 0) {
                        // Automatic clears any audio override and lets the selector choose; a pick
                        // overrides the whole audio type with that single track.
                        trackSelector.setParameters(trackSelector.buildUponParameters().clearOverridesOfType(C.TRACK_TYPE_AUDIO));
                    } else {
                        TrackGroup tg = audioGroups.get(which);
                        int trackIdx = trackIndices.get(which);
                        trackSelector.setParameters(trackSelector.buildUponParameters()
                                .setOverrideForType(new TrackSelectionOverride(tg, trackIdx)));
                    }
                    Toast.makeText(this, "تم تغيير المسار الصوتي", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    scheduleHideHud();
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    @OptIn(markerClass = UnstableApi.class)
    private void showSubtitleSelector() {
        if (player == null || trackSelector == null) return;
        Tracks currentTracks = player.getCurrentTracks();
        List<String> subNames = new ArrayList<>();
        List<TrackGroup> textGroups = new ArrayList<>();
        List<Integer> trackIndices = new ArrayList<>();

        subNames.add("إيقاف الترجمة (Off)");
        textGroups.add(null);
        trackIndices.add(-1);

        int selectedIndex = 0;
        for (Tracks.Group group : currentTracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                TrackGroup tg = group.getMediaTrackGroup();
                for (int i = 0; i < group.length; i++) {
                    Format format = tg.getFormat(i);
                    String language = format.language;
                    String label = format.label;
                    String name = (label != null && !label.isEmpty()) ? label : 
                                  (language != null && !language.isEmpty()) ? new Locale(language).getDisplayLanguage(new Locale("ar")) : 
                                  "ترجمة " + subNames.size();
                    // While text is disabled no track reports selected, so Off stays preselected.
                    if (group.isTrackSelected(i)) {
                        selectedIndex = subNames.size();
                    }
                    subNames.add(name);
                    textGroups.add(tg);
                    trackIndices.add(i);
                }
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("الترجمة (Subtitles)")
                .setSingleChoiceItems(subNames.toArray(new String[0]), selectedIndex, (dialog, which) -> {
                    if (which == 0) {
                        // Enabling the text type happens in the same parameter update as the
                        // override, so a track chosen after Off is shown.
                        trackSelector.setParameters(trackSelector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true));
                    } else {
                        TrackGroup tg = textGroups.get(which);
                        int trackIdx = trackIndices.get(which);
                        trackSelector.setParameters(trackSelector.buildUponParameters()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(new TrackSelectionOverride(tg, trackIdx)));
                    }
                    // The toast repeats the chosen entry's name.
                    Toast.makeText(this, subNames.get(which), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    scheduleHideHud();
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    private void toggleHud() {
        // Decides by the current visibility flag; during a hide fade the overlay is still VISIBLE,
        // so a tap then hides it again instead of showing it.
        if (vodControlsOverlay == null) return;
        if (vodControlsOverlay.getVisibility() == View.VISIBLE) {
            hideHud();
        } else {
            showHud();
        }
    }

    /**
     * Sets VISIBLE before fading in over 180 ms, then restarts the auto-hide timer.
     */
    private void showHud() {
        if (vodControlsOverlay != null) {
            vodControlsOverlay.setVisibility(View.VISIBLE);
            vodControlsOverlay.animate().alpha(1.0f).setDuration(180).start();
        }
        scheduleHideHud();
    }

    /**
     * Does nothing while the seek bar is dragged. The overlay fades for 220 ms and becomes GONE
     * only at the end of the fade.
     */
    private void hideHud() {
        if (isUserSeeking) return;
        if (vodControlsOverlay != null) {
            vodControlsOverlay.animate().alpha(0.0f).setDuration(220).withEndAction(() -> {
                vodControlsOverlay.setVisibility(View.GONE);
            }).start();
        }
    }

    /**
     * Example: 24 dp at density 2.0 is 48 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Changes the device music stream, not the player volume, through a slider dialog whose title
     * shows a percentage. Example: 7 of 15 gives round(46.67) = 47%; Math.max(1, ...) keeps a zero
     * maximum from dividing by zero.
     */
    private void showVolumeDialog() {
        scheduleHideHud();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;

        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        SeekBar volumeSeeker = new SeekBar(this);
        volumeSeeker.setMax(maxVolume);
        volumeSeeker.setProgress(currentVolume);
        volumeSeeker.setFocusable(true);

        // 24 dp side padding and 16 dp top and bottom padding around the slider.
        int pad = dpToPx(24);
        volumeSeeker.setPadding(pad, dpToPx(16), pad, dpToPx(16));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("🔊 مستوى الصوت (" + Math.round((currentVolume * 100.0f) / Math.max(1, maxVolume)) + "%)")
                .setView(volumeSeeker)
                .setPositiveButton("تم", (d, w) -> scheduleHideHud())
                .setNeutralButton("كتم / تشغيل 🔇", (d, w) -> {
                    // Reads the live volume: above zero it goes to 0, otherwise to half the
                    // maximum but at least 1, e.g. 7 for a maximum of 15.
                    if (am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        Toast.makeText(this, "تم كتم الصوت 🔇", Toast.LENGTH_SHORT).show();
                    } else {
                        int defVol = Math.max(1, maxVolume / 2);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, defVol, 0);
                        Toast.makeText(this, "تم تفعيل الصوت 🔊", Toast.LENGTH_SHORT).show();
                    }
                    scheduleHideHud();
                })
                .create();

        volumeSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Flags 0 means no system volume panel appears over the dialog; the title
                    // percentage updates with each change.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    dialog.setTitle("🔊 مستوى الصوت (" + Math.round((progress * 100.0f) / Math.max(1, maxVolume)) + "%)");
                    scheduleHideHud();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        dialog.show();
        // Focus is posted to the slider so D-pad left and right adjust the volume once the dialog
        // is shown.
        volumeSeeker.post(() -> volumeSeeker.requestFocus());
    }

    /**
     * Replaces any pending hide so only one is ever queued; the delay is 7.5 s on TV devices and
     * 4.5 s otherwise.
     */
    private void scheduleHideHud() {
        handler.removeCallbacks(hideHudRunnable);
        long delay = DeviceUtils.isTv(this) ? 7500 : 4500;
        handler.postDelayed(hideHudRunnable, delay);
    }

    /**
     * Hours appear only when nonzero. Example: 3,725,000 ms is 3725 s, giving 1:02:05; 125,000 ms
     * gives 02:05. Integer division truncates, so 59,999 ms shows 00:59.
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        long sec = seconds % 60;
        long min = (seconds / 60) % 60;
        long hrs = seconds / 3600;

        if (hrs > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hrs, min, sec);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        }
    }

    /**
     * Only key-down events are handled here; up events and unmatched keys go to the default
     * dispatch. Every down key restarts the hide timer before routing.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        // Visibility is captured before any branch can show the HUD, and chooses between the
        // hidden-HUD shortcuts and the focus navigation below.
        boolean hudVisible = vodControlsOverlay != null && vodControlsOverlay.getVisibility() == View.VISIBLE;
        scheduleHideHud();

        View focused = getCurrentFocus();

        switch (keyCode) {
            // Volume keys pass through so the system adjusts the volume itself.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return super.dispatchKeyEvent(event);

            // Media keys work the same whether or not the HUD is shown; play and pause act only
            // when the state would change.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (player != null && !player.isPlaying()) player.play();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player != null && player.isPlaying()) player.pause();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                togglePlayPause();
                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-15000);
                return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(15000);
                return true;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                playNextEpisode();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                playPrevEpisode();
                return true;
        }

        // With the HUD hidden: left and right seek 10 s and show the HUD with focus on the seek
        // bar; centre, enter and up show it focused on play/pause; down focuses the seek bar; back
        // closes the player.
        if (!hudVisible) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    showHud();
                    if (playerSeekbar != null) playerSeekbar.post(() -> playerSeekbar.requestFocus());
                    seekBy(-10000);
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    showHud();
                    if (playerSeekbar != null) playerSeekbar.post(() -> playerSeekbar.requestFocus());
                    seekBy(10000);
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_DPAD_UP:
                    showHud();
                    if (btnPlayPause != null) btnPlayPause.post(() -> btnPlayPause.requestFocus());
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    showHud();
                    if (playerSeekbar != null) playerSeekbar.post(() -> playerSeekbar.requestFocus());
                    return true;

                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;

                default:
                    return super.dispatchKeyEvent(event);
            }
        }

        // ── الحالة الثانية: شريط التحكم ظاهر ──
        switch (keyCode) {
            // With the HUD shown, left and right walk fixed chains instead of the default focus
            // search: bottom row previous, rewind, play, forward, next; top row back, volume,
            // audio, subtitles, aspect; lower row aspect label, speed, episodes, quality. Chain
            // ends consume the key so focus stays in the row; on the seek bar they seek 10 s.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focused == playerSeekbar) {
                    seekBy(-10000);
                    return true;
                }
                if (focused == btnNextEpisode) {
                    if (btnForward10 != null) btnForward10.requestFocus();
                    return true;
                }
                if (focused == btnForward10) {
                    if (btnPlayPause != null) btnPlayPause.requestFocus();
                    return true;
                }
                if (focused == btnPlayPause) {
                    if (btnRewind10 != null) btnRewind10.requestFocus();
                    return true;
                }
                if (focused == btnRewind10) {
                    if (btnPrevEpisode != null && btnPrevEpisode.getVisibility() == View.VISIBLE) {
                        btnPrevEpisode.requestFocus();
                    }
                    return true;
                }

                if (focused == btnAspect) {
                    if (btnSubtitles != null) btnSubtitles.requestFocus();
                    return true;
                }
                if (focused == btnSubtitles) {
                    if (btnAudioTrack != null) btnAudioTrack.requestFocus();
                    return true;
                }
                if (focused == btnAudioTrack) {
                    if (btnVolume != null) btnVolume.requestFocus();
                    else if (btnBack != null) btnBack.requestFocus();
                    return true;
                }
                if (focused == btnVolume) {
                    if (btnBack != null) btnBack.requestFocus();
                    return true;
                }
                if (focused == btnBack) return true;

                if (focused == tvVodQuality) {
                    if (btnEpisodesSheet != null && btnEpisodesSheet.getVisibility() == View.VISIBLE) {
                        btnEpisodesSheet.requestFocus();
                    } else if (btnSpeed != null) {
                        btnSpeed.requestFocus();
                    }
                    return true;
                }
                if (focused == btnEpisodesSheet) {
                    if (btnSpeed != null) btnSpeed.requestFocus();
                    return true;
                }
                if (focused == btnSpeed) {
                    if (tvAspectLabel != null) tvAspectLabel.requestFocus();
                    return true;
                }
                if (focused == tvAspectLabel) return true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focused == playerSeekbar) {
                    seekBy(10000);
                    return true;
                }
                if (focused == btnPrevEpisode) {
                    if (btnRewind10 != null) btnRewind10.requestFocus();
                    return true;
                }
                if (focused == btnRewind10) {
                    if (btnPlayPause != null) btnPlayPause.requestFocus();
                    return true;
                }
                if (focused == btnPlayPause) {
                    if (btnForward10 != null) btnForward10.requestFocus();
                    return true;
                }
                if (focused == btnForward10) {
                    if (btnNextEpisode != null && btnNextEpisode.getVisibility() == View.VISIBLE) {
                        btnNextEpisode.requestFocus();
                    }
                    return true;
                }

                if (focused == btnBack) {
                    if (btnVolume != null) btnVolume.requestFocus();
                    else if (btnAudioTrack != null) btnAudioTrack.requestFocus();
                    return true;
                }
                if (focused == btnVolume) {
                    if (btnAudioTrack != null) btnAudioTrack.requestFocus();
                    return true;
                }
                if (focused == btnAudioTrack) {
                    if (btnSubtitles != null) btnSubtitles.requestFocus();
                    return true;
                }
                if (focused == btnSubtitles) {
                    if (btnAspect != null) btnAspect.requestFocus();
                    return true;
                }
                if (focused == btnAspect) return true;

                if (focused == tvAspectLabel) {
                    if (btnSpeed != null) btnSpeed.requestFocus();
                    return true;
                }
                if (focused == btnSpeed) {
                    if (btnEpisodesSheet != null && btnEpisodesSheet.getVisibility() == View.VISIBLE) {
                        btnEpisodesSheet.requestFocus();
                    } else if (tvVodQuality != null) {
                        tvVodQuality.requestFocus();
                    }
                    return true;
                }
                if (focused == btnEpisodesSheet) {
                    if (tvVodQuality != null) tvVodQuality.requestFocus();
                    return true;
                }
                if (focused == tvVodQuality) return true;
                break;

            // Up moves the lower row to the seek bar, the seek bar to play/pause, left transport
            // buttons to back, right ones to aspect, and play/pause to the first top button that
            // exists; the top row consumes it.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (focused == tvAspectLabel || focused == btnSpeed || focused == btnEpisodesSheet || focused == tvVodQuality) {
                    if (playerSeekbar != null) playerSeekbar.requestFocus();
                    return true;
                }
                if (focused == playerSeekbar) {
                    if (btnPlayPause != null) btnPlayPause.requestFocus();
                    return true;
                }
                if (focused == btnPrevEpisode || focused == btnRewind10) {
                    if (btnBack != null) btnBack.requestFocus();
                    return true;
                }
                if (focused == btnForward10 || focused == btnNextEpisode) {
                    if (btnAspect != null) btnAspect.requestFocus();
                    else if (btnSubtitles != null) btnSubtitles.requestFocus();
                    return true;
                }
                if (focused == btnPlayPause) {
                    if (btnVolume != null) btnVolume.requestFocus();
                    else if (btnAudioTrack != null) btnAudioTrack.requestFocus();
                    else if (btnBack != null) btnBack.requestFocus();
                    return true;
                }
                if (focused == btnBack || focused == btnVolume || focused == btnAudioTrack || focused == btnSubtitles || focused == btnAspect) {
                    return true;
                }
                break;

            // Down reverses that: top row to play/pause, transport buttons to the seek bar, seek
            // bar to the aspect label or speed; the lower row consumes it.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (focused == btnAspect || focused == btnSubtitles || focused == btnAudioTrack || focused == btnVolume || focused == btnBack) {
                    if (btnPlayPause != null) btnPlayPause.requestFocus();
                    return true;
                }
                if (focused == btnPlayPause || focused == btnRewind10 || focused == btnForward10 || focused == btnPrevEpisode || focused == btnNextEpisode) {
                    if (playerSeekbar != null) playerSeekbar.requestFocus();
                    return true;
                }
                if (focused == playerSeekbar) {
                    if (tvAspectLabel != null) tvAspectLabel.requestFocus();
                    else if (btnSpeed != null) btnSpeed.requestFocus();
                    return true;
                }
                if (focused == tvAspectLabel || focused == btnSpeed || focused == btnEpisodesSheet || focused == tvVodQuality) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Centre on the seek bar toggles playback; on any other clickable view it clicks
                // that view; with nothing clickable focused it toggles playback as well.
                if (focused == playerSeekbar) {
                    togglePlayPause();
                    return true;
                }
                if (focused != null && focused.isClickable()) {
                    focused.performClick();
                    return true;
                }
                togglePlayPause();
                return true;

            // Back with the HUD shown only hides it; once the overlay is hidden the next back
            // closes the player.
            case KeyEvent.KEYCODE_BACK:
                hideHud();
                return true;
        }

        // Keys not handled above, arriving while nothing has focus, pull focus onto play/pause and
        // are consumed.
        if (focused == null) {
            if (btnPlayPause != null) {
                btnPlayPause.requestFocus();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Records position and duration under item_id, else real_id, else the current stream URL, and
     * skips the save when all three are empty; the duration is passed as the player returns it,
     * unset included.
     */
    private void saveRecentProgress() {
        if (player == null) return;
        try {
            long currentPos = player.getCurrentPosition();
            long totalDur = player.getDuration();
            
            String checkId = (itemId != null && !itemId.isEmpty()) ? itemId : 
                              ((realId != null && !realId.isEmpty()) ? realId : streamUrl);
            
            if (checkId != null && !checkId.isEmpty()) {
                RecentWatchManager.getInstance(this).recordProgress(
                        checkId, title, itemPoster, isSeries, realId, 
                        seriesSlug, seasonSlug, containerExt, streamUrl,
                        currentPos, totalDur
                );
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onPause() {
        // Saves before pausing so the stored position is where the user left. onStop repeats the
        // same save and pause.
        super.onPause();
        saveRecentProgress();
        if (player != null) {
            try { player.pause(); } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveRecentProgress();
        if (player != null) {
            try { player.pause(); } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        // Clears every handler callback first, ending the refresher and pending hides, then stops
        // and releases the player; nulling it lets the other methods' null checks skip the
        // released instance.
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Throwable ignored) {}
    }
}
