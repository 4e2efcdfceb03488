/*
 * Data holder for an organization's identity and contact details, with a getter and setter for
 * each private field; every field starts as null. getO and setO read and write the same name field
 * as getName and setName, so both pairs always see the same value.
 */
package com.norleno.catalistdigital.model;

public class CatalistOrganization {

	private String cdId = null;

	private String name = null;

	/**
	 * Kept as text, so the value is returned exactly as it was set, with no numeric parsing.
	 */
	private String customerNumber = null;

	private String address = null;

	private String city = null;

	private String state = null;

	private String zip = null;

	private String country = null;

	private String phone = null;

	private String emailAddress = null;

	/**
	 * Logo location held as plain text.
	 */
	private String logoUrl = null;
	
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
	 * Second accessor name over the name field; a value set through setName is returned here and
	 * the reverse.
	 */
	public String getO() {
		return name;
	}
	public void setO(String name) {
		this.name = name;
	}
	
	public String getCustomerNumber() {
		return customerNumber;
	}
	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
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
	public String getLogoUrl() {
		return logoUrl;
	}
	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}
	
	
}
