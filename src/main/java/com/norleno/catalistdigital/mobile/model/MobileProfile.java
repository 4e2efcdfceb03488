package com.norleno.catalistdigital.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.MobileProfileCreator;

/**
 * The signed-in user. Gson writes it as the login request (username, password, upstreamId,
 * systemId) and reads the server's reply into it (sessionId, names, status, message); the field
 * names are the JSON keys. It travels between activities as the Parcelable "profile.object".
 */
public class MobileProfile implements Parcelable {

	private String username;
	private String password;
	private String upstreamId;
	private String systemId;
	private String sessionId;
	private String firstname;
	private String lastname;
	/**
	 * Null when the reply carried no status, which the login screen treats as no usable answer.
	 */
	private Boolean status;
	private String message;

	public MobileProfile() {
		
	}

	public MobileProfile(Parcel in) {
		username = in.readString();
		password = in.readString();
		upstreamId = in.readString();
		systemId = in.readString();
		sessionId = in.readString();
		firstname = in.readString();
		lastname = in.readString();
		// Read in exactly the order writeToParcel writes; any change to one must be made to the
		// other.
		status = (Boolean) in.readValue(Boolean.class.getClassLoader());
		message = in.readString();
	}

	/**
	 * Android looks the Parcelable factory up by the field name CREATOR, so the name must stay.
	 */
	public static final Parcelable.Creator<MobileProfile> CREATOR = new MobileProfileCreator();

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(username);
		out.writeString(password);
		out.writeString(upstreamId);
		out.writeString(systemId);
		out.writeString(sessionId);
		out.writeString(firstname);
		out.writeString(lastname);
		// writeValue and readValue keep a null status as null, which the login screen depends on.
		// writeString cannot carry a Boolean.
		out.writeValue(status);
		out.writeString(message);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUpstreamId() {
		return upstreamId;
	}

	public void setUpstreamId(String upstreamId) {
		this.upstreamId = upstreamId;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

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
}
