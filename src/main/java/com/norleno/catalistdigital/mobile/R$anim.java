package com.norleno.catalistdigital.mobile;

/**
 * Animation resource IDs follow Android's 0xPPTTEEEE layout: package byte 0x7f, type byte, entry
 * index. For example, alpha is 2130968576 = 0x7f040000, so every entry here shares type byte 0x04.
 */
public final class R$anim {
    public static final int alpha = 2130968576;
    public static final int alpha_back = 2130968577;
    public static final int rotate_indefinitely = 2130968578;
    public static final int translate = 2130968579;
    public static final int translate_back = 2130968580;
}
