package com.norleno.catalistdigital.mobile;

/**
 * Boolean resource IDs, type byte 0x06: 2131099648 = 0x7f060000. The abs__ entries and the ga_
 * entries share this single ID space, so their names must stay unique across both groups.
 */
public final class R$bool {
    public static final int abs__action_bar_embed_tabs = 2131099648;
    public static final int abs__action_bar_expanded_action_views_exclusive = 2131099649;
    public static final int abs__config_actionMenuItemAllCaps = 2131099650;
    public static final int abs__config_allowActionMenuItemTextWithIcon = 2131099651;
    public static final int abs__config_showMenuShortcutsWhenKeyboardPresent = 2131099652;
    public static final int abs__split_action_bar_is_narrow = 2131099653;
    /**
     * The ga_ flags come after the abs__ block, with entries 6 to 8.
     */
    public static final int ga_debug = 2131099654;
    public static final int ga_autoActivityTracking = 2131099655;
    public static final int ga_reportUncaughtExceptions = 2131099656;
}
