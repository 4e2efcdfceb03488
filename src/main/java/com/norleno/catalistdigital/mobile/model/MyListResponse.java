/*
 * Holds one page of the content-check reply as Gson fills it: status and message, the content
 * list, availability, the session id, and the signature and server time that are stored after the
 * last page. The public link field carries the paging link text that decides whether another page
 * is fetched, and CheckContentResponse reads it directly rather than through a getter. The getters
 * and setters store and return values unchanged, and any field missing from the JSON stays null.
 */
package com.norleno.catalistdigital.mobile.model;

import com.norleno.catalistdigital.model.CatalistContent;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyListResponse {
	
	/** Logging tag */
	private static final String TAG = "MyListResponse";

	private Boolean status;
	private String message;
	/**
	 * The JSON key content_list maps to contentList; every other field is matched under its own
	 * name as written.
	 */
	@SerializedName("content_list")
	private List<CatalistContent> contentList;
	private String available;
	private String session_id;
	private String data_signature;
	private String sys_time;
	public String link;

	
	public Boolean getStatus() {
		return status;
	}
	public void setStatus(Boolean status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public List<CatalistContent> getContentList() {
		return contentList;
	}
	public void setContentList(List<CatalistContent> contentList) {
		this.contentList = contentList;
	}
	public String getAvailable() {
		return available;
	}
	public void setAvailable(String available) {
		this.available = available;
	}
	public String getData_signature() {
		return data_signature;
	}
	public void setData_signature(String data_signature) {
		this.data_signature = data_signature;
	}
	public String getSys_time() {
		return sys_time;
	}
	public void setSys_time(String sys_time) {
		this.sys_time = sys_time;
	}
	public String getSession_id() {
		return session_id;
	}
	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}
	
}
