/*
 * Shows a grid of video-on-demand items for one type (movies, series or all, taken from an intent
 * extra), with a horizontal strip of category tabs above it. onCreate builds the views and
 * adapters, then loadCategories fetches server categories, inserts local "favorites" and "recent"
 * tabs, picks one and calls resetAndReload, which leads into loadPosts. loadPosts reads favorites
 * and recent history from local managers and pages other categories from ApiClient.
 * Scroll-triggered pagination and a debounced search box feed the same path, sharing
 * selectedCategorySlug, currentSearchQuery, currentPage, hasMorePages, isLoading and
 * loadRequestId. dispatchKeyEvent adds D-pad focus moves between the search field, tabs and grid
 * for TV use.
 */
package com.jalvomex.myno.feedpak.vod;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.BaseActivity;
import com.jalvomex.myno.feedpak.R;
import com.jalvomex.myno.feedpak.security.SecurityGuard;
import com.jalvomex.myno.feedpak.util.DeviceUtils;
import com.jalvomex.myno.feedpak.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class VodActivity extends BaseActivity {

    /**
     * Intent key read in onCreate. Only TYPE_MOVIES and TYPE_SERIES are ever compared, so TYPE_ALL
     * or any other value gets the combined title, non-series categories and unfiltered posts.
     */
    public static final String EXTRA_TYPE = "extra_type";
    public static final String TYPE_MOVIES = "movies";
    public static final String TYPE_SERIES = "series";
    public static final String TYPE_ALL = "all";

    /**
     * Replaced only when the intent carries EXTRA_TYPE. Also passed to RecentWatchManager, both to
     * read the recent list and to clear it.
     */
    private String currentType = TYPE_ALL; // "movies" or "series" or "all"

    private TextView tvSectionTitle;
    private EditText etSearch;
    private ImageButton btnClearSearch;
    private ImageButton btnBack;
    private RecyclerView rvCategories;
    private RecyclerView rvGrid;
    private ProgressBar pbLoading;
    private View layoutEmpty;
    private TextView tvEmptyMsg;
    private Button btnRetry;

    private VodCategoryTabAdapter categoryAdapter;
    private VodGridAdapter gridAdapter;
    /**
     * Created in onCreate right after ApiClient.resetConfiguration. Serves both the category
     * request and every page request.
     */
    private ApiClient apiClient;

    // Store currently selected category id to pass to API
    private String selectedCategorySlug = "all"; // "all", category slug, "favorites", or "recent"
    /**
     * Set by the debounced search runnable and cleared by the clear button, a tab click and the
     * back key. It is sent with every server page, including pagination pages.
     */
    private String currentSearchQuery = "";
    /**
     * Last page whose items were applied. It only advances in onSuccess with a non-empty list, so
     * after page 2 loads, the next scroll asks for page 3, and a failed page 3 is asked for again
     * on the next scroll.
     */
    private int currentPage = 1;
    /**
     * True while a server page request is pending, and it blocks only pagination calls. Local tabs
     * clear it at once because they answer synchronously.
     */
    private boolean isLoading = false;
    /**
     * Counts page requests; a response is applied only while its request is still the latest.
     */
    private int loadRequestId = 0;
    /**
     * Set true by resetAndReload. Set false by an empty server page or by a local tab. The scroll
     * listener stops requesting pages while it is false.
     */
    private boolean hasMorePages = true;
    /**
     * Adapter position of the last opened item, or -1 for none. It is not cleared on reload, so
     * the D-pad handler checks it against the current item count before using it.
     */
    private int lastClickedPosition = -1;

    /**
     * Holds the pending debounced search. It is replaced on each keystroke and posted on the
     * main-thread handler below, so it runs on the UI thread.
     */
    private Runnable searchRunnable;
    private final Handler searchHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityGuard.init(this);
        ThemeManager.getInstance(this).applyTheme(this);
        DeviceUtils.applyDeviceOrientation(this);
        enableImmersiveMode();

        setContentView(R.layout.activity_vod);

        // Read before initViews, because initViews picks the title and search hint from
        // currentType.
        if (getIntent().hasExtra(EXTRA_TYPE)) {
            currentType = getIntent().getStringExtra(EXTRA_TYPE);
        }

        // Called here before the client is built, and again before each retry from btnRetry.
        ApiClient.resetConfiguration();

        apiClient = new ApiClient();
        // initViews must run before setupAdapters and loadCategories, which use the views it looks
        // up. loadCategories also needs categoryAdapter from setupAdapters.
        initViews();
        setupAdapters();

        // Load movies or series categories depending on current tab type
        loadCategories();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeManager.getInstance(this).applyTheme(this);
        enableImmersiveMode();

        // The recent tab is read from local storage, so reloading it on every resume shows the
        // history as it stands when the screen returns.
        if ("recent".equals(selectedCategorySlug)) {
            resetAndReload();
        }

        // Restore focus to last clicked element (Poster or Channel item)
        if (DeviceUtils.isTv(this) && lastClickedPosition >= 0 && rvGrid != null) {
            // The position is copied so the delayed task uses the value from resume time. The 120
            // ms delay gives the layout pass after scrollToPosition time to bind the holder. The
            // finishing check skips a task that lands after the screen has closed.
            final int targetPos = lastClickedPosition;
            rvGrid.scrollToPosition(targetPos);
            rvGrid.postDelayed(() -> {
                if (isFinishing() || isDestroyed()) return;
                RecyclerView.ViewHolder vh = rvGrid.findViewHolderForAdapterPosition(targetPos);
                if (vh != null && vh.itemView != null) {
                    vh.itemView.requestFocus();
                }
            }, 120);
        }
    }

    /**
     * Sets cutout drawing into short edges on API 28 and above, fullscreen and keep-screen-on
     * window flags, and immersive sticky system UI flags. Any Throwable is swallowed, leaving the
     * window as it was. It is applied again on resume and on every focus gain, for example when
     * the long-press dialog closes.
     */
    private void enableImmersiveMode() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            android.view.View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        } catch (Throwable e) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    private void initViews() {
        tvSectionTitle = findViewById(R.id.tvVodSectionTitle);
        etSearch = findViewById(R.id.etVodSearch);
        btnClearSearch = findViewById(R.id.btnVodClearSearch);
        btnBack = findViewById(R.id.btnVodBack);
        rvCategories = findViewById(R.id.rvVodCategories);
        rvGrid = findViewById(R.id.rvVodGrid);
        pbLoading = findViewById(R.id.pbVodLoading);
        layoutEmpty = findViewById(R.id.layoutVodEmpty);
        tvEmptyMsg = findViewById(R.id.tvVodEmptyMsg);
        btnRetry = findViewById(R.id.btnVodRetry);

        // Set dynamic screen titles based on intent
        if (TYPE_MOVIES.equals(currentType)) {
            tvSectionTitle.setText("الأفلام (Cinema)");
            etSearch.setHint("ابحث عن فيلم...");
        } else if (TYPE_SERIES.equals(currentType)) {
            tvSectionTitle.setText("المسلسلات والبرامج (Series)");
            etSearch.setHint("ابحث عن مسلسل...");
        } else {
            tvSectionTitle.setText("الأفلام والمسلسلات");
            etSearch.setHint("ابحث عن فيلم أو مسلسل...");
        }

        btnBack.setOnClickListener(v -> finish());

        // setText("") also fires the TextWatcher, which schedules a second empty-query reload 500
        // ms later. The direct call here makes the cleared query take effect at once, and the
        // later request then supersedes it through loadRequestId.
        btnClearSearch.setOnClickListener(v -> {
            etSearch.setText("");
            currentSearchQuery = "";
            btnClearSearch.setVisibility(View.GONE);
            resetAndReload();
        });

        // Live handle Arabic search text inputs
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling the previous runnable debounces typing. Three letters typed 200 ms
                // apart give one reload, 500 ms after the third letter.
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                final String query = s.toString().trim();
                // Visibility follows the trimmed text, so input of only spaces hides the clear
                // button. The search itself also uses the trimmed query.
                btnClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                
                searchRunnable = () -> {
                    currentSearchQuery = query;
                    resetAndReload();
                };
                searchHandler.postDelayed(searchRunnable, 500); // 500ms live delay
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Retry rebuilds the tabs and their auto-selection through loadCategories, rather than
        // reloading only the current page.
        btnRetry.setOnClickListener(v -> {
            ApiClient.resetConfiguration();
            loadCategories();
        });
    }

    private void setupAdapters() {
        // Setup Category Carousel Tabs
        categoryAdapter = new VodCategoryTabAdapter(this, category -> {
            selectedCategorySlug = category.getSlug();
            currentSearchQuery = ""; // clear active search to allow full home feed
            etSearch.setText("");
            resetAndReload();
        });
        rvCategories.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvCategories.setAdapter(categoryAdapter);
        rvCategories.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Setup VOD Grid Details
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        int spanCount;
        if (screenWidthDp >= 1200) {
            spanCount = 6;
        } else if (screenWidthDp >= 900) {
            spanCount = 5;
        } else if (screenWidthDp >= 600) {
            spanCount = 4;
        } else if (screenWidthDp <= 360) {
            spanCount = 2;
        } else {
            spanCount = 3; // mobile phones -> 3 columns
        }
        // Final because the scroll listener below reads child and item counts from this same
        // manager.
        final GridLayoutManager glm = new GridLayoutManager(this, spanCount);
        rvGrid.setLayoutManager(glm);
        rvGrid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        
        // The click handler stores the position for focus restore. It hands the item to
        // VodDetailActivity both through its static sCurrentVodItem field and as individual intent
        // extras.
        gridAdapter = new VodGridAdapter(this, (item, position) -> {
            // Save the selected item position for focus restoration upon return
            lastClickedPosition = position;

            // Open item details screen
            VodDetailActivity.sCurrentVodItem = item;
            Intent intent = new Intent(this, VodDetailActivity.class);
            intent.putExtra("id", item.getId());
            intent.putExtra("title", item.getTitle());
            intent.putExtra("thumbnail", item.getThumbnail());
            intent.putExtra("year", item.getReleaseYear());
            intent.putExtra("realid", item.getRealId());
            intent.putExtra("is_series", item.isSeries());
            intent.putExtra("series_slug", item.getSeriesSlug());
            intent.putExtra("season_slug", item.getSeasonSlug());
            intent.putExtra("container_extension", item.getContainerExtension());
            startActivity(intent);
        });

        // Set long click handler for Recently Watched tab to support list removal
        gridAdapter.setOnItemLongClickListener((item, position) -> {
            if ("recent".equals(selectedCategorySlug)) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("سجل المشاهدة")
                        .setMessage("إدارة سجل المشاهدة لـ: " + item.getTitle())
                        .setPositiveButton("إزالة من السجل", (dialog, which) -> {
                            RecentWatchManager.getInstance(this).removeRecent(item.getId());
                            resetAndReload();
                            android.widget.Toast.makeText(this, "تمت الإزالة من سجل المشاهدة", android.widget.Toast.LENGTH_SHORT).show();
                        })
                        .setNeutralButton("مسح السجل بالكامل", (dialog, which) -> {
                            RecentWatchManager.getInstance(this).clearRecent(currentType);
                            resetAndReload();
                            android.widget.Toast.makeText(this, "تم مسح سجل المشاهدة بالكامل", android.widget.Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("إلغاء", null)
                        .show();
                return true;
            }
            return false;
        });

        rvGrid.setAdapter(gridAdapter);

        // Setup pagination on scroll
        rvGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires only on downward scrolls with no request pending and more pages expected.
                // It loads when the last visible index is within 4 of the end. With 36 items,
                // first visible 24 and 9 children shown, 24 + 9 = 33 ≥ 32, so page currentPage+1
                // is requested.
                if (dy > 0 && !isLoading && hasMorePages) {
                    int visibleItemCount = glm.getChildCount();
                    int totalItemCount = glm.getItemCount();
                    int pastVisibleItems = glm.findFirstVisibleItemPosition();
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount - 4) {
                        loadPosts(currentPage + 1, true);
                    }
                }
            }
        });
    }

    /**
     * Every full reload goes through here: page 1, pagination re-enabled, non-pagination mode.
     * isLoading is left as it is, because loadPosts ignores it for non-pagination calls.
     */
    private void resetAndReload() {
        currentPage = 1;
        hasMorePages = true;
        loadPosts(1, false);
    }

    private void loadCategories() {
        // TYPE_ALL and TYPE_MOVIES both request the non-series category list. The spinner shows
        // and the empty layout hides until a callback arrives.
        final boolean isSeries = TYPE_SERIES.equals(currentType);
        if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
        if (layoutEmpty != null) layoutEmpty.setVisibility(View.GONE);

        apiClient.getCategories(isSeries, new ApiClient.ApiCallback<List<VodCategory>>() {
            @Override
            public void onSuccess(List<VodCategory> categories) {
                // With no categories, the tabs and grid are left untouched and only the empty
                // message is shown.
                if (categories == null || categories.isEmpty()) {
                    if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                    if (layoutEmpty != null) layoutEmpty.setVisibility(View.VISIBLE);
                    if (tvEmptyMsg != null) tvEmptyMsg.setText("لا توجد تصنيفات متاحة");
                    return;
                }

                // 1. Construct full list: [First Category], "Favorites", "Recently Watched", [Rest of Categories]
                List<VodCategory> fullList = new ArrayList<>();
                if (!categories.isEmpty()) {
                    fullList.add(categories.get(0)); // Position 0: first server category
                }
                fullList.add(new VodCategory("المفضلة ⭐", "favorites")); // Position 1: "Favorites"
                fullList.add(new VodCategory("تمت مشاهدته مؤخرًا ⏱️", "recent")); // Position 2: "Recently Watched"
                // Add the remaining categories from the second element (index 1) onwards
                for (int i = 1; i < categories.size(); i++) {
                    fullList.add(categories.get(i));
                }

                categoryAdapter.setCategories(fullList);

                // 2. Auto-select index 3, the first category after "Favorites" and "Recently Watched"
                if (fullList.size() > 3) {
                    selectedCategorySlug = fullList.get(3).getSlug();
                    categoryAdapter.setSelectedPosition(3);
                    rvCategories.scrollToPosition(3);
                    resetAndReload(); // Pull data grid for active natural category
                } else if (!fullList.isEmpty()) {
                    // Fallback to select the first entry if there are no further categories
                    selectedCategorySlug = fullList.get(0).getSlug();
                    categoryAdapter.setSelectedPosition(0);
                    resetAndReload();
                }
            }

            @Override
            public void onError(String message) {
                // The server message goes into the empty layout. The tabs and grid keep whatever
                // they held before.
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                if (layoutEmpty != null) layoutEmpty.setVisibility(View.VISIBLE);
                if (tvEmptyMsg != null) tvEmptyMsg.setText(message);
            }
        });
    }

    private void loadPosts(int page, boolean isPagination) {
        // Only a next page is dropped while a request is pending. A resetAndReload from a search
        // or tab change goes ahead, and the pending request's response is then ignored.
        if (isLoading && isPagination) return;
        isLoading = true;
        // Each call takes a new id, and callbacks compare it with the field. If a search starts
        // request 5 while request 4 is pending, response 4 is dropped. Local tabs also take an id,
        // so a server reply arriving after switching to favorites is dropped too.
        final int requestId = ++loadRequestId;

        // If viewing favorites, fetch and show saved favorite items locally
        if ("favorites".equals(selectedCategorySlug)) {
            isLoading = false;
            if (pbLoading != null) pbLoading.setVisibility(View.GONE);

            List<VodItem> allFavs = VodFavoritesManager.getInstance(this).getFavoriteItems();
            List<VodItem> filtered = new ArrayList<>();

            // Filter favorites by current active tab (Series vs Movies)
            boolean isSeries = TYPE_SERIES.equals(currentType);
            boolean isMovies = TYPE_MOVIES.equals(currentType);
            for (VodItem item : allFavs) {
                if (isSeries && !item.isSeries()) continue;
                if (isMovies && item.isSeries()) continue;
                filtered.add(item);
            }

            if (filtered.isEmpty()) {
                hasMorePages = false;
                gridAdapter.setItems(new ArrayList<>());
                layoutEmpty.setVisibility(View.VISIBLE);
                tvEmptyMsg.setText(getString(R.string.no_favorites_found));
            } else {
                hasMorePages = false; // Disable pagination for local list
                gridAdapter.setItems(filtered);
                layoutEmpty.setVisibility(View.GONE);
                rvGrid.scrollToPosition(0);
            }
            return;
        }

        // If viewing recent watch, fetch stored items locally
        if ("recent".equals(selectedCategorySlug)) {
            isLoading = false;
            if (pbLoading != null) pbLoading.setVisibility(View.GONE);

            // Recent items come already scoped by currentType from RecentWatchManager. Like
            // favorites, they form one unpaged list.
            List<VodItem> recentItems = RecentWatchManager.getInstance(this).getRecentVodItems(currentType);
            if (recentItems.isEmpty()) {
                hasMorePages = false;
                gridAdapter.setItems(new ArrayList<>());
                layoutEmpty.setVisibility(View.VISIBLE);
                tvEmptyMsg.setText("لا توجد عناصر في سجل المشاهدة حتى الآن");
            } else {
                hasMorePages = false; // Local list doesn't support infinite scrolling pagination
                gridAdapter.setItems(recentItems);
                layoutEmpty.setVisibility(View.GONE);
                rvGrid.scrollToPosition(0);
            }
            return;
        }

        // The spinner appears only for first-page loads. Pagination pages load without it, under
        // the existing items.
        if (!isPagination) {
            pbLoading.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
        }

        boolean filterSeriesOnly = TYPE_SERIES.equals(currentType);
        boolean filterMoviesOnly = TYPE_MOVIES.equals(currentType);

        // Pages hold 36 items. The category slug and search query go together, and for TYPE_ALL
        // both type filters are false.
        apiClient.getPosts(page, 36, selectedCategorySlug, currentSearchQuery, filterSeriesOnly, filterMoviesOnly, new ApiClient.ApiCallback<List<VodItem>>() {
            @Override
            public void onSuccess(List<VodItem> items) {
                // The stale-request check comes first, so a superseded response changes neither
                // the grid nor isLoading.
                if (requestId != loadRequestId) return;
                isLoading = false;
                pbLoading.setVisibility(View.GONE);

                // An empty page ends pagination. A first-page load with no items clears the grid and
                // shows the empty message; an empty later page keeps the earlier pages visible.
                if (items == null || items.isEmpty()) {
                    hasMorePages = false;
                    if (!isPagination) {
                        gridAdapter.setItems(new ArrayList<>());
                        layoutEmpty.setVisibility(View.VISIBLE);
                        tvEmptyMsg.setText("لا توجد نتائج متوفرة في هذا القسم");
                    }
                    return;
                }

                // A pagination page appends to the grid. A first page replaces the items and
                // scrolls back to the top.
                currentPage = page;
                if (isPagination) {
                    gridAdapter.addItems(items);
                } else {
                    gridAdapter.setItems(items);
                    if (items.isEmpty()) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                        rvGrid.scrollToPosition(0);
                    }
                }
            }

            @Override
            public void onError(String message) {
                // Stale errors are ignored. A first-page error with an empty grid shows the
                // message in the empty layout. Otherwise a toast appears and the current items
                // stay. hasMorePages stays true, so further scrolling retries.
                if (requestId != loadRequestId) return;
                isLoading = false;
                pbLoading.setVisibility(View.GONE);
                if (!isPagination && gridAdapter.getItemCount() == 0) {
                    layoutEmpty.setVisibility(View.VISIBLE);
                    tvEmptyMsg.setText(message);
                } else {
                    android.widget.Toast.makeText(VodActivity.this, message, android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Null-safe version of rv.getChildAdapterPosition(view) to avoid NullPointerExceptions.
     * Safely walks up the view hierarchy to find the selected item position.
     */
    private int getChildAdapterPositionSafe(RecyclerView rv, View focused) {
        // Climbs from the focused view through its parents until reaching rv, and returns the
        // position of the first ancestor that is a direct item of rv. Focus on a button inside a
        // poster card therefore yields the card's position. Views outside rv, or a chain that ends
        // in a non-View parent, give NO_POSITION.
        if (rv == null || focused == null) return RecyclerView.NO_POSITION;
        int pos = rv.getChildAdapterPosition(focused);
        if (pos != RecyclerView.NO_POSITION) return pos;

        View parent = (View) focused.getParent();
        while (parent != null && parent != rv) {
            pos = rv.getChildAdapterPosition(parent);
            if (pos != RecyclerView.NO_POSITION) return pos;
            if (parent.getParent() instanceof View) {
                parent = (View) parent.getParent();
            } else {
                break;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Only ACTION_DOWN is intercepted. Key-up events and anything not handled below go to the
        // default dispatch.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            View focused = getCurrentFocus();

            // If focus is null, redirect focus to content directly when pressing DPAD on TV
            if (focused == null && DeviceUtils.isTv(this)) {
                if (rvGrid != null && gridAdapter.getItemCount() > 0) {
                    rvGrid.requestFocus();
                    return true;
                } else if (rvCategories != null) {
                    rvCategories.requestFocus();
                    return true;
                }
            }

            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                if (focused == etSearch) {
                    // Pressing DOWN in search bar specifically targets the active category tab.
                    if (rvCategories != null) {
                        // Focus selected tab position explicitly
                        int sel = categoryAdapter.getSelectedPosition();
                        RecyclerView.ViewHolder vh = rvCategories.findViewHolderForAdapterPosition(sel);
                        if (vh != null && vh.itemView != null) {
                            vh.itemView.requestFocus();
                            return true;
                        }
                        rvCategories.requestFocus();
                        return true;
                    }
                } else if (focused != null && rvCategories != null && rvCategories.hasFocus()) {
                    if (rvGrid != null && gridAdapter.getItemCount() > 0) {
                        // Falls back to 0 when the stored position is -1 or out of range. For
                        // example, position 40 after a reload to 36 items gives 0.
                        int targetPos = (lastClickedPosition >= 0 && lastClickedPosition < gridAdapter.getItemCount()) ? lastClickedPosition : 0;
                        rvGrid.scrollToPosition(targetPos);

                        // Attempt instant focus
                        RecyclerView.ViewHolder vh = rvGrid.findViewHolderForAdapterPosition(targetPos);
                        if (vh != null && vh.itemView != null) {
                            vh.itemView.requestFocus();
                            return true;
                        }
                        // Retry focus after a short delay
                        // Retry after 50 ms, since the holder is not bound until the scroll is
                        // laid out. The event is consumed either way.
                        rvGrid.postDelayed(() -> {
                            RecyclerView.ViewHolder v2 = rvGrid.findViewHolderForAdapterPosition(targetPos);
                            if (v2 != null && v2.itemView != null) {
                                v2.itemView.requestFocus();
                            }
                        }, 50);
                        return true;
                    }
                }
            } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                if (focused != null && rvCategories != null && rvCategories.hasFocus()) {
                    // Pressing UP in category tabs redirects to search layout
                    if (etSearch != null) {
                        etSearch.requestFocus();
                        return true;
                    }
                } else if (focused != null && rvGrid != null && rvGrid.hasFocus()) {
                    // Without a layout manager the key falls through to default handling.
                    GridLayoutManager glm = (GridLayoutManager) rvGrid.getLayoutManager();
                    if (glm == null) return super.dispatchKeyEvent(event);
                    int pos = getChildAdapterPositionSafe(rvGrid, focused);
                    // If pressing UP on first row of the grid, redirect focus to selected category button
                    if (pos >= 0 && pos < glm.getSpanCount()) {
                        if (rvCategories != null) {
                            int selectedPos = categoryAdapter.getSelectedPosition();
                            RecyclerView.ViewHolder vh = rvCategories.findViewHolderForAdapterPosition(selectedPos);
                            if (vh != null && vh.itemView != null) {
                                vh.itemView.requestFocus();
                            } else {
                                rvCategories.requestFocus();
                            }
                            return true;
                        }
                    }
                }
            } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                // With text in the search box, back clears it and reloads instead of leaving. The
                // watcher schedules one more reload. A second back with an empty box reaches the
                // default handling.
                if (etSearch != null && !etSearch.getText().toString().isEmpty()) {
                    etSearch.setText("");
                    currentSearchQuery = "";
                    resetAndReload();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
