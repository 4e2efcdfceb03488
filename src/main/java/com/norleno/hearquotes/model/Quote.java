/*
 * Holds one quote and the book it comes from. Gson fills it from JSON by setting the fields
 * directly through reflection, so the getters and setters are not needed for parsing.
 */
package com.norleno.hearquotes.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Quote {

	private String contentId;
	private String part;
	private String chapter;
	private long startTime;
	private long length;
	
	/**
	 * Gson reads this field from the JSON key audioURL rather than from the field name, so
	 * changing the annotation changes which key is parsed.
	 */
	@SerializedName("audioURL")
	private String audioUrl;
	
	/**
	 * The JSON key _id maps here; without the annotation Gson would look for a key named quoteId.
	 */
	@SerializedName("_id")
	private String quoteId;
	private String username;
	private String text;
	/**
	 * A key missing from the JSON leaves object fields such as this list null and primitive fields
	 * such as likes, startTime and length at 0, so callers must handle a null tags list.
	 */
	private List<String> tags;
	private int likes;
	private String bookTitle;
	private String bookAuthor;
	private String bookNarrator;
	private String speaker;
	
	public String getQuoteId() {
		return quoteId;
	}
	public void setQuoteId(String quoteId) {
		this.quoteId = quoteId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public List<String> getTags() {
		return tags;
	}
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	public int getLikes() {
		return likes;
	}
	public void setLikes(int likes) {
		this.likes = likes;
	}
	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public String getPart() {
		return part;
	}
	public void setPart(String part) {
		this.part = part;
	}
	public String getChapter() {
		return chapter;
	}
	public void setChapter(String chapter) {
		this.chapter = chapter;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getLength() {
		return length;
	}
	public void setLength(long length) {
		this.length = length;
	}
	public String getAudioUrl() {
		return audioUrl;
	}
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
	public String getBookTitle() {
		return bookTitle;
	}
	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}
	public String getBookAuthor() {
		return bookAuthor;
	}
	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}
	public String getBookNarrator() {
		return bookNarrator;
	}
	public void setBookNarrator(String bookNarrator) {
		this.bookNarrator = bookNarrator;
	}
	public String getSpeaker() {
		return speaker;
	}
	public void setSpeaker(String speaker) {
		this.speaker = speaker;
	}
}
