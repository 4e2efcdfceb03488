package com.norleno.hearquotes;

/**
 * String resource ids; Library reads hello through this class.
 */
public final class R$string {

    public static final int hello = 0x7f050000;
    public static final int lib_name = 0x7f050001;

}
