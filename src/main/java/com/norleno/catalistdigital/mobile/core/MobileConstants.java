package com.norleno.catalistdigital.mobile.core;

/**
 * Base of the app's constants; CatalistMobileConstants and its CatalistAnalytics extend it.
 */
public class MobileConstants {

	/**
	 * Not static, so an instance needs an enclosing MobileConstants.
	 */
	public class Analytics {
	}
}
