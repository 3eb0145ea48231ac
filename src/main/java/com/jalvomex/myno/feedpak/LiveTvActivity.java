/*
 * Runs the live TV screen. It shows cached channels first, refreshes them from the servers through
 * PlaylistRepository, groups them into numbered categories, filters the chosen category into the
 * on-screen list and plays the chosen channel through one ExoPlayer. allChannels is the master
 * list and currentlyPlayingIndex points into it, while displayedChannels and categories are the
 * lists the two adapters draw from. Playback runs from playChannel, through optional asynchronous
 * extraction, into playStreamDirectly and buildMediaSource, and stalls or errors escalate through
 * a watchdog and performInstantRecovery. SecurityGuard is checked before loading and before each
 * play, and on phones every 2 s while resumed; a failed check empties everything through
 * handleSecurityCompromise.
 */
package com.jalvomex.myno.feedpak;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.adapter.CategoryAdapter;
import com.jalvomex.myno.feedpak.adapter.ChannelAdapter;
import com.jalvomex.myno.feedpak.model.Category;
import com.jalvomex.myno.feedpak.model.Channel;
import com.jalvomex.myno.feedpak.player.OkRuExtractor;
import com.jalvomex.myno.feedpak.player.StreamUrlResolver;
import com.jalvomex.myno.feedpak.security.SecurityGuard;
import com.jalvomex.myno.feedpak.util.AspectRatioManager;
import com.jalvomex.myno.feedpak.util.CategoryOrderManager;
import com.jalvomex.myno.feedpak.util.DeviceUtils;
import com.jalvomex.myno.feedpak.util.FavoritesManager;
import com.jalvomex.myno.feedpak.util.PlaylistRepository;
import com.jalvomex.myno.feedpak.util.TvLinearLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Main screen for Live TV.
 */
public class LiveTvActivity extends BaseActivity {

    // UI Elements
    private PlayerView playerView;
    private View playerContainer;
    private View phoneDetailsContainer;
    private View layoutOverlays;
    private View leftIptvPanel;
    private View scrimDismissArea;
    private RecyclerView rvCategories;
    private RecyclerView rvChannels;
    private TextView tvEmpty;

    // Bottom Info Bar
    private LinearLayout bottomInfoBar;
    private ImageView ivBottomLogo;
    private ImageView btnBack;
    private TextView tvBottomChannelName;
    private TextView tvBottomCategory;
    private TextView tvBottomResolution;
    private ImageView btnBottomFavorite;

    // Right Controls
    private View rightControlsPanel;
    private ImageView btnSearch;
    private ImageView btnRefresh;
    private ImageView btnAspectRatio;
    private ImageView btnRotateOrientation;
    private ImageView btnTelegram;
    private ImageView btnPlayerRotate;
    private View layoutChannelNumberHud;
    private TextView tvChannelNumberInput;

    // States
    private View splashOverlay;
    private ProgressBar splashProgressBar;
    private TextView tvSplashPercent;
    private TextView tvSplashStatus;
    private ProgressBar globalBuffering;
    private LinearLayout layoutGlobalError;
    private TextView tvGlobalErrorMessage;
    private Button btnGlobalRetry;

    // Controller
    private ExoPlayer player;
    private Player.Listener playerListener;
    private PlaylistRepository playlistRepository;
    private FavoritesManager favoritesManager;

    // Data Models
    private final List<Channel> allChannels = new ArrayList<>();
    /**
     * Filtered view of allChannels for the current category. ChannelAdapter receives this same
     * list object, and applyFilter refills it in place instead of reassigning it. allChannels
     * holds every channel in server order, and currentlyPlayingIndex indexes allChannels, not this
     * list.
     */
    private final List<Channel> displayedChannels = new ArrayList<>();
    /**
     * Category rows built by buildCategories, with the favorites and all entries first and then
     * the real categories. CategoryAdapter is constructed with this same list and is notified
     * after each rebuild.
     */
    private final List<Category> categories = new ArrayList<>();

    // Adapters
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;

    // Controller indices and selections
    private int currentlyPlayingIndex = -1;
    /**
     * Name of the selected category. applyFilter compares it case-insensitively with channel
     * categories, and onCreate replaces this starting value with the all category or the saved
     * one.
     */
    private String currentCategory = "المفضلة";
    private int currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
    /**
     * Counts recovery attempts since the last STATE_READY. performInstantRecovery increments it
     * and picks its tier from it. Each user-initiated channel change resets it to 0: a click, a
     * search pick, zapping or a typed number.
     */
    private int reconnectAttempts = 0;
    /**
     * The eleventh attempt without reaching READY gives up with a toast instead of recovering
     * again.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;

    // Async Playback States & Tiered Recovery
    private String lastResolvedPlayUrl = null;
    /**
     * Last URL, content type and resolution passed to playStreamDirectly. They are kept so tier 2
     * of performInstantRecovery can rebuild the same media source without resolving again. The
     * callers shown here always pass a null content type.
     */
    private String lastResolvedContentType = null;
    private StreamUrlResolver.ResolvedStream lastResolvedStream = null;
    /**
     * True while a silent recovery is running. It keeps the buffering spinner hidden and lets the
     * watchdog keep rescheduling itself. It is cleared on STATE_READY, on a normal channel start,
     * and when recovery gives up.
     */
    private boolean isRecovering = false;

    /**
     * Load error policy shared by the player's default media source factory and every source from
     * buildMediaSource. A failed segment or playlist load is retried at least 3 times, 150 ms
     * apart, before the error can reach onPlayerError. The delay is returned for every error, so
     * no load error is final on its first occurrence.
     */
    private final androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy fastLoadErrorPolicy =
            new androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy() {
        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            return 150; // 150ms retry delay between failures
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            return 3; // Retry segments 3 times automatically before raising failure
        }
    };
    /**
     * Counts watchdog ticks in the current stall. It is set to 0 on entering BUFFERING, and again
     * whenever a tick finds the player in another state.
     */
    private int bufferingWatchdogStep = 0;
    /**
     * A separate main-thread handler, so watchdog ticks can be cancelled on their own without
     * touching the UI timers posted on handler.
     */
    private final Handler bufferingWatchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * Escalates on a buffering stall. The first tick comes 600 ms after entering BUFFERING and
     * seeks to the live edge, then plays. The second tick, 600 ms later, also re-prepares. The
     * third tick, 800 ms after that, hands over to performInstantRecovery, and while recovery
     * runs and the stall lasts, every further tick 800 ms apart takes the next recovery attempt.
     * Any state change cancels the pending tick, and any state other than BUFFERING at tick time
     * resets the step to 0.
     */
    private final Runnable bufferingWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (player != null && player.getPlaybackState() == androidx.media3.common.Player.STATE_BUFFERING) {
                    bufferingWatchdogStep++;
                    android.util.Log.w("LiveTvActivity", "Anti-stall watchdog tick #" + bufferingWatchdogStep);
                    if (bufferingWatchdogStep == 1) {
                        try { player.seekToDefaultPosition(); } catch (Throwable ignored) {}
                        player.play();
                        bufferingWatchdogHandler.postDelayed(this, 600);
                    } else if (bufferingWatchdogStep == 2) {
                        try { player.seekToDefaultPosition(); } catch (Throwable ignored) {}
                        player.prepare();
                        player.play();
                        bufferingWatchdogHandler.postDelayed(this, 800);
                    } else {
                        performInstantRecovery(null);
                        // When performInstantRecovery gives up past the attempt limit it clears
                        // isRecovering, and the loop stops here. It also returns early when no
                        // channel is playing; in that case the flag keeps its previous value.
                        if (isRecovering) bufferingWatchdogHandler.postDelayed(this, 800);
                    }
                } else {
                    bufferingWatchdogStep = 0;
                }
            } catch (Throwable t) {
                android.util.Log.w("LiveTvActivity", "Watchdog recovery notice: " + t.getMessage());
            }
        }
    };

    /**
     * Runs 800 ms after BUFFERING begins. It shows the spinner only if the player is still
     * buffering and no silent recovery is running, so short stalls and recovery attempts stay
     * invisible.
     */
    private void showBufferingImmediately() {
        if (!isRecovering && globalBuffering != null) {
            if (player != null && player.getPlaybackState() == androidx.media3.common.Player.STATE_BUFFERING) {
                globalBuffering.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Kept as one instance so removeCallbacks can cancel exactly this posting.
     */
    private final Runnable showBufferingRunnable = this::showBufferingImmediately;

    /**
     * Each call restarts the 800 ms delay; during recovery it only cancels. Example: BUFFERING at
     * t=0 and READY at t=500 ms leave the spinner hidden, because the READY branch cancels the
     * pending post.
     */
    private void showBufferingDebounced() {
        handler.removeCallbacks(showBufferingRunnable);
        if (!isRecovering) {
            handler.postDelayed(showBufferingRunnable, 800);
        }
    }

    /**
     * Cancels a pending debounced show as well, so a spinner can't appear after the player has
     * recovered.
     */
    private void hideBufferingInstant() {
        handler.removeCallbacks(showBufferingRunnable);
        if (globalBuffering != null) {
            globalBuffering.setVisibility(View.GONE);
        }
    }

    /**
     * True while the phone player fills the screen. Back handling, taps on the video and
     * orientation changes all read it.
     */
    private boolean isPhoneFullscreen = false;
    private final Runnable hidePhoneControlsRunnable = this::hidePhoneFullscreenControls;

    /**
     * Holds the digits typed on the remote, at most 4. They are committed 1.8 s after the last
     * digit or at once on Enter, and cleared by Back or hideOverlays.
     */
    private final StringBuilder channelNumberBuffer = new StringBuilder();
    private final Runnable commitChannelNumberRunnable = this::commitChannelNumber;

    private long lastBackPressTime = 0;

    // Delay and Handler callbacks
    private static final long OVERLAY_HIDE_DELAY_MS = 8000L; // 8 seconds timeout for control overlays
    /**
     * Main-thread handler for the UI timers: overlay hiding, digit commit, phone control hiding,
     * the debounced spinner, the security monitor and the delayed first sync.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideOverlaysRunnable = this::hideOverlays;
    /**
     * Posted from onCreate only when cached channels exist, and removed in onDestroy.
     */
    private final Runnable backgroundSyncRunnable = this::loadChannelsFromServers;

    /**
     * Setup order matters. Views must exist before setupPlayer attaches the player to playerView,
     * and both adapters must exist before any channels arrive. This is because onChannelsLoaded
     * calls applyFilter, which uses channelAdapter without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityGuard.init(this);
        SecurityGuard.invalidateSecurityCache();

        // Determine layout based on device configurations
        boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);
        // TV and tablet devices get the landscape overlay layout and phones the portrait layout.
        // Later code null-checks views that only one of the two layouts may contain.
        if (isTvOrTablet) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_live_tv);
        } else {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_live_tv_phone);
        }

        // Restores the playing index, category and resize mode after recreation; without saved
        // state the all category is selected. onChannelsLoaded later moves the restored index by
        // URL if the list has changed.
        if (savedInstanceState != null) {
            currentlyPlayingIndex = savedInstanceState.getInt("currently_playing_index", -1);
            currentCategory = savedInstanceState.getString("current_category", "الكل");
            currentResizeMode = savedInstanceState.getInt("current_resize_mode", AspectRatioManager.getResizeMode(AspectRatioManager.getSavedAspectRatio(this)));
        } else {
            currentCategory = "الكل";
            currentResizeMode = AspectRatioManager.getResizeMode(AspectRatioManager.getSavedAspectRatio(this));
        }

        enableImmersiveMode();

        playlistRepository = new PlaylistRepository(this);
        favoritesManager = FavoritesManager.getInstance(this);

        initViews();
        setupPlayer();
        setupRecyclerViews();
        setupListeners();

        if (splashOverlay != null) {
            splashOverlay.setVisibility(View.GONE);
        }

        // Back gestures and the system Back action both end in handleBackNavigation. onKeyDown
        // also sends KEYCODE_BACK there directly.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        });

        // On TV the screen starts with the overlay panel open; phones start in the portrait
        // layout, not fullscreen.
        if (isTvOrTablet) {
            showOverlays();
        } else {
            setPhoneFullscreen(false);
        }

        // Show locally cached channels first, then sync from the servers
        List<Channel> initialChannels = playlistRepository.loadInitialChannels();
        // Cached channels are shown at once and the network refresh waits 5 s. With no cache the
        // refresh starts now and shows the spinner, because allChannels is still empty.
        if (initialChannels != null && !initialChannels.isEmpty()) {
            onChannelsLoaded(initialChannels);
            handler.postDelayed(backgroundSyncRunnable, 5000); // background sync after 5 seconds
        } else {
            loadChannelsFromServers();
        }
    }

    /**
     * Only phones are re-checked on resume and then monitored every 2 s. A failed check empties
     * the screen instead of starting the monitor, and onPause stops the monitor again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        enableImmersiveMode();

        if (!DeviceUtils.isTvOrTablet(this)) {
            SecurityGuard.invalidateSecurityCache();
            if (!SecurityGuard.evaluateLiveTvSecurity(this).isSecure) {
                handleSecurityCompromise();
            } else {
                handler.removeCallbacks(runtimeSecurityMonitorRunnable);
                handler.postDelayed(runtimeSecurityMonitorRunnable, 2000);
            }
        }
    }

    /**
     * Re-evaluates security every 2 s while resumed. It stops rescheduling after the first failed
     * check, or once the activity is finishing or destroyed.
     */
    private final Runnable runtimeSecurityMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) return;
            boolean secure = SecurityGuard.evaluateLiveTvSecurity(LiveTvActivity.this).isSecure;
            if (!secure) {
                handleSecurityCompromise();
            } else {
                handler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * Reapplies the immersive flags when focus returns, for example after a dialog or the system
     * bars have been shown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    /**
     * On phones, turning to landscape enters fullscreen and turning to portrait leaves it. The
     * state checks matter because setPhoneFullscreen itself requests an orientation, and that
     * request can bring another configuration change here.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        enableImmersiveMode();
        if (!DeviceUtils.isTvOrTablet(this) && phoneDetailsContainer != null && playerContainer != null) {
            if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                if (!isPhoneFullscreen) {
                    setPhoneFullscreen(true);
                }
            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                if (isPhoneFullscreen) {
                    setPhoneFullscreen(false);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requested_orientation", getRequestedOrientation());
        // The index is saved as a position in allChannels, which is only valid again once the
        // channel list is reloaded.
        outState.putInt("currently_playing_index", currentlyPlayingIndex);
        outState.putString("current_category", currentCategory);
        outState.putInt("current_resize_mode", currentResizeMode);
    }

    /**
     * Hands the player to the instance recreated after a configuration change. setupPlayer picks
     * it up and onDestroy skips release in that case, so playback goes on without building a new
     * player.
     */
    @Nullable
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return player;
    }

    /**
     * Lets video draw under a display cutout on API 28 and above, keeps the screen on and hides
     * the status and navigation bars. The system can reset immersive flags, which is why resume,
     * focus and configuration changes all call this.
     */
    private void enableImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Views missing from the inflated layout come back null, so most later code null-checks them.
     */
    private void initViews() {
        playerView = findViewById(R.id.playerView);
        playerContainer = findViewById(R.id.playerContainer);
        phoneDetailsContainer = findViewById(R.id.phoneDetailsContainer);
        layoutOverlays = findViewById(R.id.layoutOverlays);
        leftIptvPanel = findViewById(R.id.leftIptvPanel);
        scrimDismissArea = findViewById(R.id.scrimDismissArea);
        rvCategories = findViewById(R.id.rvCategories);
        rvChannels = findViewById(R.id.rvChannels);
        tvEmpty = findViewById(R.id.tvEmpty);

        bottomInfoBar = findViewById(R.id.bottomInfoBar);
        ivBottomLogo = findViewById(R.id.ivBottomLogo);
        btnBack = findViewById(R.id.btnBack);
        tvBottomChannelName = findViewById(R.id.tvBottomChannelName);
        tvBottomCategory = findViewById(R.id.tvBottomCategory);
        tvBottomResolution = findViewById(R.id.tvBottomResolution);
        btnBottomFavorite = findViewById(R.id.btnBottomFavorite);

        rightControlsPanel = findViewById(R.id.rightControlsPanel);
        btnSearch = findViewById(R.id.btnSearch);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnAspectRatio = findViewById(R.id.btnAspectRatio);
        btnRotateOrientation = findViewById(R.id.btnRotateOrientation);
        btnPlayerRotate = findViewById(R.id.btnPlayerRotate);
        btnTelegram = findViewById(R.id.btnTelegram);
        layoutChannelNumberHud = findViewById(R.id.layoutChannelNumberHud);
        tvChannelNumberInput = findViewById(R.id.tvChannelNumberInput);

        splashOverlay = findViewById(R.id.splashOverlay);
        splashProgressBar = findViewById(R.id.splashProgressBar);
        tvSplashPercent = findViewById(R.id.tvSplashPercent);
        tvSplashStatus = findViewById(R.id.tvSplashStatus);

        globalBuffering = findViewById(R.id.globalBuffering);
        layoutGlobalError = findViewById(R.id.layoutGlobalError);
        tvGlobalErrorMessage = findViewById(R.id.tvGlobalErrorMessage);
        btnGlobalRetry = findViewById(R.id.btnGlobalRetry);

        setupActionButtonsFocus();
    }

    /**
     * Enlarges a button by 15% and lifts it while it holds D-pad focus, then restores it, using
     * 100 ms animations.
     */
    private void setupActionButtonsFocus() {
        View[] actionButtons = {btnRefresh, btnSearch, btnAspectRatio, btnRotateOrientation, btnTelegram, btnPlayerRotate, btnBack, btnBottomFavorite};
        for (View btn : actionButtons) {
            if (btn != null) {
                btn.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        v.animate().scaleX(1.15f).scaleY(1.15f).translationZ(8f).setDuration(100).start();
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(100).start();
                    }
                });
            }
        }
    }

    /**
     * Switches the phone between fullscreen and the portrait layout, where a details area sits
     * below a 225 dp player. The flag and immersive mode are set before the null check, so they
     * change even when the layout has no details container.
     */
    private void setPhoneFullscreen(boolean fullscreen) {
        this.isPhoneFullscreen = fullscreen;
        this.enableImmersiveMode();
        if (phoneDetailsContainer == null || playerContainer == null) return;

        handler.removeCallbacks(hidePhoneControlsRunnable);

        if (fullscreen) {
            phoneDetailsContainer.setVisibility(View.GONE);

            ViewGroup.LayoutParams lp = playerContainer.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                playerContainer.setLayoutParams(lp);
            }

            // Fullscreen uses the user's saved aspect ratio. The portrait layout forces FIT so the
            // whole picture fits inside the small frame.
            this.currentResizeMode = AspectRatioManager.getResizeMode(AspectRatioManager.getSavedAspectRatio(this));
            playerView.setResizeMode(this.currentResizeMode);

            if (btnPlayerRotate != null) {
                btnPlayerRotate.setImageResource(R.drawable.ic_fullscreen_exit);
                btnPlayerRotate.setVisibility(View.VISIBLE);
            }
            if (btnBack != null) {
                btnBack.setVisibility(View.VISIBLE);
            }

            // Orientation is requested only when it differs, which avoids a needless configuration
            // change.
            if (getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            // In fullscreen the back and rotate buttons hide after 3.5 s, and a tap on the video
            // brings them back.
            handler.postDelayed(hidePhoneControlsRunnable, 3500);

        } else {
            phoneDetailsContainer.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = playerContainer.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // Example: 225 dp at density 2.75 is 618.75 px, which dpToPx rounds to 619.
                lp.height = dpToPx(225);
                playerContainer.setLayoutParams(lp);
            }

            this.currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
            playerView.setResizeMode(this.currentResizeMode);

            if (btnPlayerRotate != null) {
                btnPlayerRotate.setImageResource(R.drawable.ic_fullscreen);
                btnPlayerRotate.setVisibility(View.VISIBLE);
            }
            if (btnBack != null) {
                btnBack.setVisibility(View.VISIBLE);
            }

            if (getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Does nothing outside fullscreen, so the portrait buttons stay visible even if a stale timer
     * fires.
     */
    private void hidePhoneFullscreenControls() {
        if (!isPhoneFullscreen) return;
        if (btnBack != null) {
            btnBack.setVisibility(View.GONE);
        }
        if (btnPlayerRotate != null) {
            btnPlayerRotate.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the rotate button's visibility as the state. If it is visible, both buttons hide;
     * otherwise both show and the 3.5 s hide timer restarts.
     */
    private void togglePhoneFullscreenControls() {
        if (!isPhoneFullscreen) return;
        handler.removeCallbacks(hidePhoneControlsRunnable);
        boolean isVisible = (btnPlayerRotate != null && btnPlayerRotate.getVisibility() == View.VISIBLE);
        if (isVisible) {
            hidePhoneFullscreenControls();
        } else {
            if (btnBack != null) {
                btnBack.setVisibility(View.VISIBLE);
            }
            if (btnPlayerRotate != null) {
                btnPlayerRotate.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(hidePhoneControlsRunnable, 3500);
        }
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Stops playback, shuts down the repository, empties all three lists and both adapters, and
     * shows a warning in the bottom bar, the empty view and a toast. Every view and the player are
     * null-checked, so this can run at any point after onCreate starts.
     */
    public void handleSecurityCompromise() {
        try {
            if (player != null) {
                player.stop();
                player.clearMediaItems();
            }
        } catch (Throwable ignored) {}
        // With the index at -1, recovery and the bottom favorite button do nothing until a channel
        // is played again.
        currentlyPlayingIndex = -1;

        try {
            if (playlistRepository != null) {
                playlistRepository.shutdown();
            }
        } catch (Throwable ignored) {}

        allChannels.clear();
        displayedChannels.clear();
        categories.clear();

        if (channelAdapter != null) {
            channelAdapter.updateList(displayedChannels);
        }
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }

        if (rvChannels != null) {
            rvChannels.setVisibility(View.GONE);
        }
        if (rvCategories != null) {
            rvCategories.setVisibility(View.GONE);
        }

        if (globalBuffering != null) {
            globalBuffering.setVisibility(View.GONE);
        }
        if (tvBottomChannelName != null) {
            tvBottomChannelName.setText("⚠️ تم إيقاف الخدمة بسبب بيئة غير آمنة.");
        }
        if (tvEmpty != null) {
            tvEmpty.setText("⚠️ تم إيقاف الخدمة بسبب بيئة غير آمنة.");
            tvEmpty.setVisibility(View.VISIBLE);
        }

        Toast.makeText(this, "تم إيقاف الخدمة وتفريغ القنوات بسبب بيئة تشغيل غير آمنة.", Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses a player retained across a configuration change, or builds one with the fast retry
     * policy, decoder fallback and short buffers. The listener is added in both cases, because
     * onDestroy removed it from the retained player.
     */
    private void setupPlayer() {
        Object nonConfig = getLastCustomNonConfigurationInstance();
        boolean reusedPlayer = false;
        if (nonConfig instanceof ExoPlayer) {
            player = (ExoPlayer) nonConfig;
            reusedPlayer = true;
        } else {
            androidx.media3.datasource.DataSource.Factory dataSourceFactory = StreamUrlResolver.createDefaultDataSourceFactory(this);
            androidx.media3.exoplayer.source.DefaultMediaSourceFactory mediaSourceFactory = new androidx.media3.exoplayer.source.DefaultMediaSourceFactory(this)
                    .setDataSourceFactory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(fastLoadErrorPolicy);

            // Decoder fallback lets playback try another decoder when the preferred one fails to
            // initialise.
            androidx.media3.exoplayer.DefaultRenderersFactory renderersFactory = new androidx.media3.exoplayer.DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true);

            // The buffer holds between 2 s and 10 s of media. Playback starts after 250 ms of
            // buffered media, or 350 ms after a rebuffer, which favours fast channel starts.
            androidx.media3.exoplayer.DefaultLoadControl loadControl = new androidx.media3.exoplayer.DefaultLoadControl.Builder()
                    .setBufferDurationsMs(2000, 10000, 250, 350) // 2s minimum buffer against micro-stalls
                    .setPrioritizeTimeOverSizeThresholds(true) // Fill the time window regardless of bitrate
                    .build();

            player = new ExoPlayer.Builder(this, renderersFactory)
                    .setLoadControl(loadControl)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build();
        }

        playerView.setPlayer(player);
        // Keeps the last frame on screen while a new source is set, so switching channels doesn't
        // flash black.
        playerView.setKeepContentOnPlayerReset(true);

        String savedAspect = AspectRatioManager.getSavedAspectRatio(this);
        currentResizeMode = AspectRatioManager.getResizeMode(savedAspect);
        playerView.setResizeMode(currentResizeMode);

        // Shared callbacks for spinner, watchdog and recovery. READY ends a recovery; BUFFERING
        // starts the debounce and the watchdog; ENDED and errors go straight to
        // performInstantRecovery.
        playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Any state change cancels a pending watchdog tick before the new state is
                // handled.
                bufferingWatchdogHandler.removeCallbacks(bufferingWatchdogRunnable);

                if (state == Player.STATE_BUFFERING) {
                    showBufferingDebounced();
                    // Each new BUFFERING restarts the watchdog at step 0, with its first tick 600
                    // ms away.
                    bufferingWatchdogStep = 0;
                    bufferingWatchdogHandler.postDelayed(bufferingWatchdogRunnable, 600);
                    
                } else if (state == Player.STATE_READY) {
                    hideBufferingInstant();
                    // Reaching READY ends recovery and clears the attempt count, so the next stall
                    // starts again at tier 1.
                    isRecovering = false;
                    reconnectAttempts = 0;
                    
                } else if (state == Player.STATE_ENDED) {
                    hideBufferingInstant();
                    // For a live channel, an ended stream is handled like a failure and recovered.
                    performInstantRecovery(null);
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull androidx.media3.common.VideoSize videoSize) {
                // Shows the decoded size as width/height, for example 1920/1080. A zero size,
                // reported before the first frame, leaves the text unchanged.
                if (videoSize.width > 0 && videoSize.height > 0 && tvBottomResolution != null) {
                    tvBottomResolution.setText(videoSize.width + "/" + videoSize.height);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                android.util.Log.e("LiveTvActivity", "ExoPlayer error: " + error.getMessage() + " (Code: " + error.errorCode + ")", error);

                // The error replaces any stall in progress, so the pending tick and the spinner
                // are cleared before recovery runs.
                bufferingWatchdogHandler.removeCallbacks(bufferingWatchdogRunnable);
                hideBufferingInstant();
                performInstantRecovery(error);
            }
        };
        player.addListener(playerListener);

        // A retained player that is already READY fires no new state change, so the spinner is
        // hidden directly here.
        if (reusedPlayer && player.getPlaybackState() == Player.STATE_READY) {
            hideBufferingInstant();
        }
    }

    /**
     * Escalates with each call. Attempts 1 and 2 seek to the live edge and re-prepare; 3 and 4
     * rebuild the source from the cached resolution. Later attempts, or 3 and 4 without a cache or
     * after a failed rebuild, drop the resolver cache and replay the channel silently. A
     * behind-live-window error jumps to the live edge at any count. Nothing happens without a
     * player or a playing channel, or while finishing.
     */
    private void performInstantRecovery(@Nullable PlaybackException error) {
        if (player == null || currentlyPlayingIndex < 0 || isFinishing() || isDestroyed()) {
            return;
        }

        // Set first so the spinner stays hidden for the whole recovery; READY clears it again.
        isRecovering = true;
        hideBufferingInstant(); // No flickering loader during background recovery attempts!
        reconnectAttempts++;

        android.util.Log.w("LiveTvActivity", "⚡ Smart Recovery triggered! Attempt: " + reconnectAttempts + ", Error: " + (error != null ? error.errorCode + " - " + error.getMessage() : "Watchdog/Ended"));

        // Example: the eleventh call since the last READY lands here. It clears isRecovering so
        // the watchdog stops rescheduling, and leaves the player as it is.
        if (reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
            isRecovering = false;
            hideBufferingInstant();
            Toast.makeText(this, "تعذر استئناف هذا البث حالياً، يرجى اختيار سيرفر أو قناة أخرى", Toast.LENGTH_SHORT).show();
            return;
        }

        // Level 0: Fell behind the live window, jump back to the live edge
        if (error != null && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            try { player.seekToDefaultPosition(); } catch (Throwable ignored) {}
            player.prepare();
            player.play();
            return;
        }

        // Level 1: Quick decoder/player refresh (Attempts 1-2)
        if (reconnectAttempts <= 2) {
            try { player.seekToDefaultPosition(); } catch (Throwable ignored) {}
            player.prepare();
            player.play();
            return;
        }

        // Level 2: rebuild MediaSource directly with the resolved stream (Attempts 3-4)
        if (reconnectAttempts <= 4 && lastResolvedPlayUrl != null && lastResolvedStream != null) {
            try {
                androidx.media3.exoplayer.source.MediaSource freshSource = buildMediaSource(
                        lastResolvedPlayUrl, lastResolvedContentType, lastResolvedStream);

                // Passing false keeps the current position instead of resetting it, so the live
                // stream continues from where it was.
                player.setMediaSource(freshSource, false);
                player.prepare();
                player.play();
                return;
            } catch (Throwable t) {
                android.util.Log.w("LiveTvActivity", "Tier 2 hot-swap failed: " + t.getMessage());
            }
        }

        // Level 3: Drop the cached URL and re-resolve
        if (currentlyPlayingIndex >= 0 && currentlyPlayingIndex < allChannels.size()) {
            // Dropping the cached resolution makes playChannel resolve the channel URL again. The
            // silent flag keeps the spinner hidden, keeps isRecovering set and keeps the player
            // position.
            Channel channel = allChannels.get(currentlyPlayingIndex);
            StreamUrlResolver.invalidateCache(channel.getUrl());
            
            // Replay the channel silently with a fresh resolution
            playChannel(currentlyPlayingIndex, false, true);
        }
    }

    private void setupRecyclerViews() {
        boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);

        // Categories
        if (isTvOrTablet) {
            rvCategories.setLayoutManager(new TvLinearLayoutManager(this));
        } else {
            rvCategories.setLayoutManager(new LinearLayoutManager(this));
        }
        rvCategories.setItemViewCacheSize(50); // Fast UI scrolling
        // Fixed size lets RecyclerView skip a full relayout when only the contents of the lists
        // change.
        rvCategories.setHasFixedSize(true);
        rvCategories.setNestedScrollingEnabled(false);
        
        // Choosing a category refilters the list and scrolls to the top. On TV it also restarts
        // the hide timer and focuses the first row once the list is laid out.
        categoryAdapter = new CategoryAdapter(categories, (category, position) -> {
            currentCategory = category.getName();
            applyFilter();
            rvChannels.scrollToPosition(0);
            if (isTvOrTablet) {
                resetOverlayTimer();
                // The post waits for the new rows to be bound, because right after applyFilter no
                // view holder may exist yet for position 0.
                rvChannels.post(() -> {
                    if (!displayedChannels.isEmpty() && !isFinishing() && !isDestroyed()) {
                        RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(0);
                        if (vh != null && vh.itemView != null) {
                            vh.itemView.requestFocus();
                        }
                    }
                });
            }
        });
        
        // A long press on a real category offers to move it to the top through
        // CategoryOrderManager, then rebuilds the categories. For favorites and all it returns
        // false, reporting the press as not handled.
        categoryAdapter.setOnCategoryLongClickListener((category, position) -> {
            String catName = category.getName();
            if ("المفضلة".equals(catName) || "الكل".equals(catName)) return false;
            
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LiveTvActivity.this);
            builder.setTitle("ترتيب الأقسام")
                    .setMessage("هل تريد تقديم قسم \"" + catName + "\" إلى أعلى القائمة؟")
                    .setPositiveButton("تقديم للأعلى ⚡", (dialog, which) -> {
                        CategoryOrderManager.getInstance(LiveTvActivity.this).prioritizeCategoryToTop(catName);
                        buildCategories();
                        Toast.makeText(LiveTvActivity.this, "تم تقديم القسم للأعلى", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("إلغاء", null)
                    .show();
            return true;
        });

        rvCategories.setAdapter(categoryAdapter);

        // Channels
        if (isTvOrTablet) {
            rvChannels.setLayoutManager(new TvLinearLayoutManager(this));
        } else {
            rvChannels.setLayoutManager(new LinearLayoutManager(this));
        }
        rvChannels.setItemViewCacheSize(50); // Fast UI scrolling
        rvChannels.setHasFixedSize(true);
        rvChannels.setNestedScrollingEnabled(false);
        channelAdapter = new ChannelAdapter(this, displayedChannels, (channel, position) -> {
            // Find channel index in allChannels
            int globalIndex = allChannels.indexOf(channel);
            // indexOf maps the row back to allChannels using Channel equality. A result of -1
            // means the channel is no longer in the master list, and the click is ignored.
            if (globalIndex != -1) {
                // On TV, clicking the channel that is already playing while the panel is open only
                // closes the panel, instead of restarting the stream.
                if (isTvOrTablet && globalIndex == currentlyPlayingIndex && layoutOverlays != null && layoutOverlays.getVisibility() == View.VISIBLE && leftIptvPanel != null && leftIptvPanel.getVisibility() == View.VISIBLE) {
                    // Clicking the playing channel on TV closes the overlay
                    hideOverlays();
                } else {
                    reconnectAttempts = 0;
                    playChannel(globalIndex, false);
                    if (isTvOrTablet) {
                        resetOverlayTimer();
                    }
                }
            }
        });
        
        // A long press toggles the favorite, and returning true reports the press as handled.
        channelAdapter.setOnChannelLongClickListener((channel, position) -> {
            toggleFavoriteChannel(channel, position);
            return true;
        });

        rvChannels.setAdapter(channelAdapter);
    }

    private void setupListeners() {
        // A tap on the video toggles the overlay on TV and tablet, toggles the buttons in phone
        // fullscreen, and toggles play and pause in phone portrait.
        playerView.setOnClickListener(v -> {
            boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);
            if (isTvOrTablet) {
                toggleOverlays();
            } else {
                if (isPhoneFullscreen) {
                    togglePhoneFullscreenControls();
                } else {
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.pause();
                            Toast.makeText(this, "إيقاف مؤقت ⏸️", Toast.LENGTH_SHORT).show();
                        } else {
                            player.play();
                            Toast.makeText(this, "تشغيل ▶️", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        if (scrimDismissArea != null) {
            scrimDismissArea.setOnClickListener(v -> hideOverlays());
        }

        btnSearch.setOnClickListener(v -> showSearchDialog());
        
        // Manual refresh; loadChannelsFromServers checks security again before it fetches
        // anything.
        btnRefresh.setOnClickListener(v -> {
            Toast.makeText(this, "جاري تحديث السيرفرين...", Toast.LENGTH_SHORT).show();
            loadChannelsFromServers();
        });

        btnAspectRatio.setOnClickListener(v -> cycleAspectRatio());

        // Opens the link returned by SecurityGuard.getTelegramUrl with ACTION_VIEW. A failure,
        // such as no app for the link, only shows a toast.
        btnTelegram.setOnClickListener(v -> {
            try {
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(SecurityGuard.getTelegramUrl()));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "تعذر فتح التلغرام", Toast.LENGTH_SHORT).show();
            }
        });

        btnGlobalRetry.setOnClickListener(v -> loadChannelsFromServers());

        if (btnBack != null) {
            // In phone fullscreen this button returns to the portrait layout; otherwise it closes
            // the screen.
            btnBack.setOnClickListener(v -> {
                if (isPhoneFullscreen) {
                    setPhoneFullscreen(false);
                } else {
                    finish();
                }
            });
        }
        if (ivBottomLogo != null) {
            ivBottomLogo.setOnClickListener(v -> finish());
        }
        if (btnBottomFavorite != null) {
            btnBottomFavorite.setOnClickListener(v -> {
                if (currentlyPlayingIndex >= 0 && currentlyPlayingIndex < allChannels.size()) {
                    Channel ch = allChannels.get(currentlyPlayingIndex);
                    // The position is -1 when another category is shown. toggleFavoriteChannel
                    // accepts that and skips the row update, or refilters when favorites is open.
                    int pos = displayedChannels.indexOf(ch);
                    toggleFavoriteChannel(ch, pos);
                }
            });
        }
        
        // The two rotate buttons share one listener.
        View.OnClickListener rotateClickListener = v -> toggleScreenOrientation();
        if (btnRotateOrientation != null) {
            btnRotateOrientation.setOnClickListener(rotateClickListener);
        }
        if (btnPlayerRotate != null) {
            btnPlayerRotate.setOnClickListener(rotateClickListener);
        }
    }

    /**
     * On TV this only hides the overlay. A phone with a details area flips fullscreen, and a
     * tablet toggles the overlay.
     */
    private void toggleScreenOrientation() {
        if (DeviceUtils.isTv(this)) {
            hideOverlays();
            return;
        }

        boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);
        if (!isTvOrTablet && phoneDetailsContainer != null) {
            setPhoneFullscreen(!isPhoneFullscreen);
        } else {
            toggleOverlays();
        }
    }

    /**
     * Advances to the next aspect mode, saves it and applies it at once, then keeps the controls
     * up. TV restarts the 8 s overlay timer and phone fullscreen restarts the 3.5 s button timer.
     */
    private void cycleAspectRatio() {
        String current = AspectRatioManager.getSavedAspectRatio(this);
        String next = AspectRatioManager.getNextMode(current);
        
        AspectRatioManager.saveAspectRatio(this, next);
        currentResizeMode = AspectRatioManager.getResizeMode(next);
        if (playerView != null) {
            playerView.setResizeMode(currentResizeMode);
        }
        
        Toast.makeText(this, "حجم الشاشة: " + AspectRatioManager.getModeDisplayName(next), Toast.LENGTH_SHORT).show();
        if (DeviceUtils.isTvOrTablet(this)) {
            resetOverlayTimer();
        } else if (isPhoneFullscreen) {
            handler.removeCallbacks(hidePhoneControlsRunnable);
            handler.postDelayed(hidePhoneControlsRunnable, 3500);
        }
    }

    /**
     * Checks security before any request; on failure the screen is emptied and nothing is fetched.
     */
    private void loadChannelsFromServers() {
        // Verify security before loading live TV channels
        com.jalvomex.myno.feedpak.security.SecurityGuard.invalidateSecurityCache();
        if (!com.jalvomex.myno.feedpak.security.SecurityGuard.evaluateLiveTvSecurity(this).isSecure) {
            handleSecurityCompromise();
            return;
        }

        // The spinner shows only on a first load; a refresh while channels are already shown runs
        // without it.
        if (allChannels.isEmpty()) {
            globalBuffering.setVisibility(View.VISIBLE);
        }
        layoutGlobalError.setVisibility(View.GONE);

        // Success replaces the whole list. On error the fallback channels are used only when
        // nothing is shown yet; otherwise the current list stays and no message appears.
        playlistRepository.loadChannels(new PlaylistRepository.PlaylistCallback() {
            @Override
            public void onSuccess(List<Channel> channels, String sourceDescription) {
                globalBuffering.setVisibility(View.GONE);
                layoutGlobalError.setVisibility(View.GONE);
                onChannelsLoaded(channels);
            }

            @Override
            public void onError(String errorMessage, List<Channel> fallbackChannels) {
                globalBuffering.setVisibility(View.GONE);
                if (allChannels.isEmpty()) {
                    Toast.makeText(LiveTvActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    onChannelsLoaded(fallbackChannels);
                }
            }
        });
    }

    /**
     * Replaces the whole channel list and rebuilds categories and the filter. After a refresh
     * currentlyPlayingIndex follows the playing channel's URL to its position in the new list, and
     * keeps its position when the URL is gone.
     */
    private void onChannelsLoaded(List<Channel> channels) {
        String playingUrl = currentlyPlayingIndex >= 0 && currentlyPlayingIndex < allChannels.size() ? allChannels.get(currentlyPlayingIndex).getUrl() : null;
        allChannels.clear();
        allChannels.addAll(channels);
        // Example: the playing channel was at position 5 and its URL is at 7 in the new list, so
        // the index becomes 7.
        for (int i = 0; playingUrl != null && i < allChannels.size(); i++) {
            if (playingUrl.equals(allChannels.get(i).getUrl())) {
                currentlyPlayingIndex = i;
                break;
            }
        }

        // Sync channel favorite states
        favoritesManager.syncChannelFavoriteState(allChannels);

        buildCategories();
        applyFilter();

        // Start the first channel if nothing has been played yet
        if (currentlyPlayingIndex == -1 && !allChannels.isEmpty()) {
            playChannel(0, false);
        } else if (currentlyPlayingIndex >= 0 && currentlyPlayingIndex < allChannels.size()) {
            // With a channel already chosen, the bottom bar and the highlighted row are redrawn
            // for the possibly moved index. The stream restarts only if the player is not playing,
            // buffering or ready, for example when it is idle or has ended.
            Channel ch = allChannels.get(currentlyPlayingIndex);
            if (tvBottomChannelName != null) {
                // Channel numbers count from 1 and are zero-padded to three digits, so index 6
                // shows as 007.
                String numStr = String.format(Locale.US, "%03d", currentlyPlayingIndex + 1);
                tvBottomChannelName.setText(numStr + " | " + ch.getName());
            }
            if (tvBottomCategory != null) {
                tvBottomCategory.setText(ch.getCategory());
            }
            updateBottomBarFavoriteState();
            if (channelAdapter != null) channelAdapter.setSelectedChannel(ch);
            if (player != null && !player.isPlaying() && player.getPlaybackState() != Player.STATE_BUFFERING && player.getPlaybackState() != Player.STATE_READY) {
                playChannel(currentlyPlayingIndex, false);
            }
        }

        // On TV the playing row is focused once the list has been laid out.
        if (DeviceUtils.isTvOrTablet(this)) {
            rvChannels.post(this::focusCurrentChannel);
        }
    }

    /**
     * Shows the border icon when no valid channel is playing, for example after
     * handleSecurityCompromise.
     */
    private void updateBottomBarFavoriteState() {
        if (btnBottomFavorite == null) return;
        if (currentlyPlayingIndex >= 0 && currentlyPlayingIndex < allChannels.size()) {
            Channel ch = allChannels.get(currentlyPlayingIndex);
            btnBottomFavorite.setImageResource(ch.isFavorite() ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);
        } else {
            btnBottomFavorite.setImageResource(R.drawable.ic_favorite_border);
        }
    }

    /**
     * Saves the toggle through FavoritesManager and copies it onto the channel. It then updates
     * the favorites count, the channel list and the bottom bar icon. The position is the row in
     * displayedChannels, or -1 when the channel is not shown.
     */
    private void toggleFavoriteChannel(Channel channel, int position) {
        if (channel == null) return;

        boolean nowFav = favoritesManager.toggleFavorite(channel);
        channel.setFavorite(nowFav);

        Toast.makeText(this, nowFav ? "❤️ تمت إضافة القناة إلى المفضلة" : "تمت إزالة القناة من المفضلة", Toast.LENGTH_SHORT).show();

        // Counts across allChannels, not the filtered list, so the favorites count stays right
        // whichever category is open.
        int favCount = 0;
        for (Channel c : allChannels) {
            if (c.isFavorite()) favCount++;
        }

        // buildCategories puts the favorites row at index 0. The check skips the update when the
        // category list is empty.
        if (!categories.isEmpty() && "المفضلة".equals(categories.get(0).getName())) {
            categories.get(0).setCount(favCount);
            if (categoryAdapter != null) {
                categoryAdapter.notifyItemChanged(0);
            }
        }

        if ("المفضلة".equals(currentCategory)) {
            // Removing a favorite while the favorites view is open drops only that row, and the
            // range change rebinds the rows after it, whose positions have shifted. Adding a
            // favorite, or an unknown position, refilters the whole list.
            if (!nowFav && position >= 0 && position < displayedChannels.size()) {
                displayedChannels.remove(position);
                if (channelAdapter != null) {
                    channelAdapter.notifyItemRemoved(position);
                    channelAdapter.notifyItemRangeChanged(position, displayedChannels.size() - position);
                }
                if (displayedChannels.isEmpty() && tvEmpty != null) {
                    tvEmpty.setText("لا توجد قنوات في المفضلة");
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            } else {
                applyFilter();
            }
        } else {
            // In other categories only the toggled row is redrawn, so its favorite mark updates.
            if (position >= 0 && position < displayedChannels.size() && channelAdapter != null) {
                channelAdapter.notifyItemChanged(position);
            }
        }
        updateBottomBarFavoriteState();
    }

    /**
     * Rebuilds the category rows from allChannels and numbers them with two digits. The order is
     * favorites, then all, then the prioritised categories in the manager's order, then the rest
     * in the order they first appear.
     */
    private void buildCategories() {
        this.categories.clear();
        
        // 1. Group channels by category
        Map<String, Integer> counts = new LinkedHashMap<>();
        // LinkedHashMap keeps categories in the order they first appear in allChannels, which
        // becomes the order of the unprioritised rest.
        for (Channel ch : allChannels) {
            String cat = ch.getCategory();
            counts.put(cat, counts.getOrDefault(cat, 0) + 1);
        }

        // 2. Extract favorite count
        int favCount = 0;
        for (Channel ch : allChannels) {
            if (ch.isFavorite()) {
                favCount++;
            }
        }

        // 3. Number indexing
        // Favorite is 01, All is 02, rest follow from 03
        int index = 1;
        // Example: channels in News, Sports, News and Kids, with Kids prioritised, give 01
        // favorites, 02 all (4), 03 Kids (1), 04 News (2) and 05 Sports (1).
        this.categories.add(new Category("المفضلة", favCount, String.format(Locale.US, "%02d", index)));
        index++;
        this.categories.add(new Category("الكل", allChannels.size(), String.format(Locale.US, "%02d", index)));
        index++;

        // 4. Priority categories order from CategoryOrderManager
        CategoryOrderManager orderManager = CategoryOrderManager.getInstance(this);
        List<String> prioritized = orderManager.getPrioritizedCategories();
        
        // Prioritised names with no current channels are skipped and take no number. Names equal
        // to the two fixed categories never get their own row, though their channels still count
        // under all.
        for (String prioCat : prioritized) {
            if (counts.containsKey(prioCat) && !"المفضلة".equals(prioCat) && !"الكل".equals(prioCat)) {
                int count = counts.get(prioCat);
                this.categories.add(new Category(prioCat, count, String.format(Locale.US, "%02d", index)));
                index++;
            }
        }

        // 5. Insert rest of the categories
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            String catName = entry.getKey();
            if ("المفضلة".equals(catName) || "الكل".equals(catName)) continue;
            if (prioritized.contains(catName)) continue;
            
            int count = entry.getValue();
            this.categories.add(new Category(catName, count, String.format(Locale.US, "%02d", index)));
            index++;
        }

        if (currentCategory == null || currentCategory.isEmpty()) {
            currentCategory = "الكل";
        }
        // The selection is applied again after notifyDataSetChanged, so the highlighted row
        // follows currentCategory.
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
            categoryAdapter.setSelectedCategory(currentCategory);
        }
    }

    /**
     * Refills displayedChannels for currentCategory, hands the list to the adapter, highlights the
     * playing channel and toggles the empty message.
     */
    private void applyFilter() {
        displayedChannels.clear();

        boolean isFavFilter = "المفضلة".equals(currentCategory);
        boolean isAllFilter = "الكل".equals(currentCategory);

        // Favorites selects by each channel's isFavorite flag and all matches everything. Any
        // other name is compared case-insensitively with the channel's category.
        for (Channel ch : allChannels) {
            boolean matchesCategory = isAllFilter 
                    || (isFavFilter && ch.isFavorite()) 
                    || ch.getCategory().equalsIgnoreCase(currentCategory);
            if (matchesCategory) {
                displayedChannels.add(ch);
            }
        }

        channelAdapter.updateList(displayedChannels);
        if (currentlyPlayingIndex >= 0 && currentlyPlayingIndex < allChannels.size()) {
            channelAdapter.setSelectedChannel(allChannels.get(currentlyPlayingIndex));
        }

        if (displayedChannels.isEmpty()) {
            if (tvEmpty != null) {
                // In favorites an empty list gets its own message; other categories use the string
                // resource.
                tvEmpty.setText(isFavFilter ? "لا توجد قنوات في المفضلة" : getString(R.string.no_channels_found));
                tvEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            if (tvEmpty != null) tvEmpty.setVisibility(View.GONE);
        }
    }

    private void playChannel(int globalIndex, boolean fromRemoteKey) {
        playChannel(globalIndex, fromRemoteKey, false);
    }

    /**
     * Plays the channel at globalIndex in allChannels, wrapping indices that are out of range,
     * after a security check. It updates the bottom bar and the highlighted row, resolves the URL,
     * and then either extracts asynchronously or plays directly. A silent recovery keeps the
     * spinner hidden and keeps the player position; a normal start shows the spinner and resets
     * the position.
     */
    private void playChannel(int globalIndex, boolean fromRemoteKey, boolean isSilentRecovery) {
        if (allChannels.isEmpty()) return;
        // Wraps for zapping: with 50 channels, -1 becomes 49 and 50 becomes 0.
        if (globalIndex < 0) {
            globalIndex = allChannels.size() - 1;
        }
        if (globalIndex >= allChannels.size()) {
            globalIndex = 0;
        }

        // Verify security before playing channel
        if (!SecurityGuard.evaluateLiveTvSecurity(this).isSecure) {
            // A failed check stops playback and empties the lists before any channel is started.
            handleSecurityCompromise();
            return;
        }

        currentlyPlayingIndex = globalIndex;
        Channel channel = allChannels.get(currentlyPlayingIndex);

        // Update Bottom Info Bar
        if (tvBottomChannelName != null) {
            String numStr = String.format(Locale.US, "%03d", currentlyPlayingIndex + 1);
            tvBottomChannelName.setText(numStr + " | " + channel.getName());
        }
        if (tvBottomCategory != null) {
            tvBottomCategory.setText(channel.getCategory());
        }
        updateBottomBarFavoriteState();

        if (channelAdapter != null) channelAdapter.setSelectedChannel(channel);

        // A normal start shows the spinner at once and ends any recovery. A silent recovery keeps
        // the spinner hidden so the retry is not visible.
        try {
            if (!isSilentRecovery) {
                isRecovering = false;
                globalBuffering.setVisibility(View.VISIBLE);
            } else {
                isRecovering = true;
                hideBufferingInstant();
            }

            // Each call takes a new id. Asynchronous extraction results compare against it and are
            // dropped if another channel was started in the meantime.
            int requestId = ++currentPlayRequestId;

            // STEP 1 — Resolve the stream URL
            StreamUrlResolver.ResolvedStream resolved = StreamUrlResolver.resolve(channel.getUrl());
            // Falls back to the channel's own URL when the resolver returns no stream URL.
            String initialUrl = (resolved.streamUrl != null && !resolved.streamUrl.isEmpty()) 
                    ? resolved.streamUrl : channel.getUrl();

            // STEP 2 — CHECK OK.RU
            if (initialUrl.contains("ok.ru/video")) {
                // URLs containing this video path are extracted asynchronously. Playback waits for
                // the callback, which switches to the UI thread before it touches the player or
                // views.
                OkRuExtractor.extract(initialUrl, new OkRuExtractor.ExtractionCallback() {
                    @Override
                    public void onSuccess(String streamUrl, String title) {
                        runOnUiThread(() -> {
                            if (requestId == currentPlayRequestId) {
                                // A new channel resets the position, while a recovery keeps it,
                                // because the flag is the inverse of isSilentRecovery.
                                playStreamDirectly(streamUrl, null, resolved, !isSilentRecovery);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        runOnUiThread(() -> {
                            if (requestId == currentPlayRequestId) {
                                if (globalBuffering != null) globalBuffering.setVisibility(View.GONE);
                                Toast.makeText(LiveTvActivity.this, "تعذر استخراج رابط ok.ru", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                // Returns without playing; the extraction callback starts playback later.
                return;
            }

            // STEP 3 — DIRECT PLAYBACK FOR ALL OTHER STREAMS
            playStreamDirectly(initialUrl, null, resolved, !isSilentRecovery);

        } catch (Throwable t) {
            // A throw during resolution or setup hides the spinner and shows a toast. isRecovering
            // keeps whatever value was set above.
            globalBuffering.setVisibility(View.GONE);
            Toast.makeText(this, "تعذر تشغيل هذا الرابط، يرجى اختيار سيرفر أو قناة أخرى", Toast.LENGTH_SHORT).show();
        }
    }

    private androidx.media3.exoplayer.source.MediaSource buildMediaSource(String playUrl,
                                                                            String contentType,
                                                                            StreamUrlResolver.ResolvedStream resolved) {
        android.net.Uri streamUri = android.net.Uri.parse(playUrl);

        androidx.media3.common.MediaItem.Builder mediaItemBuilder = new androidx.media3.common.MediaItem.Builder().setUri(streamUri);

        // The callers shown here always pass a null contentType, so only the URL substrings
        // decide. Each fixed substring sends a URL to HLS wherever it appears, including in the
        // host or the query string.
        boolean isHls = (contentType != null && (contentType.contains("mpegurl") || contentType.contains("application/x-mpegurl"))) ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains(".m3u8") ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains("m3u8") ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains("hls") ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains(".json") ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains("main.php") ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains("optikl") ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains("uruk") ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains("ostora") ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains("maziika") ||
                              playUrl.toLowerCase(java.util.Locale.ROOT).contains("osta");

        if (isHls) {
            mediaItemBuilder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8);
        } else if (playUrl.toLowerCase(java.util.Locale.ROOT).contains(".mpd") ||
                   playUrl.toLowerCase(java.util.Locale.ROOT).contains("mpd") ||
                   playUrl.toLowerCase(java.util.Locale.ROOT).contains("dash")) {
            mediaItemBuilder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_MPD);
        } else if (playUrl.toLowerCase(java.util.Locale.ROOT).contains(".ism")) {
            mediaItemBuilder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_SS);
        }
        // Otherwise, let ExoPlayer detect it automatically for regular MP4/TS/streams

        androidx.media3.common.MediaItem mediaItem = mediaItemBuilder.build();
        androidx.media3.datasource.DataSource.Factory dataSourceFactory = StreamUrlResolver.createDataSourceFactory(this, resolved);

        // Chunkless preparation lets HLS prepare from the formats declared in the playlist instead
        // of downloading a first segment, which shortens channel start.
        if (isHls) {
            return new androidx.media3.exoplayer.hls.HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(fastLoadErrorPolicy)
                    .createMediaSource(mediaItem);
        } else if (androidx.media3.common.MimeTypes.APPLICATION_MPD.equals(mediaItem.localConfiguration != null ? mediaItem.localConfiguration.mimeType : null)) {
            // DASH is chosen from the MIME type set above, not by testing the URL again.
            return new androidx.media3.exoplayer.dash.DashMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(fastLoadErrorPolicy)
                    .createMediaSource(mediaItem);
        } else {
            // Smooth Streaming URLs also reach this branch, with their MIME type already set for
            // the default factory.
            return new androidx.media3.exoplayer.source.DefaultMediaSourceFactory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(fastLoadErrorPolicy)
                    .createMediaSource(mediaItem);
        }
    }

    /**
     * Incremented by each playChannel call; only the asynchronous extraction path compares against
     * it.
     */
    private int currentPlayRequestId = 0;

    /**
     * Builds a MediaSource for the given URL and starts playback.
     */
    private void playStreamDirectly(String playUrl, String contentType, StreamUrlResolver.ResolvedStream resolved, boolean isNewChannel) {
        // With no player, or a null or blank URL, this only hides the spinner and plays nothing.
        if (player == null || playUrl == null || playUrl.trim().isEmpty()) {
            if (globalBuffering != null) globalBuffering.setVisibility(View.GONE);
            return;
        }

        try {
            // Cached before the source is built, so tier 2 of recovery can rebuild from these
            // values even if building fails now.
            this.lastResolvedPlayUrl = playUrl;
            this.lastResolvedContentType = contentType;
            this.lastResolvedStream = resolved;

            androidx.media3.exoplayer.source.MediaSource mediaSource = buildMediaSource(playUrl, contentType, resolved);

            // Reset the position only when switching to a new channel
            player.setMediaSource(mediaSource, isNewChannel);
            player.prepare();
            player.play();
        } catch (Throwable t) {
            android.util.Log.e("LiveTvActivity", "playStreamDirectly error: " + t.getMessage(), t);
            if (globalBuffering != null) globalBuffering.setVisibility(View.GONE);
            Toast.makeText(this, "تعذر تشغيل هذا الرابط: " + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Zapping resets recovery so the new channel starts at tier 1; playChannel wraps from the last
     * channel to the first.
     */
    private void playNextChannel() {
        reconnectAttempts = 0;
        playChannel(currentlyPlayingIndex + 1, true);
        showQuickInfoBar();
    }

    /**
     * Wraps from the first channel to the last through playChannel.
     */
    private void playPreviousChannel() {
        reconnectAttempts = 0;
        playChannel(currentlyPlayingIndex - 1, true);
        showQuickInfoBar();
    }

    /**
     * Ignored in phone portrait. Otherwise it closes the full panel when it is open and opens it
     * when it is not.
     */
    private void toggleOverlays() {
        boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);
        boolean isLandscape = isTvOrTablet || (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        if (!isLandscape) return;
        
        if (layoutOverlays != null && layoutOverlays.getVisibility() == View.VISIBLE && leftIptvPanel != null && leftIptvPanel.getVisibility() == View.VISIBLE) {
            hideOverlays();
        } else {
            showOverlays();
        }
    }

    /**
     * TV and tablet always count as landscape here. In landscape every panel is shown, the 8 s
     * hide timer starts and the playing channel gets focus; in phone portrait the overlay
     * container and scrim are set to gone.
     */
    private void showOverlays() {
        boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);
        boolean isLandscape = isTvOrTablet || (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        
        handler.removeCallbacks(hideOverlaysRunnable);

        if (leftIptvPanel != null) leftIptvPanel.setVisibility(View.VISIBLE);
        if (rightControlsPanel != null) rightControlsPanel.setVisibility(View.VISIBLE);
        if (bottomInfoBar != null) bottomInfoBar.setVisibility(View.VISIBLE);

        if (isLandscape) {
            if (scrimDismissArea != null) scrimDismissArea.setVisibility(View.VISIBLE); // Tap outside the panels to dismiss
            if (layoutOverlays != null) layoutOverlays.setVisibility(View.VISIBLE);
            
            resetOverlayTimer();
            focusCurrentChannel();
        } else {
            if (scrimDismissArea != null) scrimDismissArea.setVisibility(View.GONE);
            if (layoutOverlays != null) layoutOverlays.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only the bottom info bar for 3.5 s after a channel change. The side panels and the
     * scrim are hidden so the picture stays visible.
     */
    private void showQuickInfoBar() {
        boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);
        boolean isLandscape = isTvOrTablet || (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        if (!isLandscape) return;
        
        handler.removeCallbacks(hideOverlaysRunnable);
        if (leftIptvPanel != null) leftIptvPanel.setVisibility(View.GONE);
        if (scrimDismissArea != null) scrimDismissArea.setVisibility(View.GONE);
        if (rightControlsPanel != null) rightControlsPanel.setVisibility(View.GONE);
        if (bottomInfoBar != null) bottomInfoBar.setVisibility(View.VISIBLE);
        if (layoutOverlays != null) layoutOverlays.setVisibility(View.VISIBLE);
        handler.postDelayed(hideOverlaysRunnable, 3500); // 3.5 sec visible info bar timer
    }

    /**
     * Also drops any half-typed channel number and its pending commit, so the digits don't carry
     * over.
     */
    private void hideOverlays() {
        boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);
        boolean isLandscape = isTvOrTablet || (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        
        if (isLandscape) {
            if (layoutOverlays != null) layoutOverlays.setVisibility(View.GONE);
            if (leftIptvPanel != null) leftIptvPanel.setVisibility(View.GONE);
            if (scrimDismissArea != null) scrimDismissArea.setVisibility(View.GONE);
            if (rightControlsPanel != null) rightControlsPanel.setVisibility(View.GONE);
            if (bottomInfoBar != null) bottomInfoBar.setVisibility(View.GONE);
        }
        
        if (layoutChannelNumberHud != null) {
            layoutChannelNumberHud.setVisibility(View.GONE);
        }
        channelNumberBuffer.setLength(0);
        
        handler.removeCallbacks(hideOverlaysRunnable);
        handler.removeCallbacks(commitChannelNumberRunnable);
    }

    /**
     * Restarts the 8 s inactivity timer; in phone portrait no timer runs.
     */
    private void resetOverlayTimer() {
        handler.removeCallbacks(hideOverlaysRunnable);
        boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);
        boolean isLandscape = isTvOrTablet || (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        
        if (isLandscape) {
            handler.postDelayed(hideOverlaysRunnable, OVERLAY_HIDE_DELAY_MS);
        }
    }

    /**
     * Focuses the playing channel's row, or the first row if that channel is not in the current
     * category. A row that is not bound yet is scrolled into view and focused after the next
     * layout pass.
     */
    private void focusCurrentChannel() {
        if (rvChannels == null || displayedChannels.isEmpty()) return;

        int targetPos = 0;
        if (currentlyPlayingIndex >= 0 && currentlyPlayingIndex < allChannels.size()) {
            Channel ch = allChannels.get(currentlyPlayingIndex);
            int idx = displayedChannels.indexOf(ch);
            if (idx != -1) {
                targetPos = idx;
            }
        }

        final int focusIndex = targetPos;
        RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(focusIndex);
        if (vh != null && vh.itemView != null) {
            vh.itemView.requestFocus();
        } else {
            rvChannels.scrollToPosition(focusIndex);
            rvChannels.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                RecyclerView.ViewHolder laterHolder = rvChannels.findViewHolderForAdapterPosition(focusIndex);
                if (laterHolder != null && laterHolder.itemView != null) {
                    laterHolder.itemView.requestFocus();
                }
            });
        }
    }

    /**
     * Works the same way for the category marked selected, and uses the first row when none is
     * marked.
     */
    private void focusSelectedCategory() {
        if (rvCategories == null || categories.isEmpty()) return;

        int catIndex = 0;
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).isSelected()) {
                catIndex = i;
                break;
            }
        }

        final int focusCat = catIndex;
        RecyclerView.ViewHolder vh = rvCategories.findViewHolderForAdapterPosition(focusCat);
        if (vh != null && vh.itemView != null) {
            vh.itemView.requestFocus();
        } else {
            rvCategories.scrollToPosition(focusCat);
            rvCategories.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                RecyclerView.ViewHolder laterHolder = rvCategories.findViewHolderForAdapterPosition(focusCat);
                if (laterHolder != null && laterHolder.itemView != null) {
                    laterHolder.itemView.requestFocus();
                }
            });
        }
    }

    /**
     * Stores a remote digit, shows it with a cursor in the number display and restarts the 1.8 s
     * commit timer. Example: pressing 1 and then 2 shows 12_, and 1.8 s later plays channel 12,
     * which is index 11.
     */
    private void handleDigitInput(int digit) {
        if (allChannels.isEmpty()) return;
        // A fifth digit is ignored, which keeps the buffer within int range for parseInt.
        if (channelNumberBuffer.length() >= 4) return; // Prevent overflow

        channelNumberBuffer.append(digit);
        if (tvChannelNumberInput != null) {
            tvChannelNumberInput.setText(channelNumberBuffer.toString() + "_");
        }
        if (layoutChannelNumberHud != null) {
            layoutChannelNumberHud.setVisibility(View.VISIBLE);
        }

        // Set commit delay to 1.8 seconds
        handler.removeCallbacks(commitChannelNumberRunnable);
        handler.postDelayed(commitChannelNumberRunnable, 1800);
    }

    private void commitChannelNumber() {
        if (layoutChannelNumberHud != null) {
            layoutChannelNumberHud.setVisibility(View.GONE);
        }

        // An empty buffer, such as after Back or hideOverlays cleared it, only hides the number
        // display.
        if (channelNumberBuffer.length() == 0) return;

        try {
            int channelNum = Integer.parseInt(channelNumberBuffer.toString());
            channelNumberBuffer.setLength(0);

            // Example: 0, or a number above the channel count, shows a toast and plays nothing.
            // The buffer is already cleared in either case.
            if (channelNum >= 1 && channelNum <= allChannels.size()) {
                reconnectAttempts = 0;
                playChannel(channelNum - 1, true);
                showQuickInfoBar();
            } else {
                Toast.makeText(this, "رقم القناة غير صحيح (" + channelNum + ")", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
            channelNumberBuffer.setLength(0);
        }
    }

    /**
     * Red key. When the channel list has focus it toggles the focused row; otherwise it toggles
     * the playing channel.
     */
    private void toggleFocusedChannelFavorite() {
        if (rvChannels != null && rvChannels.hasFocus()) {
            View focused = rvChannels.findFocus();
            if (focused != null) {
                int pos = rvChannels.getChildAdapterPosition(focused);
                // When focus sits on a view inside a row rather than on the row itself,
                // getChildAdapterPosition returns NO_POSITION. The holder containing the focused
                // view is used instead.
                if (pos == RecyclerView.NO_POSITION) {
                    RecyclerView.ViewHolder vh = rvChannels.findContainingViewHolder(focused);
                    if (vh != null) {
                        pos = vh.getAdapterPosition();
                    }
                }
                if (pos >= 0 && pos < displayedChannels.size()) {
                    toggleFavoriteChannel(displayedChannels.get(pos), pos);
                    return;
                }
            }
        }

        if (currentlyPlayingIndex >= 0 && currentlyPlayingIndex < allChannels.size()) {
            Channel ch = allChannels.get(currentlyPlayingIndex);
            toggleFavoriteChannel(ch, displayedChannels.indexOf(ch));
        }
    }

    /**
     * Opens a dialog listing every channel and filters it as the user types. Choosing a channel
     * plays it, closes the overlay and dismisses the dialog.
     */
    private void showSearchDialog() {
        if (allChannels.isEmpty()) {
            Toast.makeText(this, "جاري تحميل القنوات، يرجى الانتظار...", Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_channel_search, null);
        EditText etSearchQuery = dialogView.findViewById(R.id.etSearchQuery);
        ImageView btnSearchClear = dialogView.findViewById(R.id.btnSearchClear);
        ImageView btnSearchClose = dialogView.findViewById(R.id.btnSearchClose);
        TextView tvResultsCount = dialogView.findViewById(R.id.tvSearchResultsCount);
        TextView tvSearchEmpty = dialogView.findViewById(R.id.tvSearchEmpty);
        RecyclerView rvSearchResults = dialogView.findViewById(R.id.rvSearchResults);

        // A copy, so filtering never changes allChannels or displayedChannels.
        List<Channel> searchResults = new ArrayList<>(allChannels);
        tvResultsCount.setText("النتائج: " + searchResults.size() + " قناة");

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The search uses its own ChannelAdapter over searchResults. A pick maps back to
        // allChannels by equality and resets recovery like a normal click.
        ChannelAdapter searchAdapter = new ChannelAdapter(this, searchResults, (channel, position) -> {
            int globalIndex = allChannels.indexOf(channel);
            if (globalIndex != -1) {
                reconnectAttempts = 0;
                playChannel(globalIndex, false);
                hideOverlays();
                dialog.dismiss();
            }
        });

        rvSearchResults.setLayoutManager(new LinearLayoutManager(this));
        rvSearchResults.setAdapter(searchAdapter);

        etSearchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matches the trimmed query as a substring of the name or category, both
                // lower-cased with Locale.ROOT. An empty query restores every channel.
                String query = s.toString().trim().toLowerCase(Locale.ROOT);
                btnSearchClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);

                searchResults.clear();
                if (query.isEmpty()) {
                    searchResults.addAll(allChannels);
                } else {
                    for (Channel ch : allChannels) {
                        if (ch.getName().toLowerCase(Locale.ROOT).contains(query) ||
                                ch.getCategory().toLowerCase(Locale.ROOT).contains(query)) {
                            searchResults.add(ch);
                        }
                    }
                }
                searchAdapter.updateList(searchResults);
                tvResultsCount.setText("النتائج: " + searchResults.size() + " قناة");
                tvSearchEmpty.setVisibility(searchResults.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        btnSearchClear.setOnClickListener(v -> etSearchQuery.setText(""));
        btnSearchClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
        // Restarts the overlay hide timer so the panel doesn't close at once when the dialog is
        // dismissed.
        resetOverlayTimer();
    }

    /**
     * Handles remote keys. With the channel panel open, Up, Down and Enter fall through to super
     * so focus moves inside the lists; with it closed, Up and Down zap and Enter opens the panel.
     * Left and Right move focus across the columns of categories, channels and action buttons.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // reset overlay inactivity timer on any active key events
        if (layoutOverlays.getVisibility() == View.VISIBLE) {
            resetOverlayTimer();
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (layoutOverlays.getVisibility() == View.VISIBLE && leftIptvPanel.getVisibility() == View.VISIBLE) {
                    break; // pass focus navigation to RecyclerViews
                }
                playPreviousChannel();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (layoutOverlays.getVisibility() == View.VISIBLE && leftIptvPanel.getVisibility() == View.VISIBLE) {
                    break; // pass focus navigation to RecyclerViews
                }
                playNextChannel();
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (layoutOverlays.getVisibility() == View.VISIBLE && leftIptvPanel.getVisibility() == View.VISIBLE) {
                    // Left moves from the action buttons to the playing channel, and from the
                    // channel list to the selected category. From the categories it falls through
                    // to default handling. With the panel closed, Left opens it on the categories.
                    View focused = getCurrentFocus();
                    if (focused != null && rightControlsPanel != null && rightControlsPanel.hasFocus()) {
                        // Focus was on right control buttons, transfer focus left to playing channel in center
                        focusCurrentChannel();
                        return true;
                    } else if (focused != null && rvChannels.hasFocus()) {
                        // Focus was on center channels list, transfer focus left to side navigation category
                        focusSelectedCategory();
                        return true;
                    }
                } else {
                    showOverlays();
                    focusSelectedCategory();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (layoutOverlays.getVisibility() == View.VISIBLE && leftIptvPanel.getVisibility() == View.VISIBLE) {
                    View focused = getCurrentFocus();
                    // Right moves from the categories to the playing channel, and from the
                    // channels to refresh, or to search when refresh is hidden.
                    if (focused != null && rvCategories.hasFocus()) {
                        // Focus was on side navigation category, transfer focus right to active channel
                        focusCurrentChannel();
                        return true;
                    } else if (focused != null && rvChannels.hasFocus()) {
                        // Focus was on center channels list, transfer focus right to action buttons
                        if (btnRefresh != null && btnRefresh.getVisibility() == View.VISIBLE) {
                            btnRefresh.requestFocus();
                            return true;
                        } else if (btnSearch != null && btnSearch.getVisibility() == View.VISIBLE) {
                            btnSearch.requestFocus();
                            return true;
                        }
                    }
                } else {
                    showOverlays();
                    focusCurrentChannel();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Enter commits a pending number at once instead of waiting the 1.8 s.
                if (channelNumberBuffer.length() > 0) {
                    commitChannelNumber();
                    return true;
                }
                if (layoutOverlays.getVisibility() == View.VISIBLE && leftIptvPanel.getVisibility() == View.VISIBLE) {
                    break; // pass Enter/Center to actual focused view (channel click / category click)
                }
                showOverlays();
                return true;

            case KeyEvent.KEYCODE_BACK:
                handleBackNavigation();
                return true;

            case KeyEvent.KEYCODE_MENU:
                toggleOverlays();
                return true;

            case KeyEvent.KEYCODE_INFO:
                if (layoutOverlays.getVisibility() == View.VISIBLE && leftIptvPanel.getVisibility() == View.VISIBLE) {
                    hideOverlays();
                } else {
                    showQuickInfoBar();
                }
                return true;

            // Number keys
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the
                // digit; the numpad codes below are consecutive as well.
                handleDigitInput(keyCode - KeyEvent.KEYCODE_0);
                return true;

            // Numpad numbers
            case KeyEvent.KEYCODE_NUMPAD_0:
            case KeyEvent.KEYCODE_NUMPAD_1:
            case KeyEvent.KEYCODE_NUMPAD_2:
            case KeyEvent.KEYCODE_NUMPAD_3:
            case KeyEvent.KEYCODE_NUMPAD_4:
            case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_NUMPAD_6:
            case KeyEvent.KEYCODE_NUMPAD_7:
            case KeyEvent.KEYCODE_NUMPAD_8:
            case KeyEvent.KEYCODE_NUMPAD_9:
                handleDigitInput(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
                return true;

            // Page and channel keys zap even while the panel is open, unlike Up and Down.
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                playPreviousChannel();
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                playNextChannel();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (player != null) {
                    player.play();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player != null) {
                    player.pause();
                    return true;
                }
                break;

            // A headset button toggles play and pause the same way as a tap on the video in phone
            // portrait.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        Toast.makeText(this, "إيقاف مؤقت ⏸️", Toast.LENGTH_SHORT).show();
                    } else {
                        player.play();
                        Toast.makeText(this, "تشغيل ▶️", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                break;

            // Colour keys: blue opens search, green refreshes, yellow cycles the aspect ratio and
            // red toggles a favorite.
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_PROG_BLUE:
                showSearchDialog();
                return true;

            case KeyEvent.KEYCODE_PROG_GREEN:
                Toast.makeText(this, "جاري تحديث القنوات...", Toast.LENGTH_SHORT).show();
                loadChannelsFromServers();
                return true;

            case KeyEvent.KEYCODE_PROG_YELLOW:
                cycleAspectRatio();
                return true;

            case KeyEvent.KEYCODE_PROG_RED:
                toggleFocusedChannelFavorite();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back steps out one level at a time. It clears a pending number first, then leaves phone
     * fullscreen, then closes the TV panel, and only then finishes the screen.
     */
    private void handleBackNavigation() {
        if (channelNumberBuffer.length() > 0) {
            channelNumberBuffer.setLength(0);
            if (layoutChannelNumberHud != null) {
                layoutChannelNumberHud.setVisibility(View.GONE);
            }
            return;
        }
        if (isPhoneFullscreen) {
            setPhoneFullscreen(false);
            return;
        }

        boolean isTvOrTablet = DeviceUtils.isTvOrTablet(this);
        if (isTvOrTablet && layoutOverlays != null && layoutOverlays.getVisibility() == View.VISIBLE && leftIptvPanel != null && leftIptvPanel.getVisibility() == View.VISIBLE) {
            hideOverlays();
            return;
        }

        finish();
    }

    /**
     * Pausing stops playback, the pending spinner and the security monitor. onResume restarts the
     * monitor but not playback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(showBufferingRunnable);
        handler.removeCallbacks(runtimeSecurityMonitorRunnable);
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Cancels every timer on both handlers, so none of them runs against the destroyed instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(showBufferingRunnable);
        bufferingWatchdogHandler.removeCallbacks(bufferingWatchdogRunnable);
        handler.removeCallbacks(runtimeSecurityMonitorRunnable);
        handler.removeCallbacks(hideOverlaysRunnable);
        handler.removeCallbacks(commitChannelNumberRunnable);
        handler.removeCallbacks(hidePhoneControlsRunnable);
        handler.removeCallbacks(backgroundSyncRunnable);
        // The repository cancels its calls, so none outlives this instance.
        if (playlistRepository != null) playlistRepository.shutdown();

        // The listener and surface are detached even when the player is kept, because a retained
        // player goes to the next instance, which adds its own listener. The player is released
        // only when this is not a configuration change.
        if (player != null) {
            if (playerListener != null) {
                player.removeListener(playerListener);
            }
            player.clearVideoSurface();
            if (!isChangingConfigurations()) {
                player.release();
                player = null;
            }
        }

    }
}
