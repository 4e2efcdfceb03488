package com.norleno.catalistdigital.mobile;

/**
 * Color resource IDs, type byte 0x07: 2131165184 = 0x7f070000. The entry indices are not grouped
 * by name prefix. For example, the abs__primary_text entries are 38 to 41 and come after the app
 * colors at 6 to 37. Code must therefore refer to a color by its field and never compute one ID
 * from another.
 */
public final class R$color {
    public static final int abs__background_holo_dark = 2131165184;
    public static final int abs__background_holo_light = 2131165185;
    public static final int abs__bright_foreground_disabled_holo_dark = 2131165186;
    public static final int abs__bright_foreground_disabled_holo_light = 2131165187;
    public static final int abs__bright_foreground_holo_dark = 2131165188;
    public static final int abs__bright_foreground_holo_light = 2131165189;
    public static final int abs__primary_text_disable_only_holo_dark = 2131165222;
    public static final int abs__primary_text_disable_only_holo_light = 2131165223;
    public static final int abs__primary_text_holo_dark = 2131165224;
    public static final int abs__primary_text_holo_light = 2131165225;
    public static final int borderColor = 2131165221;
    /**
     * This ID is its own entry, separate from catalistGreenEnd and the other green entries.
     * Correcting the spelling of the name would change which field callers must use, and the value
     * would still come from the resource compiler.
     */
    public static final int catalistGreeEnd = 2131165206;
    public static final int catalistGreen = 2131165220;
    public static final int catalistGreenButtonStroke = 2131165209;
    public static final int catalistGreenDark = 2131165191;
    public static final int catalistGreenEndDown = 2131165208;
    public static final int catalistGreenLight = 2131165190;
    public static final int catalistGreenStart = 2131165205;
    public static final int catalistGreenStartDown = 2131165207;
    public static final int darkGrey = 2131165202;
    public static final int defaultButtonStroke = 2131165219;
    public static final int defaultDarkText = 2131165204;
    public static final int defaultEnd = 2131165216;
    public static final int defaultEndDown = 2131165218;
    public static final int defaultStart = 2131165215;
    public static final int defaultStartDown = 2131165217;
    public static final int detailsFieldGrey = 2131165203;
    public static final int editGrey = 2131165194;
    public static final int highlight = 2131165210;
    public static final int highlightEnd = 2131165212;
    public static final int highlightEndDown = 2131165214;
    public static final int highlightStart = 2131165211;
    public static final int highlightStartDown = 2131165213;
    public static final int lightGrey = 2131165201;
    public static final int listBackground = 2131165195;
    public static final int listHover = 2131165197;
    public static final int listSelected = 2131165196;
    public static final int shadowGrey = 2131165193;
    public static final int tabBGColor = 2131165198;
    public static final int tabBlue = 2131165200;
    public static final int tabDarkGrey = 2131165199;
    public static final int white = 2131165192;
}
