package com.norleno.catalistdigital.mobile.model;

/**
 * Request body for a check out, a check in and a check in of all titles, serialized by Gson. The
 * field names become the JSON keys; the content id stays unset for a check in of all titles.
 */
public class CheckoutCheckinRequest {

	private String systemId;
	/**
	 * Left null for a check in of all titles. By default Gson leaves null fields out of the JSON.
	 */
	private String contentId;
	private String sessionId;

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
