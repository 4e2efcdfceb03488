/*
 * Data holder for a user account: identifiers, uid and password, name parts and contact details.
 * Each is a private String that starts as null and is read and written through its own getter and
 * setter. Nothing is validated or derived, and setters store values exactly as passed, including
 * null.
 */
package com.norleno.catalistdigital.model;

public class CatalistUser {

	private String cdId = null;
	
	private String uid = null;
	
	/**
	 * Stored and returned as the String passed in; this class applies no transformation to it.
	 */
	private String password = null;
	
	private String firstName = null;
	
	private String lastName = null;

	/**
	 * A separate field, not built from firstName, middleInitial or lastName.
	 */
	private String commonName = null;
	
	/**
	 * Held as a String, so nothing here limits it to a single character.
	 */
	private String middleInitial = null;
	
	private String emailAddress = null;

	private String address = null;
	
	private String city = null;
	
	private String state = null;
	
	private String zip = null;
	
	private String country = null;
	
	private String phone = null;
	
	public String getCdId() {
		return cdId;
	}

	public void setCdId(String cdId) {
		this.cdId = cdId;
	}

	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getMiddleInitial() {
		return middleInitial;
	}

	public void setMiddleInitial(String middleInitial) {
		this.middleInitial = middleInitial;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
}
