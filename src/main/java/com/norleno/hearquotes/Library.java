/*
 * Looks up the localized hello string resource through the given Context.
 */
package com.norleno.hearquotes;

import android.content.Context;

public class Library {

	public static String getHelloMessage(Context context){
		return context.getString(R.string.hello);
	}
}
