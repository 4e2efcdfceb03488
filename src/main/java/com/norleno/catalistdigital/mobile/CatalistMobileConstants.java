/*
 * Holds app-wide preference keys, ids and date formats for the mobile app, and extends
 * MobileConstants so that both sets can be reached through one class.
 */
package com.norleno.catalistdigital.mobile;

import com.norleno.catalistdigital.mobile.core.MobileConstants;

public class CatalistMobileConstants extends MobileConstants {

	public static final int VOL_LIMIT = 25;

	public static final String CURRENT_CONTENT = "content.title";
	public static final String CURRENT_CHAPTER = "content.currChapter";

	public static final String DISPLAY_CHECKED_OUT_KEY = "list.checked.out";
	public static final String HIDE_UNAVAILABLE_KEY = "content.unavailable.hide";
	public static final String ENABLE_HEARQUOTES_KEY = "config.hearquotes.enabled";

	/**
	 * Both upstream ids hold the same value.
	 */
	public static final String CATALIST_UPSTREAM_ID = "3";
	public static final String UPSTREAM_ID = "3";
	/**
	 * The display patterns put the day before the month.
	 */
	public static final String RELEASE_DATE_DISPLAY_FORMAT = "dd/MM/yyyy";
	public static final String EXPIRATION_DATE_DISPLAY_FORMAT = "dd/MM/yyyy";
	
	public static final String BEDTIME = "content.sleep";
	public static final String ONE_DAY = "one.day";
	public static final String THREE_DAYS = "three.day";
	public static final String SEVEN_DAYS = "seven.days";
	public static final String IMMEDIATELY = "immediately";
	public static final String SECONDS = "content.seconds";
	public static final String NOW = "content.sleepNow";

	public static final String SNOOZE_CHAPTER = "content.snoozeChapter";

	public static final String DELETE_TIMELINE = "content.delete";
	
	
	public static final String SEEK_POSITION_KEY = "seek.position";
	
	public static final String INVALID_TOKEN_MSG = "Invalid TokenKey";
	
	/**
	 * 20 * 1024 = 20480 bytes per chunk.
	 */
	public static final int CHUNK_SIZE = 20 * 1024; // 20kB chunk

	/**
	 * kk is the 1-24 hour field, unlike the HH used by BookmarksAdapter, and the quoted T is a
	 * literal separator between date and time.
	 */
	public static final String EXPIRATION_DATE_FORMAT = "yyyy-MM-dd'T'kk:mm:ss";

	public static final String GENERAL_TEST_ID = "1";
}
