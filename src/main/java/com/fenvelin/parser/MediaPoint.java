/*
 * Plain holder whose fields start as empty strings, so getters return "" rather than null unless a
 * setter is given null. GPXUtils rewrites the url to a local path after download.
 */
package com.fenvelin.parser;

import java.io.Serializable;

/**
 * A media (image, sound, video...) attached to a point of interest: a GPX link of the point, or a
 * file taken while recording. The url is a local path once the media is held on the device.
 */
public class MediaPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title = "";
	private String type = "";
	private String url = "";
	/**
	 * Stays "all" unless the GPX link has a lang attribute; there is no getter for it.
	 */
	private String lang = "all";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
