package com.norleno.catalistdigital.mobile.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson mapping of the reply to a check out or check in. Status is the string "true" or "false";
 * the message gives the reason for a refusal.
 */
public class CheckoutCheckinResponse {

	/**
	 * Compare the text with "true"; it is not parsed into a boolean.
	 */
	private String status;
	private String message;
	/**
	 * Read from the JSON key "expiration_date", in the pattern yyyy-MM-dd'T'kk:mm:ss (UTC).
	 */
	@SerializedName("expiration_date")
	private String expirationDate;

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * There is no setter; Gson fills this field by reflection from the reply.
	 */
	public String getExpirationDate() {
		return expirationDate;
	}

}
