/*
 * Shows the detail screen for one video-on-demand title, either a movie or a series, as chosen by
 * the "is_series" intent extra. onCreate reads the extras and shows what they carry at once, then
 * asks ApiClient for fuller movie details or for the whole series with its seasons and episodes,
 * and the async callbacks fill the views. Watch and download actions either use a URL already in
 * hand (a movie's first download link, or an episode id starting with "http") or resolve one
 * through getStreamUrl, then hand off to VodPlayerActivity or VodDownloadManager. The player's
 * static fields activeEpisodeList, activeEpisodeIndex and seriesBaseTitle are shared state: this
 * screen writes them before a launch and reads the index back in onResume to refocus an episode.
 * On TV, dispatchKeyEvent takes over D-pad up and down inside the episode grid so focus moves one
 * grid row at a time.
 */
package com.jalvomex.myno.feedpak.vod;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalvomex.myno.feedpak.BaseActivity;
import com.jalvomex.myno.feedpak.R;
import com.jalvomex.myno.feedpak.security.SecurityGuard;
import com.jalvomex.myno.feedpak.util.DeviceUtils;
import com.jalvomex.myno.feedpak.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VodDetailActivity extends BaseActivity {

    private String itemId;
    /**
     * Id passed to getStreamUrl, the movie download and the player's "real_id" extra; onCreate
     * sets it to itemId when the "realid" extra is missing or empty.
     */
    private String realId;
    private String title;
    private String thumbnail;
    private String year;
    private boolean isSeries;
    private String seriesSlug;
    private String seasonSlug;
    /**
     * Starts as "mp4" and is replaced only by a non-empty "container_extension" extra; every
     * getStreamUrl and startDownload call and the player intent use it.
     */
    private String containerExtension = "mp4";

    /**
     * Stays empty until loadMovieDetails gets at least one download link; while empty, watching or
     * downloading a movie first resolves a URL through getStreamUrl.
     */
    private String directMovieStreamUrl = "";
    /**
     * Episodes of the season on display, replaced by displaySeasonEpisodes; the positions used by
     * playEpisode, the download dialog and the player's activeEpisodeIndex all index into this
     * list.
     */
    private List<VodEpisode> currentEpisodeList = new ArrayList<>();
    /**
     * Kept so that a season click can re-filter episodes without a new request; it is null until
     * loadSeriesData succeeds, so season clicks before then do nothing.
     */
    private ApiClient.SeriesData currentSeriesData = null;
    /**
     * Position in currentEpisodeList of the last episode played, or -1 for none or a movie;
     * onResume uses it to put TV focus back on that episode.
     */
    private int lastPlayedEpisodePos = -1;

    // Item currently shown; used for favorites and passed to the player
    public static VodItem sCurrentVodItem;

    // Views
    private NestedScrollView nestedScrollView;
    private ImageView ivBackdrop;
    private ImageView ivPoster;
    private TextView tvTitle;
    private TextView tvYear;
    private TextView tvQuality;
    private TextView tvGenre;
    private TextView tvStory;
    private Button btnWatch;
    private Button btnDownload;
    private Button btnFavorite;
    private View layoutSeries;
    private RecyclerView rvSeasons;
    private RecyclerView rvEpisodes;
    private ProgressBar pbLoading;

    private ApiClient apiClient;
    private VodSeasonAdapter seasonAdapter;
    private VodEpisodeAdapter episodeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window and theme steps run before setContentView, and apiClient is created before
        // any load method needs it.
        SecurityGuard.init(this);
        ThemeManager.getInstance(this).applyTheme(this);
        DeviceUtils.applyDeviceOrientation(this);
        enableImmersiveMode();
        setContentView(R.layout.activity_vod_detail);
        apiClient = new ApiClient();

        // Parse extras
        Intent intent = getIntent();
        if (intent != null) {
            itemId = intent.getStringExtra("id");
            realId = intent.getStringExtra("realid");
            // Example: extras id "abc" with no "realid" give realId "abc", so stream lookups still
            // have an id.
            if (realId == null || realId.isEmpty()) {
                realId = itemId;
            }
            title = intent.getStringExtra("title");
            thumbnail = intent.getStringExtra("thumbnail");
            year = intent.getStringExtra("year");
            isSeries = intent.getBooleanExtra("is_series", false);
            seriesSlug = intent.getStringExtra("series_slug");
            seasonSlug = intent.getStringExtra("season_slug");

            String ext = intent.getStringExtra("container_extension");
            if (ext != null && !ext.isEmpty()) {
                containerExtension = ext;
            }
        }

        // initViews needs the parsed extras, because it shows the title and thumbnail and wires
        // the watch button by isSeries; it must also run before the loaders, whose callbacks write
        // into the views it finds.
        initViews();

        // setupSeriesSection runs before loadSeriesData so the season and episode adapters exist
        // when the data callback calls setSeasons and setEpisodes; with null adapters those calls
        // are skipped.
        if (isSeries) {
            setupSeriesSection();
            loadSeriesData();
        } else {
            loadMovieDetails();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Theme and window flags are applied again each time the screen returns to the front, for
        // example after the player closes.
        ThemeManager.getInstance(this).applyTheme(this);
        enableImmersiveMode();

        updateFavoriteButtonState();

        // Sync current playing episode as user returns from the player
        if (VodPlayerActivity.activeEpisodeIndex >= 0) {
            lastPlayedEpisodePos = VodPlayerActivity.activeEpisodeIndex;
        }

        // On TV, scrollToPosition is followed by a 120 ms delay so the grid can lay out and bind
        // the row before findViewHolderForAdapterPosition is asked for it; if no holder is found,
        // focus goes to the watch button, and the finishing check stops work on a screen that
        // closed during the delay.
        if (DeviceUtils.isTv(this)) {
            if (isSeries && lastPlayedEpisodePos >= 0 && rvEpisodes != null) {
                final int fPos = lastPlayedEpisodePos;
                rvEpisodes.scrollToPosition(fPos);
                rvEpisodes.postDelayed(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    RecyclerView.ViewHolder vh = rvEpisodes.findViewHolderForAdapterPosition(fPos);
                    if (vh != null && vh.itemView != null) {
                        vh.itemView.requestFocus();
                    } else if (btnWatch != null) {
                        btnWatch.requestFocus();
                    }
                }, 120);
            } else if (btnWatch != null && btnWatch.getVisibility() == View.VISIBLE) {
                btnWatch.postDelayed(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    btnWatch.requestFocus();
                }, 120);
            }
        }
    }

    /**
     * Extends content into the display cutout on API 28 and later, sets fullscreen and
     * keep-screen-on flags, and hides the system bars; any Throwable is swallowed so a failure
     * leaves the window as it was.
     */
    private void enableImmersiveMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Flags are set again whenever the window regains focus, for example after the download
        // dialog or a toast-covered state ends.
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    /**
     * Looks up every view once; all later uses null-check them, so a layout that lacks one of
     * these ids still opens.
     */
    private void initViews() {
        nestedScrollView = findViewById(R.id.scrollDetail);
        ImageButton btnBack = findViewById(R.id.btnDetailBack);
        ivBackdrop = findViewById(R.id.ivDetailBackdrop);
        ivPoster = findViewById(R.id.ivDetailPoster);
        tvTitle = findViewById(R.id.tvDetailTitle);
        tvYear = findViewById(R.id.tvDetailYear);
        tvQuality = findViewById(R.id.tvDetailQuality);
        tvGenre = findViewById(R.id.tvDetailGenre);
        tvStory = findViewById(R.id.tvDetailStory);
        btnWatch = findViewById(R.id.btnDetailWatch);
        btnDownload = findViewById(R.id.btnDetailDownload);
        btnFavorite = findViewById(R.id.btnDetailFavorite);
        layoutSeries = findViewById(R.id.layoutDetailSeries);
        rvSeasons = findViewById(R.id.rvDetailSeasons);
        rvEpisodes = findViewById(R.id.rvDetailEpisodes);
        pbLoading = findViewById(R.id.pbDetailLoading);

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // Scale-up focus highlight for D-Pad buttons
        View[] focusables = {btnBack, btnWatch, btnDownload, btnFavorite};
        for (View fv : focusables) {
            if (fv != null) {
                fv.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus) {
                        view.animate().scaleX(1.05f).scaleY(1.05f).translationZ(10f).setDuration(120).start();
                    } else {
                        view.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(120).start();
                    }
                });
            }
        }

        // The favorite label is set before any click, from the stored state for itemId.
        updateFavoriteButtonState();

        if (btnFavorite != null) {
            btnFavorite.setOnClickListener(v -> {
                // Uses sCurrentVodItem when it is set, otherwise builds an item from the intent
                // extras; toggleFavorite's result decides which of the two messages is shown, true
                // meaning the item is now a favorite.
                VodItem currentItem = sCurrentVodItem;
                if (currentItem == null) {
                    currentItem = new VodItem(itemId, title, thumbnail, year, isSeries, realId, seriesSlug, seasonSlug);
                    currentItem.setContainerExtension(containerExtension);
                }
                
                boolean isFav = VodFavoritesManager.getInstance(this).toggleFavorite(currentItem);
                // The label is re-read from VodFavoritesManager rather than from isFav, so it
                // shows what the manager holds for itemId.
                updateFavoriteButtonState();
                
                String msg = isFav ? "⭐ تمت الإضافة إلى المفضلة" : "تمت الإزالة من المفضلة";
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            });
        }

        if (btnDownload != null) {
            btnDownload.setOnClickListener(v -> {
                // Series downloads go through an episode picker; movies download directly.
                if (isSeries) {
                    showSeriesDownloadDialog();
                } else {
                    downloadMovie();
                }
            });
        }

        // Show the data passed in the intent right away
        if (title != null && tvTitle != null) {
            // The intent's title, year and thumbnail appear before any network reply; later
            // callbacks replace the title, but replace artwork only when no thumbnail came in the
            // intent.
            tvTitle.setText(title);
        }
        if (year != null && !year.isEmpty() && tvYear != null) {
            tvYear.setText(year);
        }
        if (thumbnail != null && !thumbnail.isEmpty()) {
            if (ivPoster != null) Glide.with(this).load(thumbnail).into(ivPoster);
            if (ivBackdrop != null) Glide.with(this).load(thumbnail).into(ivBackdrop);
        }

        if (isSeries) {
            if (btnWatch != null) {
                btnWatch.setVisibility(View.VISIBLE);
                btnWatch.setText("▶    تشغيل أول حلقة");
                // Plays index 0 of currentEpisodeList, which is the first episode of the season on
                // display; until loadSeriesData fills the list, a short waiting message is shown
                // instead.
                btnWatch.setOnClickListener(v -> {
                    if (currentEpisodeList != null && !currentEpisodeList.isEmpty()) {
                        lastPlayedEpisodePos = 0;
                        playEpisode(currentEpisodeList.get(0), 0);
                    } else {
                        Toast.makeText(this, "جاري تجهيز الحلقات...", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            if (layoutSeries != null) {
                layoutSeries.setVisibility(View.VISIBLE);
            }
        } else {
            if (btnWatch != null) {
                btnWatch.setVisibility(View.VISIBLE);
                btnWatch.setText("▶    مشاهدة الفيلم الآن");
                // Clearing the player's episode list, index and series title means the player gets
                // no episode context for a movie, even after a series was played earlier.
                btnWatch.setOnClickListener(v -> {
                    lastPlayedEpisodePos = -1;
                    VodPlayerActivity.activeEpisodeList = null;
                    VodPlayerActivity.activeEpisodeIndex = -1;
                    VodPlayerActivity.seriesBaseTitle = "";
                    // The first download link from loadMovieDetails is used when present;
                    // otherwise realId is resolved through getStreamUrl before launch.
                    if (directMovieStreamUrl != null && !directMovieStreamUrl.isEmpty()) {
                        launchPlayer(directMovieStreamUrl, title);
                    } else {
                        playStream(realId, title);
                    }
                });
                // Gives a D-pad user a starting focus on the movie's watch button.
                btnWatch.requestFocus();
            }
            if (layoutSeries != null) {
                layoutSeries.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Shows the loader while details for itemId are fetched; success fills title, story, quality,
     * genre, the direct stream URL and possibly artwork, while failure only hides the loader and
     * sets a fallback story.
     */
    private void loadMovieDetails() {
        if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);

        // Attempt to resolve detailed information asynchronously
        apiClient.getDetails(itemId, false, new ApiClient.ApiCallback<VodDetail>() {
            @Override
            public void onSuccess(VodDetail detail) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                // A null detail leaves everything that came from the intent as it is; only the
                // loader is hidden.
                if (detail == null) return;

                if (detail.getTitle() != null && !detail.getTitle().isEmpty() && tvTitle != null) {
                    tvTitle.setText(detail.getTitle());
                }
                
                if (tvStory != null) {
                    // A story that is null, empty or only whitespace is replaced by a fixed
                    // fallback line.
                    if (detail.getStory() != null && !detail.getStory().trim().isEmpty()) {
                        tvStory.setText(detail.getStory());
                    } else {
                        tvStory.setText("مشاهدة ممتعة بجودة عالية.");
                    }
                }

                if (tvQuality != null) {
                    if (detail.getQuality() != null && !detail.getQuality().trim().isEmpty()) {
                        // Quality shows with a star prefix, e.g. "HD" becomes "★ HD"; a blank
                        // quality hides the view, and genre below follows the same rule without a
                        // prefix.
                        tvQuality.setText("★ " + detail.getQuality());
                        tvQuality.setVisibility(View.VISIBLE);
                    } else {
                        tvQuality.setVisibility(View.GONE);
                    }
                }

                if (tvGenre != null) {
                    if (detail.getGenre() != null && !detail.getGenre().trim().isEmpty()) {
                        tvGenre.setText(detail.getGenre());
                        tvGenre.setVisibility(View.VISIBLE);
                    } else {
                        tvGenre.setVisibility(View.GONE);
                    }
                }

                // Use the first download link as the direct stream
                if (detail.getDownloadLinks() != null && !detail.getDownloadLinks().isEmpty()) {
                    // Later links in the list are not used; with an empty or null list
                    // directMovieStreamUrl stays empty and watching falls back to getStreamUrl.
                    directMovieStreamUrl = detail.getDownloadLinks().get(0);
                }

                // Load the detail artwork only if none was passed in and the screen still exists
                if (detail.getThumbnail() != null && !detail.getThumbnail().isEmpty()) {
                    // Glide refuses to start a load for a destroyed activity, and the reply can
                    // arrive after the screen is gone, so the check comes before both loads.
                    if ((thumbnail == null || thumbnail.isEmpty()) && !isDestroyed()) {
                        if (ivPoster != null) Glide.with(VodDetailActivity.this).load(detail.getThumbnail()).into(ivPoster);
                        if (ivBackdrop != null) Glide.with(VodDetailActivity.this).load(detail.getThumbnail()).into(ivBackdrop);
                    }
                }
            }

            @Override
            public void onError(String message) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                if (tvStory != null) {
                    tvStory.setText("مشاهدة ممتعة مع الفيلم بجودة عالية");
                }
            }
        });
    }

    /**
     * Wires the season strip and the episode grid; it only builds adapters, and the data arrives
     * later from loadSeriesData.
     */
    private void setupSeriesSection() {
        if (rvSeasons != null) {
            rvSeasons.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            rvSeasons.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // A season click re-filters the cached series data by that season's slug, with no new
            // request.
            seasonAdapter = new VodSeasonAdapter(this, season -> {
                if (currentSeriesData != null) {
                    displaySeasonEpisodes(currentSeriesData, season.getSlug());
                }
            });
            rvSeasons.setAdapter(seasonAdapter);
        }

        // Episode grid columns by screen width
        int widthDp = getResources().getConfiguration().screenWidthDp;
        int spanCount;
        if (widthDp >= 900) {
            spanCount = 8;
        } else if (widthDp >= 600) {
            spanCount = 6;
        } else {
            if (widthDp <= 360) {
                spanCount = 3;
            } else {
                spanCount = 4;
            }
        }


        if (rvEpisodes != null) {
            rvEpisodes.setLayoutManager(new GridLayoutManager(this, spanCount));
            rvEpisodes.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // Both listeners pass the adapter position, which playEpisode and downloadEpisode
            // treat as an index into currentEpisodeList.
            episodeAdapter = new VodEpisodeAdapter(this, (episode, pos) -> {
                playEpisode(episode, pos);
            });
            episodeAdapter.setOnEpisodeDownloadListener((episode, pos) -> {
                downloadEpisode(episode, pos);
            });
            rvEpisodes.setAdapter(episodeAdapter);
        }
    }

    /**
     * Fetches the series and its episodes in one call; on success it fills the header views, the
     * season strip and the first season's episodes, and on failure it shows the error message in a
     * toast.
     */
    private void loadSeriesData() {
        if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);

        apiClient.getSeriesFullData(itemId, new ApiClient.ApiCallback<ApiClient.SeriesData>() {
            @Override
            public void onSuccess(ApiClient.SeriesData data) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                if (data == null) return;

                // Cached before anything else so that season clicks work as soon as the seasons
                // are shown.
                currentSeriesData = data;

                // Fill series parent details
                VodDetail detail = data.detail;
                if (detail != null) {
                    if (detail.getTitle() != null && !detail.getTitle().isEmpty() && tvTitle != null) {
                        tvTitle.setText(detail.getTitle());
                    }
                    if (tvStory != null) {
                        if (detail.getStory() != null && !detail.getStory().trim().isEmpty()) {
                            tvStory.setText(detail.getStory());
                        } else {
                            tvStory.setText("مشاهدة ممتعة مع المسلسل بجودة عالية.");
                        }
                    }
                    if (tvQuality != null) {
                        if (detail.getQuality() != null && !detail.getQuality().trim().isEmpty()) {
                            tvQuality.setText("★ " + detail.getQuality());
                            tvQuality.setVisibility(View.VISIBLE);
                        } else {
                            tvQuality.setVisibility(View.GONE);
                        }
                    }
                    if (tvGenre != null) {
                        if (detail.getGenre() != null && !detail.getGenre().trim().isEmpty()) {
                            tvGenre.setText(detail.getGenre());
                            tvGenre.setVisibility(View.VISIBLE);
                        } else {
                            tvGenre.setVisibility(View.GONE);
                        }
                    }
                    if (detail.getThumbnail() != null && !detail.getThumbnail().isEmpty()) {
                        if ((thumbnail == null || thumbnail.isEmpty()) && !isDestroyed()) {
                            if (ivPoster != null) Glide.with(VodDetailActivity.this).load(detail.getThumbnail()).into(ivPoster);
                            if (ivBackdrop != null) Glide.with(VodDetailActivity.this).load(detail.getThumbnail()).into(ivBackdrop);
                        }
                    }
                }

                // Parsed seasons setup
                if (data.seasons != null && !data.seasons.isEmpty()) {
                    if (seasonAdapter != null) {
                        seasonAdapter.setSeasons(data.seasons);
                    }
                    if (rvSeasons != null) {
                        // The season strip is shown only for two or more seasons; with one season
                        // there is nothing to choose.
                        rvSeasons.setVisibility(data.seasons.size() > 1 ? View.VISIBLE : View.GONE);
                    }
                    // The first season in the list decides which episodes appear first.
                    String firstSeasonSlug = data.seasons.get(0).getSlug();
                    displaySeasonEpisodes(data, firstSeasonSlug);
                } else {
                    if (rvSeasons != null) {
                        rvSeasons.setVisibility(View.GONE);
                    }
                    // With no season list, the key "1" is tried and displaySeasonEpisodes then
                    // falls back to allEpisodes if it finds nothing.
                    displaySeasonEpisodes(data, "1");
                }

                if (btnWatch != null) {
                    // Focus starts on the watch button once the series data is shown.
                    btnWatch.requestFocus();
                }
            }

            @Override
            public void onError(String message) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                Toast.makeText(VodDetailActivity.this, "تعذر تحميل تفاصيل المسلسل: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Finds the episodes for a season slug by trying, in order, the exact key, the slug's digits
     * as a key, then any key whose digits equal the slug's digits, and finally allEpisodes.
     * Example: slug "season-2" tries "season-2", then "2", then a key such as "s2"; "season-02"
     * gives digits "02", which does not match "2". A null or empty slug counts as "1".
     */
    private void displaySeasonEpisodes(ApiClient.SeriesData data, String seasonSlug) {
        if (data == null) return;
        String target = (seasonSlug != null && !seasonSlug.isEmpty()) ? seasonSlug : "1";
        String targetDigits = target.replaceAll("[^0-9]", "");

        List<VodEpisode> episodes = data.episodesBySeason.get(target);
        if (episodes == null && !targetDigits.isEmpty()) {
            episodes = data.episodesBySeason.get(targetDigits);
        }
        if (episodes == null) {
            for (Map.Entry<String, List<VodEpisode>> entry : data.episodesBySeason.entrySet()) {
                String kDigits = entry.getKey().replaceAll("[^0-9]", "");
                if (!targetDigits.isEmpty() && targetDigits.equals(kDigits)) {
                    episodes = entry.getValue();
                    break;
                }
            }
        }
        // An empty match is treated like a missing one, so a season with no episodes shows the
        // whole series list.
        if (episodes == null || episodes.isEmpty()) {
            episodes = data.allEpisodes;
        }
        // From here on currentEpisodeList is never null, so callers can test isEmpty without a
        // null check.
        currentEpisodeList = episodes != null ? episodes : new ArrayList<>();
        if (episodeAdapter != null) {
            episodeAdapter.setEpisodes(currentEpisodeList);
        }
        
        // Update watch button first episode string
        if (btnWatch != null && !currentEpisodeList.isEmpty()) {
            String epNum = currentEpisodeList.get(0).getNumber();
            btnWatch.setText("▶    تشغيل أول حلقة (" + epNum + ")");
        }
    }

    /**
     * Records the position, gives the player this list, index and series title, builds a display
     * title, then plays the episode id directly or after resolving it.
     */
    private void playEpisode(VodEpisode episode, int pos) {
        if (episode == null) return;

        lastPlayedEpisodePos = pos;
        // The player receives the same list object, not a copy, so a later season change here
        // replaces this field but not the player's reference.
        VodPlayerActivity.activeEpisodeList = currentEpisodeList;
        VodPlayerActivity.activeEpisodeIndex = pos;
        VodPlayerActivity.seriesBaseTitle = title;

        String epNum = episode.getNumber();
        if (epNum == null || epNum.trim().isEmpty()) {
            // A missing or blank number becomes position plus one, e.g. position 0 is shown as
            // episode 1.
            epNum = String.valueOf(pos + 1);
        }
        String epTitle = (title != null ? title : "") + " - الحلقة " + epNum;
        String epStream = episode.getId(); // episode stream ID

        // An id starting with "http" is taken as a ready URL; any other id, including null, goes
        // through getStreamUrl.
        if (epStream != null && epStream.startsWith("http")) {
            launchPlayer(epStream, epTitle);
        } else {
            playStream(epStream, epTitle);
        }
    }

    /**
     * Resolves an id and the container extension into a URL, then launches the player; the loader
     * covers the wait, and a failure shows the returned message for a long toast.
     */
    private void playStream(String streamRealId, String streamTitle) {
        if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);

        apiClient.getStreamUrl(streamRealId, containerExtension, new ApiClient.ApiCallback<String>() {
            @Override
            public void onSuccess(String streamUrl) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                launchPlayer(streamUrl, streamTitle);
            }

            @Override
            public void onError(String message) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                Toast.makeText(VodDetailActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ===================== Favorites Integration =====================
    private void updateFavoriteButtonState() {
        if (btnFavorite != null) {
            // Favorite state is looked up by itemId alone, whichever item was stored by the
            // toggle.
            boolean isFav = VodFavoritesManager.getInstance(this).isFavorite(itemId);
            if (isFav) {
                btnFavorite.setText("★  في المفضلة");
                btnFavorite.setTextColor(0xFFFBBF24); // Gold highlight
            } else {
                btnFavorite.setText("⭐  المفضلة");
                btnFavorite.setTextColor(0xFFE2E8F0); // Standard subtle text color
            }
        }
    }

    // ===================== Detailed Downloads Integration =====================
    private void downloadMovie() {
        // Find local completed download match
        VodDownloadManager.DownloadItem existing = 
                VodDownloadManager.getInstance(this).findDownloadedItem(title);
        
        // The download stops only when findDownloadedItem matches the title and isFileDownloaded
        // accepts that record's localPath; otherwise a new download starts.
        if (existing != null && VodDownloadManager.getInstance(this).isFileDownloaded(existing.localPath)) {
            Toast.makeText(this, "هذا العمل تم تنزيله بالفعل وهو متوفر بجهازك!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (directMovieStreamUrl != null && !directMovieStreamUrl.isEmpty()) {
            // The last startDownload argument is false for movies here and true for episodes in
            // downloadEpisode.
            VodDownloadManager.getInstance(this).startDownload(title, directMovieStreamUrl, containerExtension, false);
        } else {
            if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
            Toast.makeText(this, "جاري تجهيز رابط التنزيل...", Toast.LENGTH_SHORT).show();
            
            // With no direct link yet, realId is resolved first and the download starts in the
            // success callback.
            apiClient.getStreamUrl(realId, containerExtension, new ApiClient.ApiCallback<String>() {
                @Override
                public void onSuccess(String streamUrl) {
                    if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                    VodDownloadManager.getInstance(VodDetailActivity.this)
                            .startDownload(title, streamUrl, containerExtension, false);
                }
                @Override
                public void onError(String message) {
                    if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                    Toast.makeText(VodDetailActivity.this, "تعذر استخراج رابط التنزيل: " + message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds the same "title - episode number" name as playEpisode and downloads the id directly
     * when it starts with "http", otherwise after getStreamUrl; unlike downloadMovie it does not
     * check for an earlier download.
     */
    private void downloadEpisode(VodEpisode episode, int pos) {
        if (episode == null) return;

        String epNum = episode.getNumber();
        if (epNum == null || epNum.trim().isEmpty()) {
            epNum = String.valueOf(pos + 1);
        }
        String epTitle = (title != null ? title : "") + " - الحلقة " + epNum;
        String epStream = episode.getId();

        if (epStream != null && epStream.startsWith("http")) {
            VodDownloadManager.getInstance(this).startDownload(epTitle, epStream, containerExtension, true);
        } else {
            if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
            Toast.makeText(this, "جاري استخراج رابط تحميل الحلقة " + epNum + "...", Toast.LENGTH_SHORT).show();
            
            apiClient.getStreamUrl(epStream, containerExtension, new ApiClient.ApiCallback<String>() {
                @Override
                public void onSuccess(String streamUrl) {
                    if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                    VodDownloadManager.getInstance(VodDetailActivity.this)
                            .startDownload(epTitle, streamUrl, containerExtension, true);
                }
                @Override
                public void onError(String message) {
                    if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                    Toast.makeText(VodDetailActivity.this, "تعذر تجهيز رابط تحميل الحلقة: " + message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showSeriesDownloadDialog() {
        // The dialog needs episodes to list, so it waits for loadSeriesData to fill the list.
        if (currentEpisodeList == null || currentEpisodeList.isEmpty()) {
            Toast.makeText(this, "قائمة الحلقات غير جاهزة بعد، يرجى الانتظار...", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String[] epNames = new String[currentEpisodeList.size()];
        for (int i = 0; i < currentEpisodeList.size(); i++) {
            VodEpisode ep = currentEpisodeList.get(i);
            String num = ep.getNumber();
            if (num == null || num.trim().isEmpty()) num = String.valueOf(i + 1);
            // Each label is the episode word and number, plus " - " and the title when the title
            // is not empty; a blank number becomes position plus one.
            epNames[i] = "الحلقة " + num + (ep.getTitle() != null && !ep.getTitle().isEmpty() ? " - " + ep.getTitle() : "");
        }
        
        new AlertDialog.Builder(this)
                .setTitle("اختر الحلقة لتنزيلها إلى الجهاز ⬇️")
                .setItems(epNames, (dialog, which) -> {
                    // The chosen index is checked against the list size before use, and the same
                    // index is passed on as the episode position.
                    if (which >= 0 && which < currentEpisodeList.size()) {
                        VodEpisode clicked = currentEpisodeList.get(which);
                        downloadEpisode(clicked, which);
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Starts VodPlayerActivity with the URL, title and item extras; item_id prefers
     * sCurrentVodItem's id over itemId, and any exception while starting becomes a toast with its
     * message.
     */
    private void launchPlayer(String streamUrl, String streamTitle) {
        try {
            Intent intent = new Intent(this, VodPlayerActivity.class);
            intent.putExtra("stream_url", streamUrl);
            intent.putExtra("title", streamTitle);
            
            // Item references for the player
            intent.putExtra("item_id", sCurrentVodItem != null ? sCurrentVodItem.getId() : itemId);
            intent.putExtra("item_poster", thumbnail);
            intent.putExtra("is_series", isSeries);
            intent.putExtra("real_id", realId);
            intent.putExtra("series_slug", seriesSlug);
            intent.putExtra("season_slug", seasonSlug);
            intent.putExtra("container_ext", containerExtension);
            
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "تعذر فتح مشغل الفيديو: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private int dpToPx(int dp) {
        // Example: 80 dp at density 2.0 gives 160 px, at density 1.5 gives 120 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are taken over, and only while the episode grid holds focus; all
        // others go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = getCurrentFocus();
            if (focused != null && rvEpisodes != null && rvEpisodes.hasFocus()) {
                int pos = rvEpisodes.getChildAdapterPosition(focused);
                // When focus sits on a view nested inside an episode cell, parents are walked
                // upward until one is a direct grid child with a position, stopping at the grid
                // itself.
                if (pos == RecyclerView.NO_POSITION) {
                    // Try to resolve parent container row position if focusable child is wrapped inside an outer layout item container
                    android.view.ViewParent parent = focused.getParent();
                    while (parent instanceof View && parent != rvEpisodes) {
                        pos = rvEpisodes.getChildAdapterPosition((View) parent);
                        if (pos != RecyclerView.NO_POSITION) break;
                        parent = ((View) parent).getParent();
                    }
                }

                if (pos != RecyclerView.NO_POSITION) {
                    GridLayoutManager glm = (GridLayoutManager) rvEpisodes.getLayoutManager();
                    // The span count is read from the grid's layout manager, with 4 used when no
                    // manager is set.
                    int spanCount = glm != null ? glm.getSpanCount() : 4;
                    int totalCount = episodeAdapter != null ? episodeAdapter.getItemCount() : 0;

                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down moves one row: position plus span count. Example with 4 columns and
                        // 10 episodes: from 7 the target 11 is past the end, so it is clamped to
                        // the last episode, 9; from 9 the target 13 is not clamped and the key
                        // falls through.
                        int targetPos = pos + spanCount;
                        if (targetPos >= totalCount && pos < totalCount - 1) {
                            targetPos = totalCount - 1; // Jump to the last episode
                        }

                        if (targetPos < totalCount) {
                            final int fTarget = targetPos;
                            // The grid is scrolled to the target and the outer scroll view is
                            // nudged 80 dp, since the grid sits inside it; after 40 ms the bound
                            // row takes focus if it exists.
                            rvEpisodes.scrollToPosition(fTarget);
                            if (nestedScrollView != null) {
                                nestedScrollView.smoothScrollBy(0, dpToPx(80));
                            }
                            rvEpisodes.postDelayed(() -> {
                                RecyclerView.ViewHolder vh = rvEpisodes.findViewHolderForAdapterPosition(fTarget);
                                if (vh != null && vh.itemView != null) {
                                    vh.itemView.requestFocus();
                                }
                            }, 40);
                            // Returning true consumes the key so the default focus search does not
                            // also move focus.
                            return true;
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        // Up moves one row: with 4 columns, position 5 goes to 1; position 2 gives
                        // -2, so focus leaves the grid for the season strip when it is visible,
                        // otherwise for the watch button.
                        int targetPos = pos - spanCount;
                        if (targetPos >= 0) {
                            rvEpisodes.scrollToPosition(targetPos);
                            if (nestedScrollView != null) {
                                nestedScrollView.smoothScrollBy(0, -dpToPx(80));
                            }
                            rvEpisodes.postDelayed(() -> {
                                RecyclerView.ViewHolder vh = rvEpisodes.findViewHolderForAdapterPosition(targetPos);
                                if (vh != null && vh.itemView != null) {
                                    vh.itemView.requestFocus();
                                }
                            }, 40);
                            return true;
                        } else {
                            // Move focus up to the season selector, or the watch button
                            if (rvSeasons != null && rvSeasons.getVisibility() == View.VISIBLE) {
                                rvSeasons.requestFocus();
                            } else if (btnWatch != null) {
                                btnWatch.requestFocus();
                            }
                            return true;
                        }
                    }
                }
            }
        }
        // Keys not consumed above, including up and down on a row with no target, go to the normal
        // focus handling.
        return super.dispatchKeyEvent(event);
    }
}
