/*
 * Describes one downloadable chapter and derives its identifier and display label from the part
 * and chapter number strings. getChapterId concatenates the two numbers, and getFriendlyName
 * builds a label using two private helpers that strip leading zeros.
 */
package com.norleno.catalistdigital.model;

public class CatalistContentChapter {

	public String partNumber = "";
	public String chapterNumber = "";
	
	//Uri on API
	public String mediaUrl = null;
	
	//in MM:SS
	public String duration = null;
	
	public DownloadState downloadState = DownloadState.NOT_DOWNLOADED;
	
	//Path to chapter on local storage
	public String localFile;
	
	public String fileSize;
	
	//CDContent Id that this Chapter is a part of
	public String contentId;
		
	public String key;
	
	public Long databaseId;
	
	public String downloadDate;
	
	/**
	 * When both numbers are set they are concatenated, e.g. "2" and "05" give "205"; otherwise the
	 * chapter number alone is returned.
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
	
	public String getFriendlyName() {
		// With no part number, chapter "007" gives "Chapter 7", and "000" or "" gives
		// "Introduction".
		if ((this.partNumber == null) || this.partNumber.equals("")) {
			return (isBlankNumber(this.chapterNumber) ? "Introduction" : "Chapter " + stripLeadingZeros(this.chapterNumber));
		} else if(isBlankNumber(this.partNumber) && isBlankNumber(this.chapterNumber)) {
			return "Introduction";
		} else {
			// Part "02" with chapter "10" gives "Part 2 - Chapter 10".
			return "Part " + stripLeadingZeros(this.partNumber) + " - Chapter " + stripLeadingZeros(this.chapterNumber);
		}
		
		
	}
	
	private static String stripLeadingZeros(String str) {
		String result = str;
		while(result.startsWith("0")) {
			result = result.substring(1);
		}
		return result;
	}
	
	/**
	 * True when the string is empty or made only of zeros, e.g. "000".
	 */
	private static boolean isBlankNumber(String str) {
		String result = str;
		if(stripLeadingZeros(result).length() > 0) {
			return false;
		}
		
		return true;
	}
}
