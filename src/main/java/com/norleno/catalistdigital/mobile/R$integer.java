package com.norleno.catalistdigital.mobile;

/**
 * These are keys for integer resources, not the integers themselves. Resources.getInteger reads
 * the real value from the resource table, so code that uses the field directly gets the ID, not
 * the configured number.
 */
public final class R$integer {
    public static final int abs__max_action_buttons = 0x7f0a0000;
    /**
     * 0x7f0a0001 splits into type 0x0a and entry 1. The three fields take entries 0 through 2.
     */
    public static final int ga_dispatchPeriod = 0x7f0a0001;
    public static final int ga_sessionTimeout = 0x7f0a0002;
}
