/*
 * Holds one content item's catalogue metadata, licence and download state, and its chapters, along
 * with cd-prefixed string constants. Gson annotations map differently named JSON keys onto several
 * fields. List fields start as empty lists rather than null. getChapterById searches the chapter
 * list by composite chapter id, and getRuntimeInMilliseconds turns the runtime text into
 * milliseconds.
 */
package com.norleno.catalistdigital.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CatalistContent {
	
	public static final String COVER_URL_ATTR = "cdCoverUrl";
	public static final String CONTENT_ID_ATTR = "cdContentId";
	public static final String CHAPTER_ID_ATTR = "cdChapterId";
	public static final String PART_NUM_ATTR = "cdPartNumber";
	public static final String CHAPTER_NUM_ATTR = "cdChapterNumber";
	public static final String CHAPTER_DURATION_ATTR = "cdChapterDuration";
	public static final String CHAPTER_MEDIA_URL_ATTR = "cdMediaUrl";
	public static final String DESCRIPTION_ATTR = "cdDescription";
	public static final String SAMPLE_URL_ATTR = "cdSampleUrl";
	public static final String FICTION_ATTR = "cdFictionOrNon";
	public static final String DOWNLOAD_SIZE_ATTR = "cdDownloadSize";
	public static final String TITLE_ATTR = "cdTitle";
	public static final String SUBTITLE_ATTR = "cdSubTitle";
	public static final String AUTHOR_ATTR = "cdAuthor";
	public static final String NARRATOR_ATTR = "cdNarrator";
	public static final String PUBLISHER_ATTR = "cdPublisher";
	public static final String SKU_ATTR = "cdSKU";
	public static final String LAUNCH_DATE_ATTR = "cdLaunchDate";
	public static final String LANGUAGE_ATTR = "cdLanguage";
	public static final String AGE_LEVEL_ATTR = "cdAgeLevel";
	public static final String GRADE_LEVEL_ATTR = "cdGradeLevel";
	public static final String ABRIDGMENT_ATTR = "cdAbridgment";
	public static final String GENRE_ATTR = "cdGenre";
	public static final String SECONDARY_GENRE_ATTR = "cdSecondaryGenre";
	public static final String RUNTIME_ATTR = "cdRuntime";
	public static final String ISBN_ATTR = "cdIsbn";
	public static final String AWARDS_ATTR = "cdAwards";
	public static final String SERIES_ATTR = "cdSeries";	
	
	/**
	 * Gson fills this from the JSON key content_state; fields without an annotation use their own
	 * names as keys.
	 */
	@SerializedName("content_state")
	public String contentState;
	
	@SerializedName("updateflag")
	public String updateFlag;
	
	public int activationDurtion;
	
	@SerializedName("content_specific_msg")
	public String contentSpecificMsg;
	
	public boolean inProgress;
	
	public Long databaseId;
	
	@SerializedName("inUseLicenses")
	public int licensesInUse;
	
	/**
	 * Filled from the JSON key actualSize, not from a key named actualDownloadSize.
	 */
	@SerializedName("actualSize")
	public int actualDownloadSize;
	
	@SerializedName("expiration_date")
	public String expirationDate;
	
	public int totalLicenses;
	
	public String cdId;
	
	public String title = null;
	
	public String subTitle = null;
	public List<String> author = new ArrayList<String>();
	public List<String> narrator = new ArrayList<String>(); 
	public String publisher = null;
	
	
	public String contentId = null;
	public String sku = null;
	
	public String launchDate = null;
	public String language = null;
	public String ageLevel = null;
	public String gradeLevel = null;
	public String abridgment = null;
	public String genre = null;
	public List<String> secondaryGenre = new ArrayList<String>();
	public String runtime = null;
	public String isbn = null;
	public List<CatalistContentChapter> chapters = new ArrayList<CatalistContentChapter>();
	public String sampleUrl = null;
	public String coverUrl = null;
	public String fiction = null;
	/**
	 * Defaults to the text "0.00" rather than null.
	 */
	public String downloadSize = "0.00";
	public String description = null;
	public String copyright = null;
	public String publisherReleaseDate = null;
	
	/**
	 * New objects start as NOT_DOWNLOADED and, below, NOT_IN_USE until something sets them.
	 */
	public DownloadState downloadState = DownloadState.NOT_DOWNLOADED;
	
	public int partialDownloadSize;
	
	public LicenseStatus licenseStatus = LicenseStatus.NOT_IN_USE;
	
	/**
	 * Returns the first chapter whose getChapterId equals chapterId, or null when none matches or
	 * chapters is null; e.g. part "01" and chapter "03" give "0103", which matches the argument
	 * "0103".
	 */
	public CatalistContentChapter getChapterById(String chapterId) {
		if (chapters != null) {
			for (CatalistContentChapter chapter : chapters) {
				if (chapter.getChapterId().equals(chapterId)) {
					return chapter;
				}
			}
		}
		return null;
	}
	
	/**
	 * Parses the runtime and turns it into milliseconds
	 * If the runtime is not a valid format, returns 0
	 * @return runtime in milliseconds
	 */
	public long getRuntimeInMilliseconds() {
		int duration = 0;
		String runtimeString = this.runtime;
		// The literal text "null" is treated the same as a missing runtime.
		if (runtimeString == null || runtimeString.equals("null")) {
			return 0;
		}
		
		String[] vals = runtimeString.split(":");
		// A non-numeric part throws before duration is assigned, so the caught exception leaves
		// the result at 0.
		try {
			// H:M:S form, e.g. "1:02:03" gives (3600 + 120 + 3) * 1000 = 3723000.
			if (vals.length == 3) {
				duration = (Integer.valueOf(vals[0]) * 60 * 60) + (Integer.valueOf(vals[1]) * 60) + (Integer.valueOf(vals[2]));
				duration = duration * 1000;
			} else if (vals.length == 2) {
				duration = (Integer.valueOf(vals[0]) * 60) + (Integer.valueOf(vals[1]));
				duration = duration * 1000;
			}
		} catch (NumberFormatException e) {
			
		}
		return duration;
	}	
}
