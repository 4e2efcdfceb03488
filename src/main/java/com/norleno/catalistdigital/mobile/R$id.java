package com.norleno.catalistdigital.mobile;

/**
 * Each field is an Android resource ID in the form 0xPPTTEEEE: package byte, type byte, then a
 * 16-bit entry index. For example, 0x7f080010 splits into package 0x7f, type 0x08 and entry
 * 0x0010, which is 16. Every field in this class uses type 0x08, so all view and menu-item IDs
 * here share one numbering space. A value must stay unique within that space.
 */
public final class R$id {
    /**
     * The value is only a lookup key. findViewById and MenuItem.getItemId compare against it, so
     * it must equal the ID recorded in the resource table shipped with the app. If the two
     * disagree, lookups return null or match the wrong view.
     */
    public static final int LinLay = 0x7f080010;
    public static final int PlayerLL = 0x7f080082;
    public static final int WV = 0x7f080011;
    /**
     * Fields are listed by name, not by value. Here 0x7f0800c0 sits above 0x7f0800bf, so the next
     * field down is not the next number. A new ID cannot be assigned by adding one to its
     * neighbour.
     */
    public static final int _10Minutes = 0x7f0800c0;
    public static final int _15Minutes = 0x7f0800c1;
    public static final int _1Hour = 0x7f0800c4;
    public static final int _2Weeks = 0x7f0800ce;
    public static final int _30Days = 0x7f0800cf;
    public static final int _30Minutes = 0x7f0800c2;
    public static final int _45Minutes = 0x7f0800c3;
    public static final int _5Minutes = 0x7f0800bf;
    public static final int _60Days = 0x7f0800d0;
    /**
     * The abs__ entries draw from the same 0x7f08 range as the app's own IDs. A clash with any
     * other field in this class would make one of the two views unreachable by ID.
     */
    public static final int abs__action_bar = 0x7f080022;
    public static final int abs__action_bar_container = 0x7f080021;
    public static final int abs__action_bar_subtitle = 0x7f080013;
    public static final int abs__action_bar_title = 0x7f080012;
    public static final int abs__action_context_bar = 0x7f080023;
    public static final int abs__action_menu_divider = 0x7f08000a;
    public static final int abs__action_menu_presenter = 0x7f08000b;
    public static final int abs__action_mode_bar = 0x7f080027;
    public static final int abs__action_mode_bar_stub = 0x7f080026;
    public static final int abs__action_mode_close_button = 0x7f080016;
    public static final int abs__activity_chooser_view_content = 0x7f080017;
    public static final int abs__checkbox = 0x7f08001e;
    public static final int abs__content = 0x7f080024;
    public static final int abs__default_activity_button = 0x7f08001a;
    public static final int abs__expand_activities_button = 0x7f080018;
    public static final int abs__home = 0x7f08000c;
    public static final int abs__icon = 0x7f08001c;
    public static final int abs__image = 0x7f080019;
    public static final int abs__imageButton = 0x7f080014;
    public static final int abs__list_item = 0x7f08001b;
    public static final int abs__progress_circular = 0x7f08000d;
    public static final int abs__progress_horizontal = 0x7f08000e;
    public static final int abs__radio = 0x7f08001f;
    public static final int abs__search_badge = 0x7f08002a;
    public static final int abs__search_bar = 0x7f080029;
    public static final int abs__search_button = 0x7f08002b;
    public static final int abs__search_close_btn = 0x7f080030;
    public static final int abs__search_edit_frame = 0x7f08002c;
    public static final int abs__search_go_btn = 0x7f080032;
    public static final int abs__search_mag_icon = 0x7f08002d;
    public static final int abs__search_plate = 0x7f08002e;
    public static final int abs__search_src_text = 0x7f08002f;
    public static final int abs__search_voice_btn = 0x7f080033;
    public static final int abs__shortcut = 0x7f080020;
    public static final int abs__split_action_bar = 0x7f080025;
    public static final int abs__submit_area = 0x7f080031;
    public static final int abs__textButton = 0x7f080015;
    public static final int abs__title = 0x7f08001d;
    public static final int abs__up = 0x7f08000f;
    /**
     * Because these are static final int constant expressions, Java copies the number into every
     * class that reads them at compile time. After a value changes, every user must be recompiled,
     * or it keeps the old number.
     */
    public static final int accountName = 0x7f080093;
    public static final int action_search = 0x7f0800da;
    public static final int addBookmarkMenuItem = 0x7f080034;
    public static final int bookmarkChapterNumber = 0x7f080038;
    public static final int bookmarkDesc = 0x7f080037;
    public static final int bookmarkName = 0x7f080035;
    public static final int bookmarkTime = 0x7f080036;
    public static final int bookmarkTitle = 0x7f080061;
    public static final int border = 0x7f08007d;
    public static final int btnFwd30 = 0x7f080088;
    public static final int btnNext = 0x7f080089;
    public static final int btnPlayPause = 0x7f080087;
    public static final int btnPrevious = 0x7f080085;
    public static final int btnRew30 = 0x7f080086;
    public static final int cancelButton = 0x7f080063;
    public static final int chapterNumber = 0x7f08003a;
    public static final int chapterRuntime = 0x7f08003b;
    public static final int checkinDeleteButton = 0x7f080046;
    public static final int checkinDeleteLayout = 0x7f080044;
    public static final int checkinDeleteMessage = 0x7f080045;
    public static final int contentListLayout = 0x7f0800a4;
    public static final int contentListTitleStrip = 0x7f0800a6;
    public static final int controlPane = 0x7f0800b4;
    public static final int controlsLayout = 0x7f08007e;
    public static final int copiesDueInText = 0x7f08003d;
    public static final int coverLayout = 0x7f080064;
    public static final int createBookmark = 0x7f080060;
    public static final int curDuration = 0x7f08008e;
    public static final int curPlayed = 0x7f08008b;
    /**
     * Constant expressions can serve as switch case labels, as in menu handling. Two fields with
     * equal values in the same switch would stop it compiling.
     */
    public static final int deleteBookmark = 0x7f0800db;
    public static final int descriptionRule = 0x7f080055;
    public static final int detailsAbridgement = 0x7f08005d;
    public static final int detailsAuthor = 0x7f08004c;
    public static final int detailsCheckoutPlayButton = 0x7f08003e;
    public static final int detailsCopyright = 0x7f080059;
    public static final int detailsCoverImage = 0x7f080049;
    public static final int detailsCoverImageContainer = 0x7f080048;
    public static final int detailsDescription = 0x7f080056;
    public static final int detailsDescriptionLabel = 0x7f080054;
    public static final int detailsDescriptionPane = 0x7f080053;
    public static final int detailsDownloadIcon = 0x7f08004e;
    public static final int detailsDownloadProgressBar = 0x7f080041;
    public static final int detailsExpirationField = 0x7f080052;
    public static final int detailsExtraInfo = 0x7f080057;
    public static final int detailsExtraInfoRule = 0x7f080058;
    public static final int detailsFragmentPager = 0x7f08005f;
    public static final int detailsGenre = 0x7f08005b;
    public static final int detailsGradeLevel = 0x7f08005c;
    public static final int detailsLaunchDate = 0x7f08005e;
    public static final int detailsMetaDataPane = 0x7f080047;
    public static final int detailsNarrator = 0x7f08004d;
    public static final int detailsPublisher = 0x7f08005a;
    public static final int detailsRuntime = 0x7f080051;
    public static final int detailsRuntimeIcon = 0x7f080050;
    public static final int detailsScrollView = 0x7f08003c;
    public static final int detailsSize = 0x7f08004f;
    public static final int detailsSubTitle = 0x7f08004b;
    public static final int detailsTitle = 0x7f08004a;
    public static final int disableHome = 0x7f080008;
    public static final int downloadStatusSnipe = 0x7f080066;
    public static final int editBookmark = 0x7f0800dc;
    public static final int edit_query = 0x7f080028;
    public static final int emptyProgress = 0x7f0800af;
    public static final int emptyText = 0x7f0800ae;
    public static final int enableHearQuotesSwitch = 0x7f08009b;
    public static final int end = 0x7f0800b3;
    public static final int endBack10 = 0x7f0800b8;
    public static final int endForward10 = 0x7f0800b9;
    public static final int endOfChapter = 0x7f0800be;
    public static final int expiredStorageOptions = 0x7f0800cc;
    public static final int expiresIn = 0x7f080073;
    public static final int expiresInIcon = 0x7f080072;
    public static final int expiresInLayout = 0x7f080071;
    public static final int feedback = 0x7f0800a1;
    public static final int hearQuotesOptionLayout = 0x7f08009a;
    public static final int homeAsUp = 0x7f080005;
    public static final int horizontalRule = 0x7f08007b;
    public static final int icon = 0x7f0800d3;
    public static final int immediately = 0x7f0800cd;
    public static final int infopane = 0x7f08008a;
    public static final int listDetailsLayout = 0x7f080067;
    public static final int listFragment = 0x7f0800ad;
    public static final int listItemAuthor = 0x7f08006a;
    public static final int listItemAvailableLic = 0x7f08006b;
    public static final int listItemDownloadIcon = 0x7f08006d;
    public static final int listItemRuntime = 0x7f080070;
    public static final int listItemRuntimeIcon = 0x7f08006f;
    public static final int listItemSize = 0x7f08006e;
    public static final int listItemSubtitle = 0x7f080069;
    public static final int listMode = 0x7f080001;
    public static final int list_sort_menu = 0x7f0800c5;
    public static final int loginButton = 0x7f080076;
    public static final int loginLogo = 0x7f0800d7;
    public static final int logoView = 0x7f0800c9;
    public static final int noAccountButton = 0x7f080077;
    /**
     * Entry indices in this class run from 0x0000 (normal) up to 0x00dc (editBookmark). The lowest
     * entries are listed here among the view IDs, in name order.
     */
    public static final int normal = 0x7f080000;
    public static final int noteBody = 0x7f08007c;
    public static final int noteDate = 0x7f080081;
    public static final int notePopup = 0x7f080079;
    public static final int noteTitle = 0x7f08007a;
    public static final int notes = 0x7f080080;
    public static final int notificationText = 0x7f080096;
    public static final int notifications = 0x7f080095;
    public static final int npArrow = 0x7f0800ac;
    public static final int npChapter = 0x7f0800ab;
    public static final int npLabel = 0x7f0800a9;
    public static final int npLayout = 0x7f0800a7;
    public static final int npThumb = 0x7f0800a8;
    public static final int npTitle = 0x7f0800aa;
    public static final int off = 0x7f0800bd;
    public static final int okButton = 0x7f08007f;
    public static final int pager = 0x7f0800a5;
    public static final int partNumber = 0x7f080039;
    public static final int pauseDownloadButton = 0x7f080043;
    public static final int playQuote = 0x7f0800b7;
    public static final int playerControlsLayout = 0x7f080084;
    public static final int playerCover = 0x7f080083;
    public static final int poweredBy = 0x7f080078;
    public static final int ppButton = 0x7f08009f;
    public static final int progressBarLayout = 0x7f08003f;
    public static final int progressDetails = 0x7f080042;
    public static final int progressDetailsLayout = 0x7f080040;
    public static final int pwdField = 0x7f080075;
    public static final int rangePane = 0x7f0800b1;
    public static final int refreshList = 0x7f080090;
    public static final int runtimeSizeLayout = 0x7f08006c;
    public static final int saveButton = 0x7f080062;
    public static final int seekBar1 = 0x7f08008c;
    public static final int settingsHearQuotesDivider = 0x7f08009c;
    public static final int settingsLayout = 0x7f080091;
    public static final int settingsLine1 = 0x7f080094;
    public static final int settingsLine2 = 0x7f080097;
    public static final int settingsLine3 = 0x7f080099;
    public static final int settingsLine5 = 0x7f08009e;
    public static final int settingsLine6 = 0x7f0800a0;
    public static final int settingsLine7 = 0x7f0800a2;
    public static final int settingsLogoutButton = 0x7f080092;
    public static final int shareQuote = 0x7f08008f;
    public static final int shareQuoteLayout = 0x7f0800b0;
    public static final int showCustom = 0x7f080007;
    public static final int showHome = 0x7f080004;
    public static final int showTitle = 0x7f080006;
    public static final int sleepTimerLayout = 0x7f0800bb;
    public static final int sleepTimerOptions = 0x7f0800bc;
    public static final int sort_by_author = 0x7f0800c7;
    public static final int sort_by_title = 0x7f0800c6;
    public static final int splashLayout = 0x7f0800c8;
    public static final int start = 0x7f0800b2;
    public static final int startBack10 = 0x7f0800b5;
    public static final int startForward10 = 0x7f0800b6;
    public static final int storage = 0x7f080098;
    public static final int storageOptionHeader = 0x7f0800cb;
    public static final int storageOptionMsg = 0x7f0800ca;
    public static final int submitQuoteButton = 0x7f0800ba;
    public static final int tabIcon = 0x7f0800d1;
    public static final int tabMode = 0x7f080002;
    public static final int textView = 0x7f0800d2;
    public static final int thumbnail = 0x7f080065;
    public static final int timer = 0x7f08008d;
    public static final int title = 0x7f080068;
    public static final int titleAuthor = 0x7f0800d5;
    public static final int titleLogo = 0x7f0800d6;
    public static final int titleTitle = 0x7f0800d4;
    public static final int tosButton = 0x7f08009d;
    public static final int uidField = 0x7f080074;
    public static final int useLogo = 0x7f080003;
    public static final int versionLabel = 0x7f0800a3;
    public static final int whatIsEmailButton = 0x7f0800d9;
    public static final int whatIsText = 0x7f0800d8;
    public static final int wrap_content = 0x7f080009;
}
