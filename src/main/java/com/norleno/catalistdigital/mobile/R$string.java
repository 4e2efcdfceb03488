package com.norleno.catalistdigital.mobile;

/**
 * Each value is a key for a string resource of type 0x05, not the text. The text comes from
 * Context.getString or Resources.getString at run time, so it can vary with configuration while
 * the key stays fixed.
 */
public final class R$string {
    /**
     * The upper-case URL fields hold resource IDs, not addresses. Concatenating the field itself
     * yields a decimal number rather than a URL. For example, 0x7f05007d is entry 0x7d, which is
     * 125.
     */
    public static final int BASE_URL = 0x7f05007d;
    public static final int CHECKIN_ALL_URL = 0x7f050086;
    public static final int CHECKIN_URL = 0x7f050085;
    public static final int CHECKOUT_URL = 0x7f050087;
    public static final int CHECK_CONTENT_URL = 0x7f050083;
    public static final int CONTENT_URL = 0x7f05007c;
    public static final int CREATE_ACCOUNT_URL = 0x7f050082;
    public static final int DEMO_LIST_URL = 0x7f050080;
    public static final int EDIT_PROFILE_URL = 0x7f050084;
    public static final int FORGOT_PASSWORD_URL = 0x7f050081;
    public static final int HEARQUOTE_CREATE_URL = 0x7f05007b;
    public static final int LOGIN_URL = 0x7f05007e;
    /**
     * The MR_IMAGE_*_PARAMS keys are separate entries, 0x8a through 0x8d. Code picks one key per
     * screen or density and resolves each with getString on its own.
     */
    public static final int MR_IMAGE_CONTENT_DETAILS_PARAMS = 0x7f05008a;
    public static final int MR_IMAGE_CONTENT_LIST_PARAMS = 0x7f050089;
    public static final int MR_IMAGE_COVER_BASE = 0x7f05007a;
    public static final int MR_IMAGE_PLAYER_PARAMS = 0x7f05008b;
    public static final int MR_IMAGE_PLAYER_PARAMS_XHIGH = 0x7f05008c;
    public static final int MR_IMAGE_PLAYER_PARAMS_XXHIGH = 0x7f05008d;
    public static final int MY_LIST_URL = 0x7f05007f;
    public static final int abs__action_bar_home_description = 0x7f050003;
    public static final int abs__action_bar_up_description = 0x7f050004;
    public static final int abs__action_menu_overflow_description = 0x7f050005;
    public static final int abs__action_mode_done = 0x7f050006;
    public static final int abs__activity_chooser_view_see_all = 0x7f050007;
    public static final int abs__activitychooserview_choose_application = 0x7f050008;
    public static final int abs__searchview_description_clear = 0x7f050009;
    public static final int abs__searchview_description_query = 0x7f05000a;
    public static final int abs__searchview_description_search = 0x7f05000b;
    public static final int abs__searchview_description_submit = 0x7f05000c;
    public static final int abs__searchview_description_voice = 0x7f05000d;
    public static final int abs__shareactionprovider_share_with = 0x7f05000e;
    public static final int abs__shareactionprovider_share_with_application = 0x7f05000f;
    public static final int addNoteMenuLabel = 0x7f050047;
    public static final int allFieldsRequiredMessage = 0x7f050055;
    /**
     * Literal string fields are compile-time constants. Code holding an older copy of this number
     * reads whatever string now sits at that entry, with no error raised.
     */
    public static final int analyticsId = 0x7f050078;
    public static final int appName = 0x7f050019;
    public static final int appShortName = 0x7f05001a;
    public static final int app_name = 0x7f050002;
    public static final int bookmarkDescriptionHint = 0x7f050068;
    public static final int bookmarkOptionMenuLabel = 0x7f050046;
    public static final int bookmarkTitleHint = 0x7f050067;
    public static final int bufferingMessage = 0x7f05005e;
    public static final int bugsenseId = 0x7f050079;
    public static final int buildNumber = 0x7f050077;
    public static final int cancelButtonLabel = 0x7f050042;
    public static final int catalogListLabel = 0x7f05003c;
    public static final int checkinButtonText = 0x7f050038;
    public static final int checkinConfirmMsg = 0x7f050063;
    public static final int checkinConfirmTitle = 0x7f050062;
    public static final int checkinEarlyMessage = 0x7f050061;
    public static final int checkingInMessage = 0x7f050060;
    public static final int checkingOutMessage = 0x7f05005f;
    public static final int checkoutButtonText = 0x7f050037;
    /**
     * Field names follow resource names, which allow only Java identifier characters. Here
     * underscores stand where the names of the activity classes carry dots.
     */
    public static final int com_norleno_catalistdigital_mobile_LoginActivity = 0x7f050013;
    public static final int com_norleno_catalistdigital_mobile_SettingsActivity = 0x7f050016;
    public static final int com_norleno_catalistdigital_mobile_SexyTabbedContentListActivity = 0x7f050014;
    public static final int com_norleno_catalistdigital_mobile_TabbedContentDetailsActivity = 0x7f050015;
    public static final int com_norleno_catalistdigital_mobile_WhatIsActivity = 0x7f050017;
    public static final int com_norleno_catalistdigital_mobile_audio_PlayerActivity = 0x7f050018;
    public static final int confirmPwdLabel = 0x7f05002a;
    public static final int contentCoverArtDescription = 0x7f050054;
    public static final int createAccountTitle = 0x7f05001e;
    public static final int deleteButtonText = 0x7f050039;
    public static final int demoButtonText = 0x7f050028;
    public static final int descriptionLabelText = 0x7f050033;
    public static final int detailsExtraInfoLabelText = 0x7f050034;
    public static final int editNoteLabel = 0x7f050059;
    /**
     * Listed by name rather than value. Entry 0x5a sits between 0x59 and 0x57, so neighbouring
     * fields are not consecutive numbers.
     */
    public static final int elevenMsg = 0x7f05005a;
    public static final int emailAddressRequiredMessage = 0x7f050057;
    public static final int enableHearQuotesOption = 0x7f050088;
    public static final int errorMissingChapter = 0x7f050053;
    public static final int errorMissingChapters = 0x7f050052;
    public static final int errorMissingContent = 0x7f050051;
    public static final int errorPlayingAudio = 0x7f05004f;
    public static final int errorUnknownRequest = 0x7f050050;
    public static final int expiredStorageMsg = 0x7f050065;
    public static final int expiredStorageOptionHeader = 0x7f050066;
    public static final int ga_appName = 0x7f050011;
    public static final int ga_appVersion = 0x7f050012;
    public static final int ga_trackingId = 0x7f050010;
    public static final int hello = 0x7f050000;
    public static final int hideUnavailableMenuLabel = 0x7f050048;
    public static final int lib_name = 0x7f050001;
    public static final int listTitle = 0x7f05001b;
    public static final int listenResumeButtonText = 0x7f05003a;
    public static final int loggingInMessage = 0x7f05005c;
    public static final int loggingOutMessage = 0x7f05005d;
    public static final int loginButtonText = 0x7f050025;
    public static final int loginForgotPwdLinkText = 0x7f05002f;
    public static final int loginPwdFieldHint = 0x7f05002e;
    public static final int loginTitle = 0x7f05001c;
    public static final int loginUidFieldHint = 0x7f05002d;
    public static final int logoImageDescription = 0x7f05002c;
    public static final int myListLabel = 0x7f05003d;
    public static final int newNoteLabel = 0x7f050058;
    public static final int noAccountButtonText = 0x7f050026;
    public static final int noEmailAppMsg = 0x7f05006d;
    public static final int nowPlayingMenuLabel = 0x7f05004c;
    public static final int okButtonLabel = 0x7f050040;
    public static final int passwordEmailedMessage = 0x7f050056;
    public static final int pauseDownloadDesc = 0x7f05003b;
    public static final int playButtonText = 0x7f050036;
    public static final int playerTitle = 0x7f05001d;
    public static final int poweredByText = 0x7f05001f;
    public static final int pwdLabel = 0x7f050021;
    public static final int refreshOptionMenuLabel = 0x7f050045;
    public static final int regButtonText = 0x7f050032;
    public static final int regConfirmPwdFieldHint = 0x7f050030;
    public static final int regSecurityQuestionAnswerFieldHint = 0x7f050031;
    public static final int registerButtonText = 0x7f050027;
    public static final int registrationLinkText = 0x7f050029;
    public static final int reverseSortOptionMenuLabel = 0x7f05004d;
    public static final int searchHint = 0x7f05005b;
    public static final int searchOptionMenuLabel = 0x7f05004a;
    public static final int settingsOptionMenuLabel = 0x7f05004b;
    public static final int shareHearQuote = 0x7f050043;
    public static final int shareQuoteButtonText = 0x7f050035;
    public static final int showUnavailableMenuLabel = 0x7f050049;
    public static final int sleep10 = 0x7f050071;
    public static final int sleep15 = 0x7f050072;
    public static final int sleep30 = 0x7f050073;
    public static final int sleep45 = 0x7f050074;
    /**
     * sleep5 (0x70) sorts after sleep45 by name, yet it has the lowest value of the sleep entries.
     * Code must not assume numeric order follows the list.
     */
    public static final int sleep5 = 0x7f050070;
    public static final int sleep60 = 0x7f050075;
    public static final int sleepEndOfChapter = 0x7f05006f;
    public static final int sleepOff = 0x7f05006e;
    public static final int sleepTimerMenuLabel = 0x7f05004e;
    public static final int sortByAuthorLabel = 0x7f05003f;
    public static final int sortByTitleLabel = 0x7f05003e;
    public static final int sortOptionMenuLabel = 0x7f050044;
    public static final int splashImageDescription = 0x7f05002b;
    public static final int startButtonLabel = 0x7f050041;
    public static final int uidLabel = 0x7f050020;
    public static final int versionText = 0x7f050076;
    public static final int welcomeButtonText = 0x7f050024;
    public static final int welcomeTextLine1 = 0x7f050022;
    public static final int welcomeTextLine2 = 0x7f050023;
    public static final int whatIsEmailAddress = 0x7f05006b;
    public static final int whatIsEmailChooserTitle = 0x7f05006c;
    public static final int whatIsEmailSubject = 0x7f05006a;
    public static final int whatIsText = 0x7f050069;
    public static final int willBeDeletedMessage = 0x7f050064;
}
