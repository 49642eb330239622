/*
 * Holds a place's details as plain string getters and setters. The "" defaults last until a setter
 * stores something else, which may be null.
 */
package com.fenvelin.libs.places;

/**
 * The details of a Google place: address, phone, web site and page. Every field is "" when the
 * service gives none.
 */
public class GPlaceDetail {
	private String formatedAdr = "";
	private String website = "";
	private String phone = "";
	private String url = "";

	public String getFormatedAdr() {
		return formatedAdr;
	}

	public void setFormatedAdr(String formatedAdr) {
		this.formatedAdr = formatedAdr;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
