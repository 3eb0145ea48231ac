package com.jalvomex.myno.feedpak;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_logo = 2131230840;
        public static int bg_badge_cinema = 2131230843;
        public static int bg_badge_live = 2131230844;
        public static int bg_badge_speed = 2131230845;
        public static int bg_btn_action_series = 2131230846;
        public static int bg_btn_action_speed = 2131230847;
        public static int bg_btn_action_tv = 2131230848;
        public static int bg_btn_telegram_dismiss = 2131230849;
        public static int bg_btn_telegram_join = 2131230850;
        public static int bg_card_channel = 2131230851;
        public static int bg_card_movies = 2131230852;
        public static int bg_card_movies_modern = 2131230853;
        public static int bg_card_series = 2131230854;
        public static int bg_card_series_modern = 2131230855;
        public static int bg_card_speed = 2131230856;
        public static int bg_card_speed_modern = 2131230857;
        public static int bg_card_tv = 2131230858;
        public static int bg_card_tv_modern = 2131230859;
        public static int bg_category_chip = 2131230860;
        public static int bg_category_row = 2131230861;
        public static int bg_channel_number_hud = 2131230862;
        public static int bg_channel_row = 2131230863;
        public static int bg_cinema_hall = 2131230864;
        public static int bg_count_badge = 2131230865;
        public static int bg_dialog_glass = 2131230866;
        public static int bg_dot_live = 2131230867;
        public static int bg_glass_badge = 2131230868;
        public static int bg_home_circle_movies = 2131230869;
        public static int bg_home_circle_series = 2131230870;
        public static int bg_home_circle_tv = 2131230871;
        public static int bg_hud_banner = 2131230872;
        public static int bg_icon_bubble_movies = 2131230873;
        public static int bg_icon_bubble_series = 2131230874;
        public static int bg_icon_bubble_speed = 2131230875;
        public static int bg_icon_bubble_tv = 2131230876;
        public static int bg_iptv_sidebar = 2131230877;
        public static int bg_player_control_btn = 2131230878;
        public static int bg_player_play_pause = 2131230879;
        public static int bg_poster_card = 2131230880;
        public static int bg_quick_channel_item = 2131230881;
        public static int bg_search_bar = 2131230882;
        public static int bg_splash_circle = 2131230883;
        public static int bg_splash_progress = 2131230884;
        public static int bg_telegram_btn = 2131230885;
        public static int bg_telegram_icon_glow = 2131230886;
        public static int bg_tv_action_btn = 2131230887;
        public static int bg_tv_focus_border = 2131230888;
        public static int gradient_bottom_shadow = 2131231058;
        public static int gradient_top_shadow = 2131231059;
        public static int ic_aspect_ratio = 2131231061;
        public static int ic_audiotrack = 2131231062;
        public static int ic_back = 2131231065;
        public static int ic_cat_badge = 2131231072;
        public static int ic_channels_list = 2131231073;
        public static int ic_download = 2131231079;
        public static int ic_episodes_list = 2131231080;
        public static int ic_favorite_border = 2131231083;
        public static int ic_favorite_filled = 2131231084;
        public static int ic_folder = 2131231085;
        public static int ic_forward_10 = 2131231086;
        public static int ic_fullscreen = 2131231087;
        public static int ic_fullscreen_exit = 2131231088;
        public static int ic_launcher_background = 2131231122;
        public static int ic_launcher_foreground = 2131231123;
        public static int ic_movies = 2131231133;
        public static int ic_next = 2131231270;
        public static int ic_palette = 2131231271;
        public static int ic_pause = 2131231272;
        public static int ic_play = 2131231273;
        public static int ic_prev = 2131231274;
        public static int ic_refresh = 2131231275;
        public static int ic_replay_10 = 2131231276;
        public static int ic_screen_rotation = 2131231277;
        public static int ic_search = 2131231278;
        public static int ic_series = 2131231280;
        public static int ic_settings = 2131231281;
        public static int ic_speed = 2131231282;
        public static int ic_subtitles = 2131231283;
        public static int ic_telegram = 2131231284;
        public static int ic_tv_live = 2131231285;
        public static int ic_tv_placeholder = 2131231286;
        public static int ic_volume_up = 2131231296;
        public static int ic_weather = 2131231297;
        public static int tv_banner = 2131231454;

        private drawable() {
        }
    }

    public static final class color {
        public static int accent_favorite = 2131099673;
        public static int accent_primary = 2131099676;
        public static int accent_primary_dark = 2131099677;
        public static int accent_primary_light = 2131099678;
        public static int accent_teal = 2131099679;
        public static int bg_card = 2131099686;
        public static int bg_card_focused = 2131099687;
        public static int bg_card_selected = 2131099688;
        public static int bg_chip_active = 2131099689;
        public static int bg_chip_inactive = 2131099690;
        public static int bg_dark = 2131099691;
        public static int bg_surface = 2131099692;
        public static int gold_accent = 2131099793;
        public static int player_overlay = 2131100641;
        public static int player_overlay_light = 2131100642;
        public static int stroke_card = 2131100657;
        public static int stroke_focused = 2131100658;
        public static int telegram_color = 2131100665;
        public static int text_muted = 2131100666;
        public static int text_on_accent = 2131100667;
        public static int text_primary = 2131100668;
        public static int text_secondary = 2131100669;

        private color() {
        }
    }

    public static final class font {
        public static int app_font = 2131296256;
        public static int sf_pro_bold = 2131296258;
        public static int sf_pro_regular = 2131296259;

        private font() {
        }
    }

    public static final class id {
        public static int bottomInfoBar = 2131361907;
        public static int bottomTextClock = 2131361908;
        public static int btnApplyFontScale = 2131361913;
        public static int btnAspectRatio = 2131361914;
        public static int btnBack = 2131361915;
        public static int btnBottomFavorite = 2131361916;
        public static int btnCloseDownloads = 2131361917;
        public static int btnCloseQuickDrawer = 2131361918;
        public static int btnCloseSettings = 2131361919;
        public static int btnDeleteDownloaded = 2131361920;
        public static int btnDetailBack = 2131361921;
        public static int btnDetailDownload = 2131361922;
        public static int btnDetailFavorite = 2131361923;
        public static int btnDetailWatch = 2131361924;
        public static int btnEpisodesSheet = 2131361925;
        public static int btnFontMinus = 2131361926;
        public static int btnFontPlus = 2131361927;
        public static int btnGlobalRetry = 2131361928;
        public static int btnHeaderSettings = 2131361929;
        public static int btnHeaderTelegram = 2131361930;
        public static int btnLangArabic = 2131361931;
        public static int btnLangEnglish = 2131361932;
        public static int btnLangFrench = 2131361933;
        public static int btnLangKurdish = 2131361934;
        public static int btnLangPersian = 2131361935;
        public static int btnLangSpanish = 2131361936;
        public static int btnNextChannel = 2131361937;
        public static int btnPlayDownloaded = 2131361938;
        public static int btnPlayerBack = 2131361939;
        public static int btnPlayerFavorite = 2131361940;
        public static int btnPlayerPlayPause = 2131361941;
        public static int btnPlayerRetry = 2131361942;
        public static int btnPlayerRotate = 2131361943;
        public static int btnPrevChannel = 2131361944;
        public static int btnQuickChannels = 2131361945;
        public static int btnRefresh = 2131361946;
        public static int btnRotateOrientation = 2131361947;
        public static int btnSearch = 2131361948;
        public static int btnSearchClear = 2131361949;
        public static int btnSearchClose = 2131361950;
        public static int btnSettingDownloads = 2131361951;
        public static int btnSettingIphoneFont = 2131361952;
        public static int btnSettingSpeedTest = 2131361953;
        public static int btnSettingTheme = 2131361954;
        public static int btnSpeedClose = 2131361955;
        public static int btnSpeedRestart = 2131361956;
        public static int btnTelegram = 2131361957;
        public static int btnTelegramDismiss = 2131361958;
        public static int btnTelegramJoin = 2131361959;
        public static int btnThemeApply = 2131361960;
        public static int btnThemeClose = 2131361961;
        public static int btnUpdateAction = 2131361962;
        public static int btnUpdateDismiss = 2131361963;
        public static int btnVodAudioTrack = 2131361964;
        public static int btnVodBack = 2131361965;
        public static int btnVodClearSearch = 2131361966;
        public static int btnVodPlayerAspect = 2131361967;
        public static int btnVodPlayerBack = 2131361968;
        public static int btnVodRetry = 2131361969;
        public static int btnVodSubtitles = 2131361970;
        public static int btnVodVolume = 2131361971;
        public static int cardChannel = 2131361983;
        public static int cardLiveTv = 2131361984;
        public static int cardMovies = 2131361985;
        public static int cardQuickChannel = 2131361986;
        public static int cardSeries = 2131361987;
        public static int categoryItemContainer = 2131362003;
        public static int etSearchQuery = 2131362089;
        public static int etVodSearch = 2131362090;
        public static int exo_duration = 2131362104;
        public static int exo_ffwd = 2131362108;
        public static int exo_playback_speed = 2131362122;
        public static int exo_position = 2131362123;
        public static int exo_progress = 2131362125;
        public static int exo_rew = 2131362128;
        public static int globalBuffering = 2131362167;
        public static int homeMainContent = 2131362180;
        public static int homeSplashOverlay = 2131362181;
        public static int homeSplashProgressBar = 2131362182;
        public static int ivBackgroundCinema = 2131362203;
        public static int ivBottomLogo = 2131362204;
        public static int ivCategoryIcon = 2131362205;
        public static int ivChannelFav = 2131362206;
        public static int ivChannelLogo = 2131362207;
        public static int ivDetailBackdrop = 2131362208;
        public static int ivDetailPoster = 2131362209;
        public static int ivEpisodeDownload = 2131362210;
        public static int ivHomeSplashLogo = 2131362211;
        public static int ivIphoneFontCheck = 2131362212;
        public static int ivPlayerLogo = 2131362213;
        public static int ivQuickLogo = 2131362214;
        public static int ivSplashLogo = 2131362215;
        public static int ivVodPoster = 2131362216;
        public static int layoutChannelNumberHud = 2131362221;
        public static int layoutControls = 2131362222;
        public static int layoutDetailActions = 2131362223;
        public static int layoutDetailSeries = 2131362224;
        public static int layoutDownloadProgress = 2131362225;
        public static int layoutGlobalError = 2131362226;
        public static int layoutHomeWeather = 2131362227;
        public static int layoutOverlays = 2131362228;
        public static int layoutPlayerError = 2131362229;
        public static int layoutQuickDrawer = 2131362230;
        public static int layoutSectionsContainer = 2131362231;
        public static int layoutSeekIndicator = 2131362232;
        public static int layoutThemeItem = 2131362233;
        public static int layoutVodEmpty = 2131362234;
        public static int leftCategoriesPanel = 2131362236;
        public static int leftIptvPanel = 2131362237;
        public static int pbDetailLoading = 2131362426;
        public static int pbDownloadProgress = 2131362427;
        public static int pbSpeedProgress = 2131362428;
        public static int pbVodLoading = 2131362429;
        public static int pbVodPlayerLoading = 2131362430;
        public static int phoneDetailsContainer = 2131362433;
        public static int playerBottomBar = 2131362435;
        public static int playerBuffering = 2131362436;
        public static int playerContainer = 2131362437;
        public static int playerRoot = 2131362438;
        public static int playerTopBar = 2131362439;
        public static int playerView = 2131362440;
        public static int rbThemeSelected = 2131362450;
        public static int rightChannelsPanel = 2131362456;
        public static int rightControlsPanel = 2131362457;
        public static int rootContainer = 2131362461;
        public static int rvCategories = 2131362464;
        public static int rvChannels = 2131362465;
        public static int rvDetailEpisodes = 2131362466;
        public static int rvDetailSeasons = 2131362467;
        public static int rvDownloadsList = 2131362468;
        public static int rvQuickChannels = 2131362469;
        public static int rvSearchResults = 2131362470;
        public static int rvThemes = 2131362471;
        public static int rvVodCategories = 2131362472;
        public static int rvVodGrid = 2131362473;
        public static int scrimDismissArea = 2131362479;
        public static int scrollDetail = 2131362481;
        public static int splashOverlay = 2131362519;
        public static int splashProgressBar = 2131362520;
        public static int tvAspectRatio = 2131362607;
        public static int tvBottomCategory = 2131362608;
        public static int tvBottomChannelName = 2131362609;
        public static int tvBottomResolution = 2131362610;
        public static int tvCategoryIndex = 2131362611;
        public static int tvCategoryName = 2131362612;
        public static int tvChannelIndex = 2131362613;
        public static int tvChannelName = 2131362614;
        public static int tvChannelNumberInput = 2131362615;
        public static int tvCurrentThemeName = 2131362616;
        public static int tvDetailGenre = 2131362617;
        public static int tvDetailHeader = 2131362618;
        public static int tvDetailQuality = 2131362619;
        public static int tvDetailStory = 2131362620;
        public static int tvDetailTitle = 2131362621;
        public static int tvDetailYear = 2131362622;
        public static int tvDownloadDetails = 2131362623;
        public static int tvDownloadProgressDetail = 2131362624;
        public static int tvDownloadStatus = 2131362625;
        public static int tvDownloadTitle = 2131362626;
        public static int tvDownloadsCount = 2131362627;
        public static int tvEmpty = 2131362628;
        public static int tvEmptyDownloads = 2131362629;
        public static int tvEpisodeNumber = 2131362630;
        public static int tvFontScaleValue = 2131362631;
        public static int tvGlobalErrorMessage = 2131362632;
        public static int tvHeaderSettings = 2131362633;
        public static int tvHomeClock = 2131362634;
        public static int tvHomeDate = 2131362635;
        public static int tvHomeSplashPercent = 2131362636;
        public static int tvHomeSplashStatus = 2131362637;
        public static int tvHomeWeather = 2131362638;
        public static int tvIphoneFontStatus = 2131362639;
        public static int tvPlayerCategory = 2131362640;
        public static int tvPlayerChannelName = 2131362641;
        public static int tvPlayerError = 2131362642;
        public static int tvQuickName = 2131362643;
        public static int tvSearchEmpty = 2131362644;
        public static int tvSearchResultsCount = 2131362645;
        public static int tvSeekIndicator = 2131362646;
        public static int tvSpeedPing = 2131362647;
        public static int tvSpeedRating = 2131362648;
        public static int tvSpeedValue = 2131362649;
        public static int tvSplashPercent = 2131362650;
        public static int tvSplashStatus = 2131362651;
        public static int tvTelegramMessage = 2131362652;
        public static int tvThemeDesc = 2131362653;
        public static int tvThemeName = 2131362654;
        public static int tvUpdateMessage = 2131362655;
        public static int tvUpdateTitle = 2131362656;
        public static int tvUpdateVersionInfo = 2131362657;
        public static int tvVodBadge = 2131362658;
        public static int tvVodEmptyMsg = 2131362659;
        public static int tvVodPlayerTitle = 2131362660;
        public static int tvVodQuality = 2131362661;
        public static int tvVodSectionTitle = 2131362662;
        public static int tvVodTitle = 2131362663;
        public static int tvVodYear = 2131362664;
        public static int viewThemeSwatch = 2131362673;
        public static int vodExoPlayerView = 2131362682;
        public static int vodPlayerRoot = 2131362683;
        public static int vodTopHud = 2131362684;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_home = 2131558428;
        public static int activity_live_tv = 2131558429;
        public static int activity_live_tv_phone = 2131558430;
        public static int activity_main = 2131558431;
        public static int activity_player = 2131558432;
        public static int activity_vod = 2131558433;
        public static int activity_vod_detail = 2131558434;
        public static int activity_vod_player = 2131558435;
        public static int dialog_app_update = 2131558458;
        public static int dialog_channel_search = 2131558459;
        public static int dialog_downloads = 2131558460;
        public static int dialog_settings = 2131558461;
        public static int dialog_speed_test = 2131558462;
        public static int dialog_telegram = 2131558463;
        public static int dialog_theme = 2131558464;
        public static int item_category = 2131558477;
        public static int item_channel = 2131558478;
        public static int item_download = 2131558479;
        public static int item_player_channel = 2131558480;
        public static int item_theme_palette = 2131558481;
        public static int item_vod_card = 2131558482;
        public static int item_vod_category_tab = 2131558483;
        public static int item_vod_episode = 2131558484;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int added_to_favorites = 2131820571;
        public static int app_name = 2131820573;
        public static int aspect_16_9 = 2131820575;
        public static int aspect_4_3 = 2131820576;
        public static int aspect_fill = 2131820577;
        public static int aspect_fit = 2131820578;
        public static int aspect_ratio = 2131820579;
        public static int aspect_zoom = 2131820580;
        public static int baghdad_weather = 2131820582;
        public static int btn_close = 2131820588;
        public static int btn_download = 2131820589;
        public static int btn_favorite = 2131820590;
        public static int btn_join = 2131820591;
        public static int btn_settings = 2131820592;
        public static int btn_telegram = 2131820593;
        public static int card_live_tv = 2131820601;
        public static int card_movies = 2131820602;
        public static int card_series = 2131820603;
        public static int category_all = 2131820649;
        public static int category_favorites = 2131820650;
        public static int channels_count = 2131820651;
        public static int error_loading = 2131820677;
        public static int font_huge = 2131820735;
        public static int font_large = 2131820736;
        public static int font_normal = 2131820737;
        public static int font_scale_apply = 2131820738;
        public static int font_scale_desc = 2131820739;
        public static int font_scale_minus = 2131820740;
        public static int font_scale_plus = 2131820741;
        public static int font_small = 2131820742;
        public static int home_footer = 2131820744;
        public static int home_subtitle = 2131820745;
        public static int join_telegram = 2131820749;
        public static int loading_channels = 2131820750;
        public static int no_channels_found = 2131820899;
        public static int no_downloads_found = 2131820900;
        public static int no_favorites_found = 2131820901;
        public static int quick_channels = 2131820907;
        public static int removed_from_favorites = 2131820908;
        public static int retry = 2131820909;
        public static int search_hint = 2131820910;
        public static int section_live_tv = 2131820915;
        public static int section_movies = 2131820916;
        public static int section_series = 2131820917;
        public static int security_tamper_detected = 2131820918;
        public static int security_threat_detected = 2131820919;
        public static int settings_downloads = 2131820920;
        public static int settings_downloads_desc = 2131820921;
        public static int settings_font_iphone = 2131820922;
        public static int settings_font_size = 2131820923;
        public static int settings_iphone_font_desc = 2131820924;
        public static int settings_iphone_font_disabled = 2131820925;
        public static int settings_language = 2131820926;
        public static int settings_speed_test = 2131820927;
        public static int settings_speed_test_desc = 2131820928;
        public static int settings_theme = 2131820929;
        public static int settings_title = 2131820930;
        public static int speed_test_title = 2131820933;
        public static int splash_complete = 2131820934;
        public static int splash_connecting_m3u = 2131820935;
        public static int splash_loading_second = 2131820936;
        public static int splash_preparing = 2131820937;
        public static int stream_reconnecting = 2131820939;
        public static int telegram_channel_title = 2131820940;
        public static int telegram_dialog_msg = 2131820941;
        public static int weather_loading = 2131820942;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int Base_AppTheme = 2131886097;
        public static int Theme_Feedpak_Fullscreen = 2131886757;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017159;

        private xml() {
        }
    }
}
