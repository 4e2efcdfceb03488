package com.norleno.catalistdigital.mobile;

/**
 * Theme attribute IDs, all of type byte 0x01; background is 2130771968 = 0x7f010000, the first
 * entry. The values are not in name order because IDs follow the order in which the resource
 * compiler assigns them, so sorting or renaming fields by hand would not change what a value
 * refers to. These numbers can shift whenever resources are added or removed, so they should never
 * be stored or sent off the device. They are compile-time constants, so any class compiled against
 * an older copy keeps the old numbers inlined until it is rebuilt.
 */
public final class R$attr {
    /**
     * These entries all share one contiguous block of indices. Whoever reads an attribute array
     * has to use the matching index, not the position of the field in this class.
     */
    public static final int actionBarDivider = 2130772007;
    public static final int actionBarItemBackground = 2130772008;
    public static final int actionBarSize = 2130772006;
    public static final int actionBarSplitStyle = 2130772004;
    public static final int actionBarStyle = 2130772003;
    public static final int actionBarTabBarStyle = 2130772000;
    public static final int actionBarTabStyle = 2130771999;
    public static final int actionBarTabTextStyle = 2130772001;
    public static final int actionBarWidgetTheme = 2130772005;
    public static final int actionButtonStyle = 2130772051;
    public static final int actionDropDownStyle = 2130772050;
    public static final int actionMenuTextAppearance = 2130772009;
    public static final int actionMenuTextColor = 2130772010;
    public static final int actionModeBackground = 2130772013;
    public static final int actionModeCloseButtonStyle = 2130772012;
    public static final int actionModeCloseDrawable = 2130772015;
    public static final int actionModePopupWindowStyle = 2130772017;
    public static final int actionModeShareDrawable = 2130772016;
    public static final int actionModeSplitBackground = 2130772014;
    public static final int actionModeStyle = 2130772011;
    public static final int actionOverflowButtonStyle = 2130772002;
    public static final int actionSpinnerItemStyle = 2130772056;
    public static final int activatedBackgroundIndicator = 2130772064;
    public static final int activityChooserViewStyle = 2130772063;
    /**
     * Entry index 0 of the attribute type. Hand-written IDs must not collide with this 0x7f01
     * range.
     */
    public static final int background = 2130771968;
    public static final int backgroundSplit = 2130771969;
    public static final int backgroundStacked = 2130771980;
    public static final int buttonStyleSmall = 2130772018;
    public static final int customNavigationLayout = 2130771981;
    public static final int displayOptions = 2130771975;
    public static final int divider = 2130771970;
    public static final int dividerVertical = 2130772049;
    public static final int dropDownHintAppearance = 2130772065;
    public static final int dropDownListViewStyle = 2130772053;
    public static final int dropdownListPreferredItemHeight = 2130772055;
    public static final int endPosition = 2130772067;
    public static final int expandActivityOverflowButtonDrawable = 2130771988;
    public static final int headerBackground = 2130771992;
    public static final int height = 2130771971;
    public static final int homeAsUpIndicator = 2130772052;
    public static final int homeLayout = 2130771982;
    public static final int horizontalDivider = 2130771990;
    public static final int icon = 2130771978;
    public static final int iconifiedByDefault = 2130771997;
    public static final int indeterminateProgressStyle = 2130771984;
    public static final int initialActivityCount = 2130771987;
    public static final int itemBackground = 2130771993;
    public static final int itemIconDisabledAlpha = 2130771995;
    public static final int itemPadding = 2130771986;
    public static final int itemTextAppearance = 2130771989;
    public static final int listPopupWindowStyle = 2130772062;
    public static final int listPreferredItemHeightSmall = 2130772043;
    public static final int listPreferredItemPaddingLeft = 2130772044;
    public static final int listPreferredItemPaddingRight = 2130772045;
    public static final int logo = 2130771979;
    public static final int navigationMode = 2130771974;
    public static final int popupMenuStyle = 2130772054;
    public static final int preserveIconSpacing = 2130771996;
    public static final int progressBarPadding = 2130771985;
    public static final int progressBarStyle = 2130771983;
    public static final int queryHint = 2130771998;
    public static final int searchAutoCompleteTextView = 2130772029;
    public static final int searchDropdownBackground = 2130772030;
    public static final int searchResultListItemHeight = 2130772040;
    public static final int searchViewCloseIcon = 2130772031;
    public static final int searchViewEditQuery = 2130772035;
    public static final int searchViewEditQueryBackground = 2130772036;
    public static final int searchViewGoIcon = 2130772032;
    public static final int searchViewSearchIcon = 2130772033;
    public static final int searchViewTextField = 2130772037;
    public static final int searchViewTextFieldRight = 2130772038;
    public static final int searchViewVoiceIcon = 2130772034;
    public static final int selectableItemBackground = 2130772019;
    public static final int spinnerDropDownItemStyle = 2130772028;
    public static final int spinnerItemStyle = 2130772027;
    public static final int startPosition = 2130772066;
    public static final int subtitle = 2130771977;
    public static final int subtitleTextStyle = 2130771972;
    public static final int textAppearanceLargePopupMenu = 2130772021;
    public static final int textAppearanceListItemSmall = 2130772046;
    public static final int textAppearanceSearchResultSubtitle = 2130772042;
    public static final int textAppearanceSearchResultTitle = 2130772041;
    public static final int textAppearanceSmall = 2130772023;
    public static final int textAppearanceSmallPopupMenu = 2130772022;
    public static final int textColorPrimary = 2130772024;
    public static final int textColorPrimaryDisableOnly = 2130772025;
    public static final int textColorPrimaryInverse = 2130772026;
    public static final int textColorSearchUrl = 2130772039;
    public static final int title = 2130771976;
    public static final int titleTextStyle = 2130771973;
    public static final int verticalDivider = 2130771991;
    public static final int windowActionBar = 2130772058;
    public static final int windowActionBarOverlay = 2130772059;
    public static final int windowActionModeOverlay = 2130772060;
    public static final int windowAnimationStyle = 2130771994;
    public static final int windowContentOverlay = 2130772020;
    public static final int windowMinWidthMajor = 2130772047;
    public static final int windowMinWidthMinor = 2130772048;
    public static final int windowNoTitle = 2130772057;
    public static final int windowSplitActionBar = 2130772061;
}
