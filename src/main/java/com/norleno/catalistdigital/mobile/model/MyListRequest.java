/*
 * Plain request body for the content check: the session and upstream ids plus the stored data
 * signature and last-check time. Every field is a string, and the setters store whatever they are
 * given with no checks.
 */
package com.norleno.catalistdigital.mobile.model;

public class MyListRequest {
	
	private String session_id;
	private String upstream_id;
	private String data_signature;
	private String lastUpdate;
	
	
	public String getSession_id() {
		return session_id;
	}
	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}
	public String getUpstream_id() {
		return upstream_id;
	}
	public void setUpstream_id(String upstream_id) {
		this.upstream_id = upstream_id;
	}
	public String getData_signature() {
		return data_signature;
	}
	public void setData_signature(String data_signature) {
		this.data_signature = data_signature;
	}
	public String getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	
	
}
