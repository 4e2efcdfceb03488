package com.norleno.catalistdigital.model;

/**
 * A saved position in a title; every value is held as a string.
 */
public class Bookmark {
	
	public Long databaseId;
	public String contentId;
	public String title;
	public String desc;
	public String date;
	
	/**
	 * Stored as the text "false" rather than a boolean.
	 */
	public String lastLocation = "false";
	
	/**
	 * This is the part id of the bookmark if available.
	 */
	public String partNumber;

	/**
	 * This is the chapter id of the bookmark if available. 
	 */
	public String chapterNumber;
	
	public String milliseconds;
	
	/**
	 * Same rule as the chapter's id, so a bookmark's id can be matched with getChapterById.
	 */
	public String getChapterId() {
		String chapterId;
		if (this.partNumber != null && this.chapterNumber != null) {
			chapterId = this.partNumber + this.chapterNumber;
		} else {
			chapterId = this.chapterNumber;
		}
		return chapterId;
	}

}
