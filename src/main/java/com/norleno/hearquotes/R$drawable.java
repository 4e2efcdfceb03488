package com.norleno.hearquotes;

/**
 * Drawable resource ids; these must match the ids in the packaged resources or lookups return the
 * wrong image.
 */
public final class R$drawable {

	public static final int icon = 0x7f020045;
	public static final int splash = 0x7f020084;

}
