package com.norleno.catalistdigital.mobile;

/**
 * Each value names a layout resource for setContentView or LayoutInflater.inflate. All use type
 * 0x03, with entries from 0x0000 (about) to 0x0036 (what_is).
 */
public final class R$layout {
    /**
     * The value is inlined into callers at compile time, like every constant here. A renumbered
     * layout only takes effect in classes recompiled after the change; others keep inflating the
     * old number.
     */
    public static final int about = 0x7f030000;
    public static final int abs__action_bar_home = 0x7f030001;
    public static final int abs__action_bar_tab = 0x7f030002;
    public static final int abs__action_bar_tab_bar_view = 0x7f030003;
    public static final int abs__action_bar_title_item = 0x7f030004;
    public static final int abs__action_menu_item_layout = 0x7f030005;
    public static final int abs__action_menu_layout = 0x7f030006;
    public static final int abs__action_mode_bar = 0x7f030007;
    public static final int abs__action_mode_close_item = 0x7f030008;
    public static final int abs__activity_chooser_view = 0x7f030009;
    public static final int abs__activity_chooser_view_list_item = 0x7f03000a;
    public static final int abs__list_menu_item_checkbox = 0x7f03000b;
    public static final int abs__list_menu_item_icon = 0x7f03000c;
    public static final int abs__list_menu_item_radio = 0x7f03000d;
    public static final int abs__popup_menu_item_layout = 0x7f03000e;
    public static final int abs__screen_action_bar = 0x7f03000f;
    public static final int abs__screen_action_bar_overlay = 0x7f030010;
    public static final int abs__screen_simple = 0x7f030011;
    public static final int abs__screen_simple_overlay_action_mode = 0x7f030012;
    public static final int abs__search_dropdown_item_icons_2line = 0x7f030013;
    public static final int abs__search_view = 0x7f030014;
    public static final int abs__simple_dropdown_hint = 0x7f030015;
    public static final int add_bookmark_action_item = 0x7f030016;
    public static final int bookmark_list = 0x7f030017;
    public static final int bookmark_row = 0x7f030018;
    public static final int chapter_list = 0x7f030019;
    public static final int chapter_row = 0x7f03001a;
    public static final int content_details_fragment = 0x7f03001b;
    public static final int content_details_tabs = 0x7f03001c;
    public static final int create_bookmark = 0x7f03001d;
    public static final int details = 0x7f03001e;
    public static final int edit_bookmark_popup = 0x7f03001f;
    public static final int list_row = 0x7f030020;
    public static final int login = 0x7f030021;
    public static final int main = 0x7f030022;
    public static final int note = 0x7f030023;
    public static final int note_list = 0x7f030024;
    public static final int note_row = 0x7f030025;
    public static final int notifications = 0x7f030026;
    public static final int player = 0x7f030027;
    public static final int refresh_actionitem = 0x7f030028;
    public static final int settings = 0x7f030029;
    public static final int sexy_content_list = 0x7f03002a;
    public static final int sexy_content_list_fragment = 0x7f03002b;
    public static final int share_quote = 0x7f03002c;
    public static final int sherlock_spinner_dropdown_item = 0x7f03002d;
    public static final int sherlock_spinner_item = 0x7f03002e;
    public static final int sleep_timer = 0x7f03002f;
    public static final int sort_menu = 0x7f030030;
    public static final int splash = 0x7f030031;
    public static final int storage = 0x7f030032;
    public static final int tab_layout = 0x7f030033;
    public static final int title_custom = 0x7f030034;
    public static final int title_logo = 0x7f030035;
    public static final int what_is = 0x7f030036;
}
