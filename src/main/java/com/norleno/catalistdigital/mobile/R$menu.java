package com.norleno.catalistdigital.mobile;

/**
 * Keys for menu resources passed to MenuInflater.inflate, using type 0x0c. Item IDs inside those
 * menus come from the 0x08 range in R$id, not from here.
 */
public final class R$menu {
    public static final int actions = 0x7f0c0000;
    public static final int bookmark = 0x7f0c0001;
}
