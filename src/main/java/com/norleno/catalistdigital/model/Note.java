/*
 * Holds a text note tied to a content id, with its date as text and a numeric database id, all
 * read and written through accessors.
 */
package com.norleno.catalistdigital.model;

public class Note {
	
	private long databaseId;
	private String contentId;
	private String note;
	private String date;
	
	public Note() {
		
	}
	
	public Note(final String contentId, final String note, final String date) {
		super();
		// This constructor sets databaseId to -1, while the no-argument constructor leaves it at
		// the long default of 0, so new notes differ depending on the constructor used.
		setDatabaseId(-1);
		this.contentId = contentId;
		this.note = note;
		this.date = date;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

}
