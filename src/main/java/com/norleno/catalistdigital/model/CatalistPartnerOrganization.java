/*
 * Data holder for a partner organization's identity, contact details and partner identifiers,
 * exposed through a getter and setter for each private field. Fields start as null, except
 * currentTransactionControlNumber, which starts at 0. partnerNumber has no initializer, so it is
 * also null. getO and setO share the name field with getName and setName.
 */
package com.norleno.catalistdigital.model;

public class CatalistPartnerOrganization {

	private String cdId = null;

	private String name = null;

	/**
	 * A boxed Integer starting at 0, so a new object returns 0, but the setter can store null.
	 */
	private Integer currentTransactionControlNumber = 0;

	private String address = null;

	private String city = null;

	private String state = null;

	private String zip = null;

	private String country = null;

	private String phone = null;

	private String emailAddress = null;

	/**
	 * Unlike its neighbours it has no explicit initializer, though as a String field it still
	 * starts as null.
	 */
	private String partnerNumber;
	
	private String ediId = null;

	public String getCdId() {
		return cdId;
	}
	public void setCdId(String cdId) {
		this.cdId = cdId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reads the same field as getName; setO below writes it just as setName does.
	 */
	public String getO() {
		return name;
	}
	public void setO(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the boxed value, so callers unboxing it hit a NullPointerException if null was set.
	 */
	public Integer getCurrentTransactionControlNumber() {
		return currentTransactionControlNumber;
	}
	public void setCurrentTransactionControlNumber(Integer currentTransactionControlNumber) {
		this.currentTransactionControlNumber = currentTransactionControlNumber;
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
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public String getPartnerNumber() {
		return partnerNumber;
	}
	public void setPartnerNumber(String partnerNumber) {
		this.partnerNumber = partnerNumber;
	}
	public String getEdiId() {
		return ediId;
	}
	public void setEdiId(String ediId) {
		this.ediId = ediId;
	}
}
