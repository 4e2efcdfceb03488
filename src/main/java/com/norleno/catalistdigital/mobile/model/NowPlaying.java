/*
 * Pairs a content item with one of its chapters. The setters store whatever they are given,
 * including null, with no checks.
 */
package com.norleno.catalistdigital.mobile.model;

import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;

public class NowPlaying {

	private CatalistContent content;
	private CatalistContentChapter chapter;

	public CatalistContent getContent() {
		return content;
	}

	public void setContent(CatalistContent content) {
		this.content = content;
	}

	public CatalistContentChapter getChapter() {
		return chapter;
	}

	public void setChapter(CatalistContentChapter chapter) {
		this.chapter = chapter;
	}

}
